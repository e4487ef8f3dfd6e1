/*
 * Bridges a web page to the in-app billing service. Page calls arrive as JSON parameter strings
 * holding numeric callback ids. Each method parses them and works against BillingService or the
 * pending and completed purchase arrays that Storage keeps as JSON text. It answers by loading a
 * javascript: URL that calls Ext.device.Communicator.invoke in the index.html WebView. purchase
 * leaves its callback ids in fields so the inner observer, registered with ResponseHandler at
 * construction, can report later billing errors. Both purchase and complete overwrite those
 * fields, so a response goes to whichever call set them last.
 */
package com.sencha.nimblekit.plugins;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.sencha.nimblekit.SNCommon;
import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @usage
 * This class connects javascript to native android for the store payment service
 */
public class Purchase extends SNW3CAction {

	private final static String TAG = Purchase.class.getSimpleName();
	
    /**
     * Keys read from the page's parameter JSON; each value is a callback id given as a string and
     * converted with Integer.parseInt.
     */
    private final static String SUCCESS = "success";
    private final static String CALLBACK = "callback";
    private final static String FAILURE = "failure";
    private final static String IDENTIFIER = "identifier";
    
    /**
     * Keys shared by the incoming product info objects and the product maps sent back to the page.
     */
    private final static String LOCALIZE_TITLE = "localizedTitle";
    private final static String PRICE = "price";
    private final static String LOCALIZED_DESCRIPTION = "localizedDescription";
    /**
     * Key names of each record in the stored pending and completed purchase arrays.
     */
    public final static String PRODUCT_IDENTIFIER = "productIdentifier";
    public final static String TRANSACTION_IDENTIFIER = "transactionIdentifier";
    private final static String PRODUCT_INFOS = "productInfos";
    private final static String PURCHASE_TYPE = "purchaseType";
    /**
     * SharedPreferences flag that, once true, stops restoreDatabase from asking for a transaction
     * restore again.
     */
    private final static String DB_INITIALIZED = "db_initialized";
    
    private static Purchase    _instance       			= null;
    /**
     * Callback ids of the latest purchase or complete call, read later by SenchaPurchaseObserver
     * when the billing service answers.
     */
    private int                   _purchaseCallbackSuccess       = -1;
    private int                   _purchaseCallbackFailure       = -1;
    /**
     * Holds the raw identifier, expected as TYPE:productId, e.g. MANAGED:gold.
     */
    private String                  _purchaseProductIdWithType = null;
    
    /**
     * Keeps only the most recent dialog built by showAlert.
     */
    private AlertDialog _alert = null;
    private SenchaPurchaseObserver _purchaseObserver = null;
    private BillingService _billingService = null;

    /*
     * This enum represent the storekit consumables types  
     */
    private static enum Managed {MANAGED, UNMANAGED, SUBSCRIPTION};

    /**
     * Creates the single instance on the first call; every later call returns it, along with its
     * stored callback fields.
     */
    public static Purchase sharedInstance() {
        if (_instance == null)
            _instance = new Purchase();
        return _instance;
    }

    /**
     * Builds the observer on a Handler for the calling thread's looper, binds the billing service
     * to the root activity and registers the observer with ResponseHandler so billing results
     * reach this instance; the root activity must exist before the first sharedInstance call.
     */
    private Purchase() {
	_purchaseObserver = new SenchaPurchaseObserver(new Handler());
	_billingService = new BillingService();
	_billingService.setContext(SNEngine.instance().getRootActivity());
        ResponseHandler.register(_purchaseObserver);
    }

    /**
     * Answers the page with [true] or [false]; a parse failure is only logged, so the reply then
     * goes to callback id -1.
     */
    public void canMakePayments(String parameters) {
        JSONObject paramsObject = null;
        int callbackCanPurchase = -1;
        
        // Get parameters passed by the client.
        try {
            paramsObject =
                    (JSONObject) new JSONTokener(parameters).nextValue();
            callbackCanPurchase = Integer.parseInt(paramsObject.getString(CALLBACK));

        } catch (Exception e) {
        	Log.e(TAG, e.toString());
        }
        
        // Page back to javascript whether or not we can purchase.
    	try {
        	// Check if billing supports both in-app and subscription payments.
        	boolean canPurchase = false;
            // Both in-app and subscription support are required: with inapp supported and subs
            // not, the page gets [false].
            if (_billingService.checkBillingSupported("inapp") && _billingService.checkBillingSupported("subs")) {
            	canPurchase = true;
            }

			String url = null;
			if (canPurchase) {
				url = "javascript:Ext.device.Communicator.invoke('"+ callbackCanPurchase + "', [true]);";
			} else {
				url = "javascript:Ext.device.Communicator.invoke('"+ callbackCanPurchase + "', [false]);";
			}
			loadUrlToWebView(url);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
    }
    
    /**
     * Builds one map per product info and sends the list to the success callback; entries missing
     * any of the four fields are logged and skipped while the rest are kept.
     */
    public void getProducts(String parameters) {
        JSONObject paramsObject = null;
        int callbackReceived = -1;
        int callbackFailure = -1;
        String productIdsJson = null;
        
        // Create list of map to store result.
        List<Map<String,String>> products = new ArrayList<Map<String, String>>();
        
        // Get the parameters from the client (success, failure, productInfos).
        try {
            // The parameters must be a JSON object with success, failure and productInfos, and
            // productInfos is parsed as a JSON array of objects.
            paramsObject =(JSONObject) new JSONTokener(parameters).nextValue();
            callbackReceived = Integer.parseInt(paramsObject.getString(SUCCESS));
            callbackFailure = Integer.parseInt(paramsObject.getString(FAILURE));
            productIdsJson = paramsObject.getString(PRODUCT_INFOS);
            
            JSONArray productIdsArray = new JSONArray(productIdsJson);
            
            for (int i = 0; i < productIdsArray.length(); i++) {
                JSONObject object = productIdsArray.getJSONObject(i);
                Map<String,String> prod = new HashMap<String, String>();
                try {
                    // The type and identifier are joined with a colon, so purchaseType MANAGED and
                    // identifier gold give MANAGED:gold, the same form that purchase later splits.
                    prod.put(PRODUCT_IDENTIFIER, object.getString(PURCHASE_TYPE) + ":" + object.getString(IDENTIFIER));
                    prod.put(LOCALIZE_TITLE, object.getString(LOCALIZE_TITLE));
                    prod.put(PRICE, object.getString(PRICE));
                    prod.put(LOCALIZED_DESCRIPTION, object.getString(LOCALIZED_DESCRIPTION));
                    products.add(prod);
                } catch(Exception ex) {
                	Log.e(TAG, ex.toString());
                }                
            } 
            
        } catch (Exception e) {
            // A parse error ends the loop early, and only the products added before it are kept.
            Log.e(TAG, e.toString());
        }
        
        // Parse result into a string and page back to javascript.
		String url = null;
        try {
        	// If there are products, invoke the success callback with them, otherwise the failure callback.
        	String result = SNCommon.listToJSON(products).toString();
        	// An empty list goes to the failure callback with the same message, whether it comes
        	// from an empty array, from every entry failing or from a parse error.
        	if (products.size() != 0) {
	        	url = "javascript:Ext.device.Communicator.invoke('" + callbackReceived + "', [" + result + "]);";
        	} else {
        		url = "javascript:Ext.device.Communicator.invoke('" + callbackFailure + "', ['No product identifiers specified']);";
        	}
			loadUrlToWebView(url);
        } catch (Exception ex) {
        	Log.e(TAG, ex.toString());
        }
	}
    
    /**
     * Sends every stored completed purchase as a pair of productIdentifier and
     * transactionIdentifier; the reply is sent even when reading fails, holding whatever records
     * were read before the error, possibly none.
     */
    public void getCompletedPurchases(String parameters) {
        JSONObject paramsObject = null;
        int callbackReceivedCompletePurchases = -1;

        // Get the callback from the client.
        try {
            paramsObject =(JSONObject) new JSONTokener(parameters).nextValue();
            callbackReceivedCompletePurchases = Integer.parseInt(paramsObject.getString(CALLBACK));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        String json = null;
        String productIdentifier = null;
        String transactionIdentifier = null;
        // Create list of map to store result.
        List<Map<String,String>> pps = new ArrayList<Map<String, String>>();
        JSONArray a = null;

        try {
        	// Get complete purchases that have been saved to local storage.
            json = Storage.getInstance().getCompletePurchases(SNEngine.instance().getRootActivity());
            a= new JSONArray(json);
            
            for (int i = 0; i < a.length(); i++) {
            	JSONObject o = a.getJSONObject(i);
                Map<String,String> prod = new HashMap<String, String>();
                
                // A record missing either key throws out of the loop, so it and every later record
                // are left out of the reply.
                productIdentifier = o.getString(PRODUCT_IDENTIFIER);
                transactionIdentifier = o.getString(TRANSACTION_IDENTIFIER);
                
                prod.put(PRODUCT_IDENTIFIER,productIdentifier);
                prod.put(TRANSACTION_IDENTIFIER,transactionIdentifier);
                
                pps.add(prod);
            }
        } catch (Exception e) {
        	Log.e(TAG, e.getMessage());
        }
        
        // Parse result into a string and page back to javascript.
        try {
            String value = SNCommon.listToJSON(pps).toString();
            
            String url = "javascript:Ext.device.Communicator.invoke('" + callbackReceivedCompletePurchases + "', [" + value + "]);";
            loadUrlToWebView(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like getCompletedPurchases, but reads the pending array that complete later moves
     * entries out of.
     */
    public void getPurchases(String parameters) {
    	JSONObject paramsObject = null;
    	int callbackReceivedPurchases = -1;

    	 // Get the callback from the client.
        try {
            paramsObject =(JSONObject) new JSONTokener(parameters).nextValue();
            callbackReceivedPurchases = Integer.parseInt(paramsObject.getString(CALLBACK));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        String json = null;
        String productIdentifier = null;
        String transactionIdentifier = null;

        // Create list of map to store result.
        List<Map<String,String>> pps = new ArrayList<Map<String, String>>();
        JSONArray a = null;
        
        try {
        	// Get pending purchases that have been saved to local storage.
            json = Storage.getInstance().getPurchases(SNEngine.instance().getRootActivity());    	
        	a= new JSONArray(json);
            
            for (int i = 0; i < a.length(); i++) {
            	JSONObject o = a.getJSONObject(i);
                Map<String,String> prod = new HashMap<String, String>();
                
                productIdentifier = o.getString(PRODUCT_IDENTIFIER);
                transactionIdentifier = o.getString(TRANSACTION_IDENTIFIER);
                
                prod.put(PRODUCT_IDENTIFIER,productIdentifier);
                prod.put(TRANSACTION_IDENTIFIER,transactionIdentifier);
                
                pps.add(prod);
            }
        } catch (Exception e) {
        	Log.e(TAG, e.getMessage());
        }
        
        // Parse result into a string and page back to javascript.
        try {
            String value = SNCommon.listToJSON(pps).toString();
            
            String url = "javascript:Ext.device.Communicator.invoke('" + callbackReceivedPurchases + "', [" + value + "]);";
            loadUrlToWebView(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Starts a billing request from an identifier of the form TYPE:productId. Failures found here
     * go straight to the failure callback, while results that come later from the billing service
     * reach SenchaPurchaseObserver instead.
     */
    public void purchase(String parameters) {
        JSONObject paramsObject = null;
        
        // Reset these for the purchase side-channel communication between native and js.
        _purchaseCallbackSuccess = -1;
        _purchaseCallbackFailure = -1;
        _purchaseProductIdWithType = null;
        
        // Parse out parameters from client.
        try {
            paramsObject = (JSONObject) new JSONTokener(parameters).nextValue();
            _purchaseCallbackSuccess = Integer.parseInt(paramsObject.getString(SUCCESS));
            _purchaseCallbackFailure = Integer.parseInt(paramsObject.getString(FAILURE));
            _purchaseProductIdWithType = paramsObject.getString(IDENTIFIER);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        
        if (null != _purchaseProductIdWithType) {
            // String.split drops trailing empty parts, so MANAGED: yields one part and gets the
            // wrong product id reply, while MANAGED:gold yields two.
            String[] productArray = _purchaseProductIdWithType.split(":");
            
            if ((productArray.length > 1)) {
                Managed purchaseType = null;
                String purchaseProductId = "";
                
                String productType = productArray[0];
                try {
                    // Enum names are matched with case, so managed:gold fails here.
                    purchaseType = Managed.valueOf(productType);
                } catch (IllegalArgumentException ex) {
                	// Lists every enum name with a trailing comma, giving
                	// MANAGED,UNMANAGED,SUBSCRIPTION, in the message.
                	String validValues = "";
                	for (Managed value : Managed.values()) {
                		validValues += value.name() + ",";
                	}
                	Log.e(TAG, "purchaseType can be " + validValues +"\n" + ex.getMessage());
                	// purchaseType stays null after this, so the check below sends a second
                	// failure reply saying it can't be null.
                	String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['purchaseType can be " + validValues + "']);";
                	loadUrlToWebView(url);
                	ex.printStackTrace();
            	} catch (NullPointerException ex) {
                	Log.e(TAG, "purchaseType can't be null" + ex.getMessage());
                	String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['purchaseType can't be null']);";
                	loadUrlToWebView(url);
                } catch (Exception ex) {
                	Log.e(TAG, ex.getMessage());
                	String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['error']);";
                	loadUrlToWebView(url);
                }

                // Join the remaining parts back together (the ":" separators are dropped).
                for (int i = 1; i < productArray.length; i++) {
    				purchaseProductId += productArray[i];
    			}
                
                String payloadContents = null;
                // A request is made only with a known type and a non-empty product id.
                if (null != purchaseType & purchaseProductId.length() != 0) {
                	// MANAGED and UNMANAGED both go to the billing service as inapp, and only
                	// SUBSCRIPTION is sent as subs; no payload is ever passed.
                	if (purchaseType != Managed.SUBSCRIPTION) {
                		// A false return means the request was not sent, so the user sees a dialog
                		// and the page gets the same text as a failure.
                		if (!_billingService.requestPurchase(purchaseProductId, "inapp", payloadContents)) {
                			showAlert("The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases.");
                			String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases.']);";
                        	loadUrlToWebView(url);
                		}
                	} else if (purchaseType == Managed.SUBSCRIPTION) {
    					if (!_billingService.requestPurchase(purchaseProductId, "subs", payloadContents)) {
    						showAlert("The Market billing service on this device does not support subscriptions at this time.");
    						String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['The Market billing service on this device does not support subscriptions at this time.']);";
                        	loadUrlToWebView(url);
    					}
                	}
                } else {
                	if (purchaseType == null) {
                		String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['purchaseType can't be null']);";
                    	loadUrlToWebView(url);
                	}
                	
                	if (purchaseProductId.length() == 0) {
                		String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['purchaseProductId can't be null']);";
                    	loadUrlToWebView(url);
                	}
                }
            } else {
            	// Reached when the identifier has no part after the type, e.g. gold or MANAGED:.
            	String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['wrong product id']);";
            	loadUrlToWebView(url);
            }
        }
    }

    /**
     * Remove pending transaction by value and move it to the complete array (This means the payment is complete).
     */
	public void complete(String parameters) {
        JSONObject paramsObject = null;
        
        // Reset these for the purchase side-channel communication between native and js.
        _purchaseCallbackSuccess = -1;
        _purchaseCallbackFailure = -1;
        String transactionId = null;

        // Parse out parameters from client.
        try {
            paramsObject = (JSONObject) new JSONTokener(parameters).nextValue();
            _purchaseCallbackSuccess = Integer.parseInt(paramsObject.getString(SUCCESS));
            _purchaseCallbackFailure = Integer.parseInt(paramsObject.getString(FAILURE));
            transactionId = paramsObject.getString(IDENTIFIER);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        try {
        	// Get the list of pending purchase objects that have not been completed yet.
        	String json = null;
            JSONObject o = null;
        	JSONObject completeObject = null;
        	JSONArray pendingArray = null;
        	JSONArray finalArray = null;
            json = Storage.getInstance().getPurchases(SNEngine.instance().getRootActivity());
            pendingArray = new JSONArray(json);
            finalArray = new JSONArray();
            
            // Every entry whose transactionIdentifier equals the id is dropped from pending, and
            // if several match, only the last is kept for the completed list; an entry without
            // that key throws, and then nothing is saved or sent.
            for (int i = 0; i < pendingArray.length(); i++) {
            	o = pendingArray.getJSONObject(i);
            	// With no id parsed, equals(null) is false for every entry, so pending is
            	// rewritten unchanged.
            	if (!o.getString(TRANSACTION_IDENTIFIER).equals(transactionId)) {
            		finalArray.put(o);
            	} else {
            		completeObject = o;
            	}
            }
            
            final String pendingJson = finalArray.toString(); 
            // Pending is saved before the completed list is read, so an error while reading or
            // saving the completed list leaves the entry out of both.
            Storage.getInstance().savePurchases(SNEngine.instance().getRootActivity(), pendingJson);

        	// Get the list of complete purchase objects, and add the pending object that matches this transaction.
        	JSONArray completeArray = null;
        	String key = Storage.getInstance().getCompletePurchases(SNEngine.instance().getRootActivity());
        	completeArray = new JSONArray(key);
        	
        	// An unknown id adds nothing, yet the success callback below still runs.
        	if (completeObject != null) {
        		completeArray.put(completeObject);
        	}

        	final String completeJson = completeArray.toString(); 
            Storage.getInstance().saveCompletePurchases(SNEngine.instance().getRootActivity(), completeJson);

	        // Parse result into a string and page back to javascript.
			String url = null;
	    	// The success reply carries a list holding one empty map, not the completed record.
	    	List<Map<String,String>> results = new ArrayList<Map<String,String>>();
	    	Map<String,String> emptyMap = new HashMap<String, String>();
	    	results.add(emptyMap);
	    	String value = SNCommon.listToJSON(results).toString();
	    	url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackSuccess + "', [" + value + "]);";
	    	loadUrlToWebView(url);
        } catch (Exception e) {
        	e.printStackTrace();
        }

	}
	
    /**
     * Receives billing results through ResponseHandler and turns failures into page callbacks,
     * using the outer instance's callback fields.
     */
    private class SenchaPurchaseObserver extends PurchaseObserver {

		public SenchaPurchaseObserver(Handler handler) {
			super(SNEngine.instance().getRootActivity(), handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			// A null type is treated as inapp, and confirmed inapp support starts the one-time
			// transaction restore.
			if (type == null || type.equals("inapp")) {
					if (supported) {
						restoreDatabase();
					} else {
						showAlert("The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases.");
					}
				} else if (type.equals("subs")) {
					// Shows the raw boolean, e.g. setSubscriptionsSupported:false, whether or not
					// subs are supported.
					showAlert("setSubscriptionsSupported:"+supported);
				} else {
					showAlert("The Market billing service on this device does not support subscriptions at this time.");
				}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			// Only these five codes reach the page, each as a fixed message on the current failure
			// id; any other code, including success, sends nothing from here.
			if (responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE) {
				String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['billing unavailable']);";
            	loadUrlToWebView(url);
			} else if (responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR) {
				String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['developer error']);";
            	loadUrlToWebView(url);
			} else if (responseCode == Consts.ResponseCode.RESULT_ERROR) {
				String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['error']);";
            	loadUrlToWebView(url);
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['purchase canceled by user']);";
            	loadUrlToWebView(url);
			} else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
				String url = "javascript:Ext.device.Communicator.invoke('"+ _purchaseCallbackFailure + "', ['service unavailable']);";
            	loadUrlToWebView(url);
			} 
		}
		
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
		{
			// The flag is set only after a successful restore, so restoreDatabase asks again each
			// time inapp support is confirmed, until one restore succeeds.
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				// Mode 0 keeps the file private to the app, and getPreferences reads the
				// activity's own file, the same one restoreDatabase checks.
				SharedPreferences prefs = SNEngine.instance().getRootActivity().getPreferences(0);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}
	};
	
	/**
	 * Requests a restore of past transactions until DB_INITIALIZED is set, showing a toast with
	 * its text exactly as written.
	 */
	private void restoreDatabase() {
		SharedPreferences prefs = SNEngine.instance().getRootActivity().getPreferences(0);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			_billingService.restoreTransactions();
			Toast.makeText(SNEngine.instance().getRootActivity(), "restoring_transactions", Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Builds a one-button dialog on the root activity; any exception is printed and swallowed, so
     * callers go on to send their failure reply.
     */
    private void showAlert(String message) {
    	try {
	        AlertDialog.Builder builder = new AlertDialog.Builder(SNEngine.instance().getRootActivity());
	        builder.setMessage(message)
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				    dialog.cancel();
				}
			});
	        _alert = builder.create();
	        _alert.show();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }


    /*
     * Required to override as part of the interface class
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {};
	
	/**
	 * Every reply from this class goes to the WebView of index.html.
	 */
	private void loadUrlToWebView(String url) {
		WebView view = SNViewManager.instance().getViewForPage("index.html");
		view.loadUrl(url);
	}
}
