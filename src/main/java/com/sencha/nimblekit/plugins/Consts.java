/*
 * Enums for the store's answers, which ResponseHandler passes to PurchaseObserver callbacks.
 * PURCHASED is the only state that ResponseHandler records in Storage.
 */
package com.sencha.nimblekit.plugins;

/**
 * The codes of the store's answers.
 */
public class Consts {

    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED
    }
}
