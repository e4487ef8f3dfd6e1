/*
 * A static relay from the billing side to the app: each answer method wraps the matching
 * PurchaseObserver call in a Runnable and posts it to the registered observer's Handler. With no
 * observer registered, answers are dropped. The one exception is that a PURCHASED answer is still
 * written to Storage before the post.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.util.Log;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the store's answers to the registered PurchaseObserver.
 */
public class ResponseHandler {

    private static final String TAG = ResponseHandler.class.getSimpleName();

    /**
     * Read and written only under the class lock, through register and post.
     */
    private static PurchaseObserver sPurchaseObserver = null;

    /**
     * Replaces any earlier observer; passing null stops all delivery.
     */
    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static void checkBillingSupportedResponse(boolean supported, String type) {
        post(observer -> observer.onBillingSupported(supported, type));
    }

    public static void responseCodeReceived(Context context, BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        post(observer -> observer.onRequestPurchaseResponse(request, responseCode));
    }

    public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        post(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
    }

    /**
     * A PURCHASED item is first added to Storage's pending purchases, so that getPurchases lists it.
     */
    public static void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload) {
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            try {
                // Parses the stored pending list, appends one entry with product and transaction
                // identifiers, and writes the list back. PurchaseTest expects
                // [{"productIdentifier":"gold","transactionIdentifier":"order-1"}] after one
                // PURCHASED answer.
                JSONArray pending = new JSONArray(Storage.getInstance().getPurchases(context));
                pending.put(new JSONObject()
                        .put(Purchase.PRODUCT_IDENTIFIER, productId)
                        .put(Purchase.TRANSACTION_IDENTIFIER, orderId));
                Storage.getInstance().savePurchases(context, pending.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
        // Quantity is always 1. CANCELED and REFUNDED answers only notify and are not stored.
        post(observer -> observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload));
    }

    private static synchronized void post(Consumer<PurchaseObserver> delivery) {
        // Captured under the lock, so the posted Runnable uses the observer that was registered at
        // posting time even if register runs again before it executes.
        PurchaseObserver observer = sPurchaseObserver;
        if (observer != null)
            observer.post(() -> delivery.accept(observer));
    }
}
