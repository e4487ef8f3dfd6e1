/*
 * Shows native alert dialogs and vibrates the device on request from the page. show parses a JSON
 * object with a title, a message, a comma-separated buttons string and a callback id. It builds an
 * AlertDialog on the UI thread and reports the clicked button's lowercased text through
 * SNEngine.invokeCallback.
 */
package com.sencha.nimblekit.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Notification extends SNW3CAction {
	//Keys used to parse JSON input
	private static final String TITLE 			= "title";
	private static final String MESSAGE 		= "message";
	private static final String BUTTONS 		= "buttons";
	private static final String CALLBACK 		= "callback";
	
	private static final String TAG = Notification.class.getSimpleName();
	
	private static Notification _instance = null;
	
	public static Notification sharedInstance() {
		if(_instance == null) {
			_instance = new Notification();
		}
		return _instance;
	}
	
	private Notification() {
		
	}
	
	public void show(final String args){
		// AlertDialog must be built on the UI thread, so the work is posted to the root activity.
		SNEngine.instance().getRootActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(args);
					String title = jsonObject.optString(TITLE);
					String message = jsonObject.optString(MESSAGE);
					// A missing buttons key gives an empty string, which splits into one empty
					// entry and yields a single OK button. "Yes,No,Later" gives positive, negative
					// and neutral buttons, and any fourth entry is ignored.
					String[] buttons = jsonObject.optString(BUTTONS).split(",");
					//the callback is required in order to return the name of the button clicked
					final int callback = jsonObject.optInt(CALLBACK);
					
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// optInt returns 0 when the key is missing, so without a positive id a
							// click only closes the dialog.
							if (callback > 0) {
								try {
									// A click on "Yes" is sent as the JSON array ["yes"].
									String buttonName = ((AlertDialog) dialog).getButton(which).getText().toString().toLowerCase();
									JSONStringer jsonStringer = new JSONStringer().array()
										.value(buttonName)
										.endArray();

									SNEngine.instance().invokeCallback(callback, jsonStringer.toString());
								} catch (JSONException e) {
									Log.e(TAG, e.toString());
								}
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(SNEngine.instance().getRootActivity())
												  .setTitle(title)
												  .setMessage(message);

					//we only support 3 buttons, so we're treating the array as positive, negative, neutral
					builder.setPositiveButton(buttons.length > 0 && buttons[0].length() > 0 ? buttons[0] : "OK", listener);

					if(buttons.length > 1) {
						builder.setNegativeButton(buttons[1], listener);
					}
					if(buttons.length > 2) {
						builder.setNeutralButton(buttons[2], listener);
					}
					builder.create().show();
				}
				catch(JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		});
	}
	
	/**
	 * Vibrates the device for a duration of 300ms.
	 * @param args
	 *          ignored
	 */
	public void vibrate(String args) {
		Vibrator v = (Vibrator)SNEngine.instance().getRootActivity().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(300);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
    }
}
