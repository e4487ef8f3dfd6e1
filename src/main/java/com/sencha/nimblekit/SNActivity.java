/*
 * Starts the app: it makes a WebView with JavaScript on, registers it as "index.html" with
 * SNViewManager and itself as SNEngine's root activity, then loads the page from the app's assets.
 * The page reaches native code through prompt(). onJsPrompt splits the message at its first dot
 * into plugin and method, adds the calling URL to the JSON arguments, runs them through
 * SNEngine.execute and confirms the prompt with the plugin's result. A VIEW intent with a URI,
 * whether at launch or later, goes to OpenURL.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sencha.nimblekit.plugins.OpenURL;
import com.sencha.nimblekit.plugins.Orientation;

import org.json.JSONObject;

/**
 * The launcher activity: shows "index.html" in a WebView and runs the page's plugin calls.
 */
public class SNActivity extends Activity {

    private static final String TAG = SNActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the root activity is in place before the page loads and before openUri
        // below runs.
        SNEngine.instance().setRootActivity(this);

        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebChromeClient(new WebChromeClient() {
            // The page calls prompt("<Plugin>.<method>", jsonArguments); this runs on the UI thread.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                String answer = null;
                try {
                    // With no dot, dot is -1 and substring(0, -1) throws, so the catch logs it and
                    // the prompt answers null. The split is at the first dot, so "A.b.c" calls
                    // method "b.c" of plugin "A".
                    int dot = message.indexOf('.');
                    answer = SNEngine.instance().execute(message.substring(0, dot), message.substring(dot + 1), withSource(defaultValue, url));
                } catch (Exception e) {
                    Log.e(TAG, message, e);
                }
                // Confirmed on every path, so the page's prompt call always gets an answer: null
                // when execution failed or the plugin set no result.
                result.confirm(answer);
                return true;
            }
        });
        // Registered before loading, so callbacks sent to "index.html" find this view.
        SNViewManager.instance().setViewForPage("index.html", view);
        setContentView(view);
        view.loadUrl("file:///android_asset/index.html");
        // A launch through a VIEW intent with a URI is handled the same way as one that arrives
        // later through onNewIntent.
        openUri(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Stops the orientation plugin's watch; EngineTest checks that no sensor listeners remain
        // after destroy.
        Orientation.sharedInstance().stop();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openUri(intent);
    }

    /**
     * The plugins read the calling page from "__source"; the page's URL fills it when absent.
     */
    private static String withSource(String args, String url) {
        try {
            // Arguments that are not a JSON object, such as a JSON array, make the parse throw and
            // are passed on unchanged.
            JSONObject json = new JSONObject(args);
            // A __source that the page sent itself takes priority over the URL.
            if (!json.has("__source"))
                json.put("__source", url);
            return json.toString();
        } catch (Exception e) {
            return args;
        }
    }

    private void openUri(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            OpenURL.sharedInstance().openUri(intent.getData());
    }
}
