/*
 * Stand-in for Google's GCM client library, which no registry serves. The push service itself is
 * not on these machines: its broadcasts are played by whoever sends the intents.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each intent it receives to the service that getGCMIntentServiceClassName names.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        // Starts the service with no wake lock held, unlike Google's library, which holds one for
        // it.
        context.startService(intent);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
