/*
 * Shared Robolectric setup. Before each test it clears every plugin's static _instance by
 * reflection, starts a fresh SNActivity through its full lifecycle, and takes the index.html
 * WebView from SNViewManager. call() feeds a command straight into that view's WebChromeClient,
 * runs the main looper and returns the prompt's confirmed string. lastUrl() and invoke() let tests
 * compare the callback URL the engine loaded.
 */
package com.sencha.nimblekit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches the app's activity and calls plugins as its page does, through the prompt bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTestBase {

    protected static final String PAGE = "file:///android_asset/index.html";

    protected ActivityController<SNActivity> controller;
    protected SNActivity activity;
    protected WebView view;

    @Before
    public void launch() throws Exception {
        // The plugins are singletons; each test starts them anew with its own activity.
        for (String plugin : new String[] { "Contacts", "Notification", "OpenURL", "Orientation", "Purchase", "PushNotification", "SQLite" }) {
            // Each listed plugin must declare a static _instance field, or getDeclaredField throws
            // and every test fails in setup.
            Field instance = Class.forName("com.sencha.nimblekit.plugins." + plugin).getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // SNEngine and SNViewManager are not reset; this setup registers the new activity and view
        // in place of the previous test's.
        controller = Robolectric.buildActivity(SNActivity.class).setup();
        activity = controller.get();
        view = SNViewManager.instance().getViewForPage("index.html");
    }

    /** The page's prompt("<Plugin>.<method>", args); returns the prompt's answer. */
    protected String call(String command, String args) {
        // The result receiver ignores what it is given; the confirmed text is read back below
        // through getStringResult.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, PAGE, command, args, result);
        // Running queued main-looper work first lets callbacks that the plugin posted reach the
        // WebView before the test looks.
        idle();
        return result.getStringResult();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String lastUrl() {
        return shadowOf(view).getLastLoadedUrl();
    }

    protected static String invoke(int callback, String json) {
        // Must match SNEngine.invokeCallback's format exactly, since the tests compare whole URLs.
        return "javascript:Ext.device.Communicator.invoke('" + callback + "', " + json + ");";
    }
}
