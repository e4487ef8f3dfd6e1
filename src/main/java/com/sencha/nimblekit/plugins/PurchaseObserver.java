/*
 * Base for a listener of store answers. ResponseHandler keeps one registered observer and calls
 * these abstract methods inside Runnables posted to the observer's Handler, so they run on that
 * Handler's thread.
 */
package com.sencha.nimblekit.plugins;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the store's answers, through ResponseHandler, on the Handler it was made with.
 */
public abstract class PurchaseObserver {

    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    /**
     * Package-private, so only code in the plugins package can post through the observer's
     * Handler.
     */
    void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
