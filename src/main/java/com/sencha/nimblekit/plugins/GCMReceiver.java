/*
 * Points GCM broadcasts at GCMIntentService by its fully qualified name, so this string must
 * follow any rename or move of that service.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.sencha.nimblekit.plugins.GCMIntentService";
	}
}
