/*
 * Opens URLs from the page in other apps and passes URLs that opened this app back to the page.
 * open either launches an installed package named by a launch_apk: URL or fires a VIEW intent.
 * watch records the callback id and page that openUri later answers with the incoming URL.
 */
package com.sencha.nimblekit.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class OpenURL extends SNW3CAction {
	//Keys used to parse JSON input
	private static final String URL 		= "url";
	private static final String CALLBACK 		= "callback";
	
	private static final String TAG = OpenURL.class.getSimpleName();
	
	private static OpenURL _instance = null;
	
	/**
	 * Set by watch; openUri only calls back while it is positive.
	 */
	private int _callback = -1;
	private String _callbackPage = null;
	public HashMap<String, String> scheme = null;
	
	public static OpenURL sharedInstance() {
		if(_instance == null) {
			_instance = new OpenURL();
		}
		return _instance;
	}
	
	private OpenURL() {}
	
	/*
	 * @param args
	 *          {
	 *          	url:<url string>
	 *          }
	 * 
	 */
	public void open(String args){
		try {
			JSONObject json = new JSONObject(args);
			String url = json.optString(URL);
			
			Intent intent = null;
			Uri uri = Uri.parse(url);
			
			// For launch_apk:some.package, the scheme-specific part is the package name. If no
			// such app has a launch activity, the intent is null and nothing starts.
			if ("launch_apk".equals(uri.getScheme())) {
				String packageName = uri.getSchemeSpecificPart();
				intent = SNEngine.instance().getRootActivity().getPackageManager().getLaunchIntentForPackage(packageName);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
			if (intent!=null) {
				try {
					SNEngine.instance().getRootActivity().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Log.e(TAG, ex.toString());
				}
			}			
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void watch(String args) {
		try {
			JSONObject json = new JSONObject(args);
			// getInt throws when the callback is missing or not a number, which leaves both the
			// old callback and the old page in place.
			this._callback = json.getInt(CALLBACK);
			
			String source = json.optString("__source");
		    int pos = source.lastIndexOf("/");
		    // Keeps only the file name after the last slash, as Contacts.all does for its page.
		    this._callbackPage = source.substring(pos + 1);
			
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	public void openUri(Uri uri) {
		// A fresh map on every call; sourceApplication is always empty.
		this.scheme = new HashMap<String, String>();
		this.scheme.put("url", uri.toString());
		this.scheme.put("sourceApplication", "");
		
		//update the application scheme information
		SNViewManager.instance().updateApplicationScheme();
			
		// send callback
		try {
			if(this._callback > 0) {
				// Sends an object with url and sourceApplication to the page recorded by watch.
				JSONStringer json = new JSONStringer().object().key("url").value(this.scheme.get("url"))
						.key("sourceApplication").value(this.scheme.get("sourceApplication"))
						.endObject();
				SNEngine.instance().invokeCallback(this._callback, json.toString(), _callbackPage);
			}
		}catch(JSONException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
    }
}
