/*
 * A singleton made on first use that sends page commands, by reflection, to plugin singletons in
 * SNW3CAction's package. It delivers callbacks by loading a javascript: URL into a page's WebView.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.webkit.WebView;

import com.sencha.nimblekit.plugins.SNW3CAction;

/**
 * Joins the pages to the plugins: runs a page's command and sends callbacks back to a page.
 */
public class SNEngine {

    private static SNEngine _instance = null;

    private Activity _rootActivity = null;

    public static SNEngine instance() {
        if (_instance == null)
            _instance = new SNEngine();
        return _instance;
    }

    public Activity getRootActivity() {
        return _rootActivity;
    }

    public void setRootActivity(Activity activity) {
        _rootActivity = activity;
    }

    /**
     * Calls method of the plugin class named plugin (e.g. "SQLite", "openDatabase") with the JSON
     * arguments string, and returns the plugin's result from that call.
     */
    public String execute(String plugin, String method, String args) throws Exception {
        // A plugin name with no class in the plugins package makes forName throw, and an unknown
        // method makes getMethod throw; both reach onJsPrompt's catch, so the page gets null.
        Class<?> pluginClass = Class.forName(SNW3CAction.class.getPackage().getName() + "." + plugin);
        // sharedInstance is invoked statically with a null receiver, so each plugin needs a static
        // no-arg sharedInstance whose result casts to SNW3CAction.
        SNW3CAction action = (SNW3CAction) pluginClass.getMethod("sharedInstance").invoke(null);
        // Cleared first, so a method that sets no result answers null instead of the previous
        // call's result.
        action.result = null;
        pluginClass.getMethod(method, String.class).invoke(action, args);
        return action.result;
    }

    public void invokeCallback(int callback, String json) {
        invokeCallback(callback, json, null);
    }

    public void invokeCallback(int callback, String json, String page) {
        WebView view = SNViewManager.instance().getViewForPage(page != null ? page : "index.html");
        // json is spliced in as a JavaScript expression, so it must be valid literal syntax;
        // callback 4 with ["cancel"] loads javascript:Ext.device.Communicator.invoke('4',
        // ["cancel"]);.
        view.loadUrl("javascript:Ext.device.Communicator.invoke('" + callback + "', " + json + ");");
    }
}
