/*
 * Tests the Purchase plugin with no billing service reachable, so requests are answered through
 * failure callbacks. Store answers are simulated by calling ResponseHandler's static methods
 * directly and then idling the main looper, so the posted observer calls run. Pending and
 * completed purchases are checked through the plugin's getters and a dump of its shared
 * preferences.
 */
package com.sencha.nimblekit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sencha.nimblekit.PageTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends PageTestBase {

    /**
     * The failure text expected when billing is unavailable; the double space is part of the
     * message.
     */
    private static final String UNAVAILABLE = "The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases.";

    /** The arguments that the last callback got. */
    private JSONArray answer() throws Exception {
        String url = lastUrl();
        // The argument array is the text between "', " and the closing ");" of the last callback
        // URL.
        return new JSONArray(url.substring(url.indexOf("', ") + 3, url.length() - 2));
    }

    private void purchase(String identifier) {
        // Identifiers take the form TYPE:id, as the cases in purchaseIsRefusedOrRejected show.
        call("Purchase.purchase", "{\"success\":1,\"failure\":2,\"identifier\":\"" + identifier + "\"}");
    }

    @Test
    public void canMakePaymentsAnswersFalse() {
        call("Purchase.canMakePayments", "{\"callback\":3}");
        assertEquals(invoke(3, "[false]"), lastUrl());
    }

    @Test
    public void getProductsListsWellFormedEntries() throws Exception {
        // The second entry lacks purchaseType and the other fields, so it is left out; the kept
        // entry is reported as purchaseType:identifier.
        call("Purchase.getProducts", "{\"success\":1,\"failure\":2,\"productInfos\":[{\"purchaseType\":\"MANAGED\",\"identifier\":\"gold\","
                + "\"localizedTitle\":\"Gold\",\"price\":\"1.00\",\"localizedDescription\":\"Shiny\"},{\"identifier\":\"bad\"}]}");
        JSONObject product = answer().getJSONArray(0).getJSONObject(0);
        assertEquals("MANAGED:gold", product.getString("productIdentifier"));
        assertEquals("Gold", product.getString("localizedTitle"));
        assertEquals("1.00", product.getString("price"));
        assertEquals("Shiny", product.getString("localizedDescription"));
        assertEquals(1, answer().getJSONArray(0).length());

        call("Purchase.getProducts", "{\"success\":1,\"failure\":2,\"productInfos\":[{\"identifier\":\"bad\"}]}");
        // When no entry is usable, the failure callback gets a single-quoted JavaScript string
        // instead of JSON text.
        assertEquals(invoke(2, "['No product identifiers specified']"), lastUrl());
    }

    @Test
    public void purchaseIsRefusedOrRejected() {
        // MANAGED is refused with the unavailable message and also shows a dialog. SUBSCRIPTION
        // gets its own message, an id with no colon is reported as a wrong id, and an unknown type
        // gives the null purchaseType message.
        purchase("MANAGED:gold");
        assertEquals(invoke(2, "['" + UNAVAILABLE + "']"), lastUrl());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        purchase("SUBSCRIPTION:x");
        assertEquals(invoke(2, "['The Market billing service on this device does not support subscriptions at this time.']"), lastUrl());
        purchase("gold");
        assertEquals(invoke(2, "['wrong product id']"), lastUrl());
        purchase("BOGUS:gold");
        assertEquals(invoke(2, "['purchaseType can't be null']"), lastUrl());
    }

    @Test
    public void storeAnswersRestoreFailAndListPurchases() throws Exception {
        purchase("MANAGED:gold");
        // A supported answer for "inapp" leads the observer to restore transactions, which shows
        // up as a toast.
        ResponseHandler.checkBillingSupportedResponse(true, "inapp");
        idle();
        assertEquals("restoring_transactions", ShadowToast.getTextOfLatestToast());
        ResponseHandler.responseCodeReceived(activity, new BillingService.RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
        // After a RESULT_OK restore answer, a later supported answer with a null type shows no
        // second toast, so the count stays at 1.
        ResponseHandler.checkBillingSupportedResponse(true, null);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());

        // A user-canceled answer reaches the page through failure callback 2, the one the earlier
        // purchase call supplied.
        ResponseHandler.responseCodeReceived(activity, new BillingService.RequestPurchase(), Consts.ResponseCode.RESULT_USER_CANCELED);
        idle();
        assertEquals(invoke(2, "['purchase canceled by user']"), lastUrl());

        // Only the PURCHASED answer is stored as pending; the REFUNDED one for order-2 is not
        // listed.
        ResponseHandler.purchaseResponse(activity, Consts.PurchaseState.PURCHASED, "gold", "order-1", 0, null);
        ResponseHandler.purchaseResponse(activity, Consts.PurchaseState.REFUNDED, "gold", "order-2", 0, null);
        call("Purchase.getPurchases", "{\"callback\":4}");
        assertEquals("[[{\"productIdentifier\":\"gold\",\"transactionIdentifier\":\"order-1\"}]]", answer().toString());
    }

    @Test
    public void completeMovesThePurchase() throws Exception {
        ResponseHandler.purchaseResponse(activity, Consts.PurchaseState.PURCHASED, "gold", "order-1", 0, null);
        // complete takes the transaction identifier, answers success with [{}], and moves the
        // entry from pending to completed storage.
        call("Purchase.complete", "{\"success\":1,\"failure\":2,\"identifier\":\"order-1\"}");
        assertEquals(invoke(1, "[[{}]]"), lastUrl());
        call("Purchase.getPurchases", "{\"callback\":4}");
        assertEquals("[[]]", answer().toString());
        call("Purchase.getCompletedPurchases", "{\"callback\":5}");
        assertEquals("order-1", answer().getJSONArray(0).getJSONObject(0).getString("transactionIdentifier"));
        // The dump prints each preference key with its stored JSON string; the pending list is now
        // empty.
        assertEquals("{key_pending_purchases=[], key_complete_purchases=[{\"productIdentifier\":\"gold\",\"transactionIdentifier\":\"order-1\"}]}",
                Storage.getDumpSharedPrefs(activity));
    }
}
