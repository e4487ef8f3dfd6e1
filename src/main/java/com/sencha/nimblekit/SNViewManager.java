/*
 * A registry of page WebViews keyed by file name, shared by the activity, the engine and the
 * plugins. updateApplicationScheme pushes OpenURL's current scheme map into every registered page.
 */
package com.sencha.nimblekit;

import android.webkit.WebView;

import com.sencha.nimblekit.plugins.OpenURL;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds the WebView of each page, by its file name such as "index.html".
 */
public class SNViewManager {

    private static SNViewManager _instance = null;

    /**
     * Calling setViewForPage again with the same name replaces the earlier view.
     */
    private final HashMap<String, WebView> _views = new HashMap<String, WebView>();

    public static SNViewManager instance() {
        if (_instance == null)
            _instance = new SNViewManager();
        return _instance;
    }

    public void setViewForPage(String page, WebView view) {
        _views.put(page, view);
    }

    public WebView getViewForPage(String page) {
        return _views.get(page);
    }

    /**
     * Hands OpenURL's scheme map to every page as its Ext.device.Device.scheme object.
     */
    public void updateApplicationScheme() {
        // Serialized once and loaded into every page; JSONObject escapes slashes, so a URL shows
        // up as "webapp:\/\/open?x=1".
        String scheme = new JSONObject(OpenURL.sharedInstance().scheme).toString();
        for (WebView view : _views.values()) {
            view.loadUrl("javascript:Ext.device.Device.scheme = " + scheme + ";");
        }
    }
}
