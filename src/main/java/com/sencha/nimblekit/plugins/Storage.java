/*
 * Keeps two JSON strings of purchase records, one pending and one complete, in one private
 * SharedPreferences file, behind a single eagerly built instance. Each save replaces its whole
 * string and writes synchronously with commit. Each read returns "[]" when nothing was saved, so
 * callers get empty array text rather than null.
 */
package com.sencha.nimblekit.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
	//the shared instance
	private static final Storage INSTANCE = new Storage();
	
	//Android shared preferences key to manage the plugin data
	private static final String KEY = "sencha_purchase_plugin_prefs";
	
	//the keys we want to save in shared prefs
	private static final String KEY_PENDING_PURCHASES = "key_pending_purchases";
	private static final String KEY_COMPLETE_PURCHASES = "key_complete_purchases";
	
	public static Storage getInstance() {
		return INSTANCE;
	}
	
	private Storage() {
		
	}
	
	/**
	 * Returns the toString of every stored key and value, in the map's own format; it is static,
	 * so it needs no instance.
	 */
	public static String getDumpSharedPrefs(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences( KEY, Activity.MODE_PRIVATE);
		String settings = sharedPreferences.getAll().toString();
		return settings;
	}
	
	public void savePurchases(Context context, String purchasesJSON) {
		SharedPreferences sharedPreferences = context.getSharedPreferences( KEY, Activity.MODE_PRIVATE);	
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Replaces the whole pending list; nothing is merged with what was stored before.
		editor.putString(KEY_PENDING_PURCHASES, purchasesJSON);
	    // Commit the edits!
	    editor.commit();
	}
	
	public String getPurchases(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences( KEY, Activity.MODE_PRIVATE);
		// "[]" is returned until savePurchases has stored a value.
		return sharedPreferences.getString(KEY_PENDING_PURCHASES, "[]");		
	}
	
	public void saveCompletePurchases(Context context, String purchasesJSON) {
		SharedPreferences sharedPreferences = context.getSharedPreferences( KEY, Activity.MODE_PRIVATE);	
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Replaces the whole complete list, which is kept under its own key apart from the pending
		// list.
		editor.putString(KEY_COMPLETE_PURCHASES, purchasesJSON);
	    // Commit the edits!
	    editor.commit();
	}
	
	public String getCompletePurchases(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences( KEY, Activity.MODE_PRIVATE);
		// "[]" is returned until saveCompletePurchases has stored a value.
		return sharedPreferences.getString(KEY_COMPLETE_PURCHASES, "[]");		
	}
}
