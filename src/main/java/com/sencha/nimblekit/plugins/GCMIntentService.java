/*
 * Receives Google Cloud Messaging events and reports each one to the page through
 * PushNotification's shared callBack, tagged SUCCESS, FAILED or RECEIVED. Registration and
 * unregistration are also passed to ServerUtilities so the app's own server tracks the
 * registration id. Incoming messages and deleted-message notices are also shown as a status-bar
 * notification.
 */
package com.sencha.nimblekit.plugins;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	/**
	 * Notification channel id, needed from Android 8.0 on.
	 */
	private static final String CHANNEL_ID = "push";

	public GCMIntentService() {
		// Passes CommonUtilities.SENDER_ID to the base class as the sender this service registers
		// with.
		super(CommonUtilities.SENDER_ID);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		// The page hears success only if the app server also accepted the registration id.
		if (ServerUtilities.register(context, registrationId)) {
			PushNotification.sharedInstance().callBack(PushNotification.Callback.SUCCESS, "From GCM: device successfully registered!");
		} else {
			PushNotification.sharedInstance().callBack(PushNotification.Callback.FAILED, "From GCM: device registration failed!");
		}
	}

	/**
	 * Method called on device unregistered.
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		// Unregisters from the app server only when the device was recorded as registered there;
		// the page is told of success without checking the server's answer.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
			PushNotification.sharedInstance().callBack(PushNotification.Callback.SUCCESS, "From GCM: device successfully unregistered!");
		} else {
			Log.i(TAG, "Ignoring unregister callback");
			PushNotification.sharedInstance().callBack(PushNotification.Callback.FAILED, "Ignoring unregister callback");
		}
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		// getStringExtra gives null when the push carries no message field.
		String message = intent.getStringExtra("message");
		PushNotification.sharedInstance().callBack(PushNotification.Callback.RECEIVED, message);
		generateNotification(context, message);
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		String message = String.format("From GCM: server deleted %1$d pending messages!", total);
		PushNotification.sharedInstance().callBack(PushNotification.Callback.RECEIVED, message);
		generateNotification(context, message);
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		String message = String.format("From GCM: error (%1$s).", errorId);
		// Errors reach the page only; no notification is shown.
		PushNotification.sharedInstance().callBack(PushNotification.Callback.FAILED, message);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		String message = String.format("From GCM: recoverable error (%1$s).", errorId);
		PushNotification.sharedInstance().callBack(PushNotification.Callback.FAILED, message);
		// Whether to retry is left to the base class.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Posts a status-bar notification of the message that opens the launcher activity when tapped.
	 */
	private static void generateNotification(Context context, String message) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Tapping opens the app's launcher activity; a mutability flag is required for
		// PendingIntents when targeting Android 12 and later.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists adds no second one, so doing this for every
			// message is fine.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_ID);
		}
		// Every notification uses id 0, so a new one replaces any still shown.
		manager.notify(0, builder.build());
	}

}
