package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Push Notification Service Plugin
 */
public class PushNotification extends SNW3CAction {

	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	private static final String RECEIVED = "received";
	private static final String TYPE = "type";
	
	private final static String TAG = PushNotification.class.getSimpleName();
	private static PushNotification    _instance       = null;
	private int _callbackSuccess        = -1;
	private int _callbackFailure        = -1;
	private int _callbackReceived       = -1;
	private int _type       			= -1;
	
	/**
	 * Async task used to perform server registration in the background.
	 */
	private AsyncTask<Void, Void, Void> _registerTask;

	public static PushNotification sharedInstance() {
		if (_instance == null) {
			_instance = new PushNotification(); 
		}
		return _instance;
	}

	private PushNotification() {
		
	}

	/**
	 * Loads the given URL to WebView
	 * @param url the URL to load
	 */
	private void loadUrlToWebView(String url) {
		WebView view = SNViewManager.instance().getViewForPage("index.html");
		view.loadUrl(url);
	}

	/**
	 * Registers the device with GCM and the app server.
	 */
	private void register() {
		// Make sure the required constants are set.
		checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
		checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(SNEngine.instance().getRootActivity());

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(SNEngine.instance().getRootActivity());

		String regId = GCMRegistrar.getRegistrationId(SNEngine.instance().getRootActivity());
		// An empty id means the device is not yet registered on GCM. GCMRegistrar.register only
		// starts the request, and nothing is sent to JavaScript from this branch.
		if (regId.equals("")) {
			GCMRegistrar.register(SNEngine.instance().getRootActivity(), CommonUtilities.SENDER_ID);
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(SNEngine.instance().getRootActivity())) {
				// Skips registration.
				Log.i(TAG, "Device is already registered on server.");
				// In this class the success callback is invoked only from here.
				callBack(Callback.SUCCESS, "Device is already registered on server.");
			} else {
				// Try to register again, but not on the UI thread.
				final Context context = SNEngine.instance().getRootActivity();
				// _registerTask is cleared once the task finishes.
				_registerTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(context, regId);
						// Registering with the app server failed, so
						// unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						_registerTask = null;
					}

				};
				_registerTask.execute(null, null, null);
			}
		}
	}
	
	/**
	 * Reads the callbacks and type passed by the client and starts registration. If that fails,
	 * the failure callback gets the error's message.
	 * @param parameters
	 */
	public void Register(String parameters) { 
		JSONObject paramsObject = null;
		
		try {
			paramsObject = (JSONObject) new JSONTokener(parameters).nextValue();
			_callbackSuccess = Integer.parseInt(paramsObject.getString(SUCCESS));
			_callbackFailure = Integer.parseInt(paramsObject.getString(FAILURE));
			_callbackReceived = Integer.parseInt(paramsObject.getString(RECEIVED));
			_type = Integer.parseInt(paramsObject.getString(TYPE));
			
			register();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			callBack(Callback.FAILED, e.getMessage());
		} 
	}
	
	/**
	 * Checks whether a value has been set
	 * @param reference an object
	 * @param name a string representing the object's name
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			// E.g. a null SENDER_ID gives "Please set the SENDER_ID constant and recompile the
			// app.", and Register's catch logs it and sends it to the failure callback.
			throw new NullPointerException(
					String.format("Please set the %1$s constant and recompile the app.", name));
		}
	}

	/**
	 * Required to override as part of the interface class
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {};

	public enum Callback {	    SUCCESS, FAILED, RECEIVED }
	
	/**
	 * Invokes the matching javascript callback with the given message.
	 * @param callback a Callback enum specifying which callback to run
	 */
	public void callBack(Callback callback, String json) {
		String url = null;
		switch (callback) {
			case SUCCESS: 
				url = "javascript:Ext.device.Communicator.invoke('"+ _callbackSuccess + "', [" + JSONObject.quote(json) + "]);";
				break;
			case FAILED: 
				url = "javascript:Ext.device.Communicator.invoke('"+ _callbackFailure + "', [" + JSONObject.quote(json) + "]);";	
				break;
			case RECEIVED: 
				url = "javascript:Ext.device.Communicator.invoke('"+ _callbackReceived + "', [" + JSONObject.quote(json) + "]);";
				break;
		}
		loadUrlToWebView(url);
	}
}
