/*
 * Stand-in for the store's billing service, which is not rebuilt here. It answers unpaid: billing
 * is not supported and every request is refused.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;

public class BillingService {

    /** The request kinds that the store's answers name. */
    public static class RequestPurchase {
    }

    public static class RestoreTransactions {
    }

    public void setContext(Context context) {
    }

    public boolean checkBillingSupported(String type) {
        return false;
    }

    public boolean requestPurchase(String productId, String type, String developerPayload) {
        return false;
    }

    public boolean restoreTransactions() {
        return false;
    }
}
