/*
 * Drives the PushNotification plugin from the page side and plays the push service's part by hand.
 * register asks the plugin to register with callback ids 1 for success, 2 for failure and 3 for
 * received messages. push sends each intent as a broadcast, then takes the started
 * GCMIntentService off the application's queue and runs it. lastUrl shows which page callback
 * fired and with what arguments.
 */
package com.sencha.nimblekit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sencha.nimblekit.PageTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.PushServer;

public class PushNotificationTest extends PageTestBase {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Only the tests that need an id accepted on the server create it; stopServer closes it after
     * each test so port 8765 is free again.
     */
    private PushServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    private String register() {
        return call("PushNotification.Register", "{\"success\":1,\"failure\":2,\"received\":3,\"type\":0}");
    }

    /** The push service's broadcast, through GCMReceiver to the service that it starts. */
    private void push(Intent intent) {
        activity.sendBroadcast(intent.addCategory(activity.getPackageName()));
        // Runs the queued looper work so the receiver has handled the broadcast before its started
        // service is looked for.
        idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The queue must hold nothing older than this service, so each test pops the REGISTER
        // request with nextRequest before its first push, or this assert fails.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    private String nextRequest() {
        return shadowOf(activity.getApplication()).getNextStartedService().getAction();
    }

    @Test
    public void registerThenRegistrationBroadcastRegistersOnServer() throws Exception {
        server = new PushServer(8765);
        // The call returns nothing and no callback fires yet: the page stays on PAGE until the
        // push service's answer comes in.
        assertNull(register());
        assertEquals("com.google.android.c2dm.intent.REGISTER", nextRequest());
        assertEquals(PAGE, lastUrl());

        // A registration_id makes GCMBaseIntentService store the id and call onRegistered; with
        // the server up, the id lands there and success callback 1 fires.
        push(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
        assertEquals(invoke(1, "[\"From GCM: device successfully registered!\"]"), lastUrl());
        assertTrue(server.ids.contains("reg-1"));

        register();
        assertEquals(invoke(1, "[\"Device is already registered on server.\"]"), lastUrl());

        // An unregistered extra clears the stored id, and the plugin takes the old id off the
        // server.
        push(new Intent(REGISTRATION).putExtra("unregistered", activity.getPackageName()));
        assertEquals(invoke(1, "[\"From GCM: device successfully unregistered!\"]"), lastUrl());
        assertTrue(server.ids.isEmpty());
    }

    @Test
    public void serverRefusalFailsAndUndoesTheRegistration() {
        register();
        nextRequest();
        // No PushServer listens in this test, so putting the id on the server fails and failure
        // callback 2 fires.
        push(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
        assertEquals(invoke(2, "[\"From GCM: device registration failed!\"]"), lastUrl());

        // Runs AsyncTask work on the calling thread, so the plugin's background step is done
        // before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        register();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", nextRequest());
    }

    @Test
    public void registerWithoutATypeSendsTheFailure() {
        call("PushNotification.Register", "{\"success\":1,\"failure\":2,\"received\":3}");
        // Without type the plugin's JSON read fails and that error's message goes to failure
        // callback 2 as it stands.
        assertEquals(invoke(2, "[\"No value for type\"]"), lastUrl());
    }

    @Test
    public void messagesAndErrorsReachThePage() {
        register();
        nextRequest();
        push(new Intent(RECEIVE).putExtra("message", "hello"));
        assertEquals(invoke(3, "[\"hello\"]"), lastUrl());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("hello", shadowOf(notification).getContentText());
        assertEquals("push", notification.getChannelId());
        // Tapping the notification opens an intent aimed at this app's own package.
        assertEquals(activity.getPackageName(), shadowOf(notification.contentIntent).getSavedIntent().getPackage());

        // total_deleted arrives as the string "4" and GCMBaseIntentService parses it to an int.
        push(new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "4"));
        assertEquals(invoke(3, "[\"From GCM: server deleted 4 pending messages!\"]"), lastUrl());

        push(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        assertEquals(invoke(2, "[\"From GCM: error (ACCOUNT_MISSING).\"]"), lastUrl());
        // SERVICE_NOT_AVAILABLE goes to onRecoverableError instead of onError, yet still reaches
        // failure callback 2, with different text.
        push(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(invoke(2, "[\"From GCM: recoverable error (SERVICE_NOT_AVAILABLE).\"]"), lastUrl());
    }
}
