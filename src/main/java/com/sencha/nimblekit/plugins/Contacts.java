/*
 * Reads the device address book through the content resolver and hands results to a web page by
 * loading a javascript: URL that calls Ext.device.Communicator.invoke with a numeric callback id.
 * all() walks every contact and runs one query per data kind: name, phones, emails, note,
 * addresses, organization and websites. It stores each multi-valued entry under a key of the form
 * kind:index:type. getLocalizedLabel turns such a key back into display text, and getThumbnail
 * returns one contact's photo as a base64 data URI. Every reply goes to the shared _sourcePage,
 * which only all() updates, so the other calls answer the page of the last all() request, or
 * index.html before any.
 */
package com.sencha.nimblekit.plugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;
import android.webkit.WebView;

import com.sencha.nimblekit.SNCommon;
import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Contacts extends SNW3CAction {
	private static final String CALLBACK 		= "callback";
	private static final String SUCCESS 		= "success";
	private static final String FAILURE 		= "failure";
	
	private static final String ID 				= "id";
	private static final String LABEL 			= "label";
	private static final String INCLUDE_IMAGES 	= "includeImages";
	/**
	 * Separates the parts of the kind:index:type keys that all() builds and getLocalizedLabel
	 * splits again.
	 */
	private static final String DIVIDER 		= ":";
	
	private static final String KEY_PHONE 	= "phone";
	private static final String KEY_EMAIL 	= "email";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_ORGANIZATION = "organization";
	private static final String KEY_JOB_TITLE = "job_title";
	private static final String KEY_URL = "url";
	
	private static final String KEY_THUMBNAIL 	= "thumbnail";
	private static final String KEY_FIRST_NAME 	= "first_name";
	private static final String KEY_LAST_NAME 	= "last_name";
	private static final String KEY_ID 			= "id";
	private static final String KEY_NOTE 		= "note";
	
	private static final String KEY_STATE 	= "state";
	private static final String KEY_ZIP 	= "zip";
	private static final String KEY_CITY 	= "city";
	private static final String KEY_STREET 	= "street";
	private static final String KEY_COUNTRY	= "country";
	
	private static final String KEY_PHONES    = "phones";
	private static final String KEY_EMAILS    = "emails";
	private static final String KEY_ADDRESSES = "addresses";
	private static final String KEY_URLS 		= "urls";
	private static final String TAG 	= Contacts.class.getSimpleName();
	/**
	 * Created lazily by sharedInstance; the constructor is private, so the fields below keep their
	 * values from one call to the next.
	 */
	private static Contacts _instance = null;
	
	/**
	 * Whether all() embeds each contact's photo; it persists between calls, because all() only
	 * overwrites it when the request carries includeImages.
	 */
	private boolean _includeImages = false;
	/**
	 * File name, without directory, of the page whose WebView receives every callback from this
	 * class; all() sets it from __source.
	 */
	private String _sourcePage = "index.html";
	
	public static Contacts sharedInstance() {
		if(_instance == null) {
			_instance = new Contacts();
		}
		
		return _instance;
	}	
	
	private Contacts() {}
	
	/**
	 * Appends the id to the Contacts content URI to address one contact, and returns null when
	 * that contact has no photo. The true flag makes the wrapper base64-encode the raw image bytes
	 * as they are read.
	 */
	public Base64InputStream openPhoto(long contactId) {
	    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
	    		SNEngine.instance().getRootActivity().getContentResolver(), contactUri);
	    if (photoDataStream == null)
	    	return null;
	    
	    return new Base64InputStream(photoDataStream, Base64.DEFAULT, true);
	}
	
	/**
	 * Expects a JSON object with a numeric callback id under "success" and the contact id under
	 * "id". Any failure while parsing or reading leaves the result as an empty string, and the
	 * callback is still invoked with it, using -1 as id if "success" was never read.
	 */
	public void getThumbnail(String args) {
		JSONObject argsObj = null;
		int callback = -1;
		String result = "";
		
		try {
			argsObj = (JSONObject)new JSONTokener(args).nextValue();
			callback = Integer.parseInt(argsObj.getString(SUCCESS));
			long personId = Long.parseLong(argsObj.getString(ID));
			
			result = getBase64StringForThumbnail(personId);
			
		}catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		
		try {
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(result);
			// The result string goes out as the only element of a list converted by
			// SNCommon.listToJSON.
			String json = SNCommon.listToJSON(arguments).toString();
			WebView webView = SNViewManager.instance().getViewForPage(_sourcePage);
            // Loading this javascript: URL in the page's WebView runs invoke with the callback id
            // as a quoted string and the JSON as second argument.
            String url = "javascript:Ext.device.Communicator.invoke('" + callback + "', " + json + ");";
            webView.loadUrl(url);
		}catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		
	}
	
	/**
	 * Collects the whole encoded photo and prefixes a JPEG data URI header, so the page can use
	 * the string directly as an image source. Base64 output is plain ASCII, so converting the
	 * buffer with the default charset keeps it unchanged.
	 */
	private String getBase64StringForThumbnail(long personId) throws IOException {
		Base64InputStream inputStream = openPhoto(personId);
		
		// available() is 0 before the first read, so the stream is read to its end.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int len; (len = inputStream.read(chunk)) != -1; )
			buf.write(chunk, 0, len);
		inputStream.close();
		
		return "data:image/jpg;base64," + buf.toString();
		
	}
	
	/**
	 * Turns a kind:index:type key from all() into display text. Phone, email and address keys use
	 * the platform's localized type label; for example, phone:0:2 gives the label for phone type
	 * 2, and phone:2:2 gives that label followed by " 2". Organization and job_title map to fixed
	 * English words. Any other kind gives its first part plus the index. A label that does not
	 * split into exactly three parts is sent back unchanged.
	 */
	public void getLocalizedLabel(String args) {
		JSONObject argsObj = null;
		String result = "";
		String count = "";
		int callback = -1;
		try {
			argsObj = (JSONObject)new JSONTokener(args).nextValue();
			callback = Integer.parseInt(argsObj.getString(CALLBACK));
			String full_label = argsObj.getString(LABEL);
			String[] tokens = full_label.split(DIVIDER);
			Activity ctx = SNEngine.instance().getRootActivity();
			result = full_label;
			if(tokens.length == 3){
				String label = tokens[0];
				result = label;
				
				// Index 0 marks the only entry of its type, so no number is shown; any other index
				// is appended after a space.
				count = tokens[1].equals("0") ? "" : " " + tokens[1]; 
				
				int type = Integer.parseInt(tokens[2]);
				
				if(label.equals(KEY_PHONE)) {
					// getTypeLabel returns the label argument for a custom type, so a custom phone
					// shows as "phone".
					result = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(ctx.getResources(), type, label);
				}else if(label.equals(KEY_EMAIL)) {
					result = (String)ContactsContract.CommonDataKinds.Email.getTypeLabel(ctx.getResources(), type, label);
				}else if(label.equals(KEY_ADDRESS)) {
					result = (String)ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(ctx.getResources(), type, label);
				}else if(label.equals(KEY_ORGANIZATION)) {
					result = "Company";
				}else if(label.equals(KEY_JOB_TITLE)) {
					result = "Job Title";
				}
			}
		}catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		
		try {
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(result + count);
			String json = SNCommon.listToJSON(arguments).toString();
			WebView webView = SNViewManager.instance().getViewForPage(_sourcePage);
            String url = "javascript:Ext.device.Communicator.invoke('" + callback + "', " + json + ");";
            webView.loadUrl(url);
		}catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		
	}
	
	/**
	 * Expects numeric "success" and "failure" ids. Any failure sends its message to the failure
	 * callback, as -1 if that id was not read yet.
	 */
	public void all(String args) {
		
		JSONObject argsObj = null;
		int failureCallback = -1;
		Cursor cur = null;
		
		try {
			argsObj = (JSONObject)new JSONTokener(args).nextValue();
			int successCallback = Integer.parseInt(argsObj.getString(SUCCESS));
			failureCallback = Integer.parseInt(argsObj.getString(FAILURE));
			
			try {
				// Keeps only the part after the last slash; for example, www/app/index.html gives
				// index.html, and a string with no slash is kept whole. A missing key is only
				// logged, and the previous page stays.
				_sourcePage = argsObj.getString("__source");
				int index = _sourcePage.lastIndexOf("/");
				_sourcePage = _sourcePage.substring(index + 1);
			}catch(Exception e) {
				Log.e(TAG, e.toString());
			}
			// If the key is missing, the previous setting is kept.
			_includeImages = argsObj.optBoolean(INCLUDE_IMAGES, _includeImages);
			
			// The contact list is the single element of an outer list before conversion, and the
			// whole list is sent in one success callback.
			ArrayList<ArrayList<HashMap<String, Object>>> arguments = new ArrayList<ArrayList<HashMap<String, Object>>>();
			ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
			arguments.add(results);
			
			ContentResolver cr = SNEngine.instance().getRootActivity().getContentResolver();
			// A null projection and selection fetch every column of every contact.
			cur = cr.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, null);
			// 利用游标遍历所有数据对象
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					HashMap<String, Object> contact = new HashMap<String, Object>();
					results.add(contact);
					
					// The id is kept as a string because it is both the id field sent to the page
					// and the filter value for every per-contact query below.
					String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					contact.put(ID, id);
					
					// A missing or unreadable photo only loses this contact's thumbnail; the
					// exception is logged, and the contact is still sent.
					if(_includeImages) {
						try{
							String thumbnailString = getBase64StringForThumbnail(Long.parseLong(id));
						    if(thumbnailString != null) {
						    	contact.put(KEY_THUMBNAIL, thumbnailString);
						    }
						}catch(Exception e) {
							Log.e(TAG, e.toString());
						}
					}
					
					String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
					String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id };
					// Selects Data rows by the structured-name MIME type and this contact id. If
					// several name rows exist, the loop keeps the names from the last one.
					Cursor nameCur = cr.query(
							ContactsContract.Data.CONTENT_URI, 
							null, 
							whereName, 
							whereNameParams, 
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
					);
					
					while (nameCur.moveToNext()) {
						String given = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
						contact.put(KEY_FIRST_NAME, given);
						String family = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
						contact.put(KEY_LAST_NAME, family);
					}
					nameCur.close();
					
					HashMap<String, String> values = new HashMap<String, String>();
					// Phones go into one map per contact, keyed phone:index:type with the number
					// as value.
					Cursor pCur = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
							null, 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
							new String[]{id}, 
							null);
					if (pCur.getCount() > 0) {
						// Maps each phone type to the last index given out for it. On the first
						// row of a type, the code scans ahead. A type that appears once starts at
						// -1, so its index is 0. A repeated type starts at 0, so its rows get 1, 2
						// and so on. For example, types 2, 2, 1 give phone:1:2, phone:2:2 and
						// phone:0:1.
						Map<Integer, Integer> indexes = new HashMap<Integer, Integer>();
						while (pCur.moveToNext()) {
							String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							
							if(!indexes.containsKey(type)) {
								boolean isSingle = true;
								int position = pCur.getPosition();
								// The lookahead runs the cursor to its end, so the saved position
								// is restored below before the outer loop's moveToNext goes on.
								while (pCur.moveToNext()) {
									int t = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
									if(t == type) {
										isSingle = false;
									}
								}
								pCur.moveToPosition(position);
								
								if(isSingle) {
									indexes.put(type, -1);
								}else {
									indexes.put(type, 0);
								}
							}
							
							// Raises the counter for this type so the next row of the same type
							// gets the next number.
							Integer key = indexes.get(type);
							Integer displayKey = key + 1;
							indexes.remove(type);
							indexes.put(type, displayKey);
							values.put(KEY_PHONE + DIVIDER + displayKey + DIVIDER + type, phone);
						}
						contact.put(KEY_PHONES, values);
					}
					pCur.close();
					
					values = new HashMap<String, String>();
					Cursor emailCur = cr.query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
							null, 
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
							new String[]{id}, 
							null);
					if (emailCur.getCount() > 0) {
						// Emails use the same numbering as phones, keyed email:index:type with the
						// DATA column as value.
						Map<Integer, Integer> indexes = new HashMap<Integer, Integer>();
						while (emailCur.moveToNext()) {
							String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							int type = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
							
							if(!indexes.containsKey(type)) {
								boolean isSingle = true;
								int position = emailCur.getPosition();
								while (emailCur.moveToNext()) {
									int t = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
									if(t == type) {
										isSingle = false;
									}
								}
								emailCur.moveToPosition(position);
								
								if(isSingle) {
									indexes.put(type, -1);
								}else {
									indexes.put(type, 0);
								}
							}
							
							Integer key = indexes.get(type);
							Integer displayKey = key + 1;
							indexes.remove(type);
							indexes.put(type, displayKey);
							values.put(KEY_EMAIL + DIVIDER + displayKey + DIVIDER + type, email);
						}
						contact.put(KEY_EMAILS, values);
					}
					emailCur.close();
					
					String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
					ContactsContract.Data.MIMETYPE + " = ?";
					String[] noteWhereParams = new String[]{ 
						id, 
						ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
					};
					Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, 
							noteWhere, 
							noteWhereParams, null);
					
					String note = "";
					// Only the first note row is read. A null or empty note leaves the contact
					// without a note key.
					if (noteCur.moveToFirst() && !noteCur.isNull(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE))) {
						note += noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
					} 
					noteCur.close();
					
					if(!note.equals("")) {
						contact.put(KEY_NOTE, note);
					}
					
					String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
					ContactsContract.Data.MIMETYPE + " = ?";
					String[] addrWhereParams = new String[]{
						id, 
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
					};
					Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
							addrWhere, 
							addrWhereParams, null);
					// Each address becomes its own map of street, city, state, zip and country.
					// That map is stored in the addresses map under address:index:type, numbered
					// like the phones.
					if(addrCur.getCount() > 0) {
						HashMap<String, Object> addresses = new HashMap<String, Object>();
						Map<Integer, Integer> indexes = new HashMap<Integer, Integer>();
						while (addrCur.moveToNext()) {
							values = new HashMap<String, String>();
							String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
							String city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
							String state = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
							String postalCode = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
							String country = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
							int type = addrCur.getInt(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
							
							values.put(KEY_COUNTRY, country);
							values.put(KEY_STREET, street);
							values.put(KEY_CITY, city);
							values.put(KEY_ZIP, postalCode);
							values.put(KEY_STATE, state);
							
							if(!indexes.containsKey(type)) {
								boolean isSingle = true;
								int position = addrCur.getPosition();
								while (addrCur.moveToNext()) {
									int t = addrCur.getInt(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
									if(t == type) {
										isSingle = false;
									}
								}
								addrCur.moveToPosition(position);
								
								if(isSingle) {
									indexes.put(type, -1);
								}else {
									indexes.put(type, 0);
								}
							}
							
							Integer key = indexes.get(type);
							Integer displayKey = key + 1;
							indexes.remove(type);
							indexes.put(type, displayKey);
							addresses.put(KEY_ADDRESS + DIVIDER + displayKey + DIVIDER + type, values);
						}
						contact.put(KEY_ADDRESSES, addresses);
					}
					addrCur.close();
					
					String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
					ContactsContract.Data.MIMETYPE + " = ?";
					String[] orgWhereParams = new String[]{
						id, 
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
					};
					Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
							orgWhere, 
							orgWhereParams, null);
					// Only the first organization row is used. Company and title go straight into
					// the contact map with index 0, which getLocalizedLabel shows without a
					// number, instead of being nested in their own map.
					if(orgCur.getCount() > 0 && orgCur.moveToFirst()) {
						
						String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
						String title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
						int type = orgCur.getInt(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
						
						contact.put(KEY_ORGANIZATION + DIVIDER + "0" + DIVIDER + type, orgName);
						contact.put(KEY_JOB_TITLE + DIVIDER + "0" + DIVIDER + type, title);
					}
					orgCur.close();
					
					String webWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
					ContactsContract.Data.MIMETYPE + " = ?";
					values = new HashMap<String, String>();
					String[] webWhereParams = new String[]{ 
						id, 
						ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
					};
					Cursor webCur = cr.query(ContactsContract.Data.CONTENT_URI, null, 
							webWhere, 
							webWhereParams, null);
					// Websites use the same numbering again, keyed url:index:type with the DATA1
					// column as value.
					if (webCur.getCount() > 0) {
						Map<Integer, Integer> indexes = new HashMap<Integer, Integer>();
						while (webCur.moveToNext()) {
							String url = webCur.getString(webCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA1));
							int type = webCur.getInt(webCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
							
							if(!indexes.containsKey(type)) {
								boolean isSingle = true;
								int position = webCur.getPosition();
								while (webCur.moveToNext()) {
									int t = webCur.getInt(webCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
									if(t == type) {
										isSingle = false;
									}
								}
								webCur.moveToPosition(position);
								
								if(isSingle) {
									indexes.put(type, -1);
								}else {
									indexes.put(type, 0);
								}
							}
							
							Integer key = indexes.get(type);
							Integer displayKey = key + 1;
							indexes.remove(type);
							indexes.put(type, displayKey);
							values.put(KEY_URL + DIVIDER + displayKey + DIVIDER + type, url);
						}
						contact.put(KEY_URLS, values);
					}
					webCur.close();					
				}
			}
			cur.close();
			
			// This point is reached only if nothing above threw. Any exception drops the whole
			// list, and the page gets the failure callback instead.
			String result = SNCommon.listToJSON(arguments).toString();
			WebView webView = SNViewManager.instance().getViewForPage(_sourcePage);
			String url = "javascript:Ext.device.Communicator.invoke('" + successCallback + "', " + result + ");";
			webView.loadUrl(url);
		}catch(Exception e) {
			Log.e(TAG, e.toString());
			// The main cursor is closed here too, since an exception can skip the close after the
			// loop.
			if (cur != null)
				cur.close();
			ArrayList<String> arguments = new ArrayList<String>();
			// The exception message becomes the single argument of the failure callback.
			arguments.add(e.getMessage());
			String json = SNCommon.listToJSON(arguments).toString();
			WebView webView = SNViewManager.instance().getViewForPage(_sourcePage);
			webView.loadUrl("javascript:Ext.device.Communicator.invoke('" + failureCallback + "', " + json + ");");
		}
		
	}
	
	/**
	 * This class starts no activity for a result, so there is nothing to handle.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
}
