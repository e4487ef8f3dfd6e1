/*
 * Sends the device's registration id to the app server as a form POST and records the outcome with
 * GCMRegistrar. register sets the registered-on-server flag only on an HTTP 200 answer. unregister
 * clears the flag whatever the server answers or when the request fails.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the app server of the device's registration id.
 */
public final class ServerUtilities {

    private static final String TAG = ServerUtilities.class.getSimpleName();

    private ServerUtilities() {
    }

    /**
     * Returns true, and marks the device registered on the server, when the server accepts the id.
     */
    public static boolean register(Context context, String regId) {
        boolean accepted = post(CommonUtilities.SERVER_URL + "/register", regId);
        if (accepted)
            GCMRegistrar.setRegisteredOnServer(context, true);
        return accepted;
    }

    public static void unregister(Context context, String regId) {
        post(CommonUtilities.SERVER_URL + "/unregister", regId);
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    private static boolean post(String endpoint, String regId) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
            // setDoOutput(true) lets the body be written. The id is URL-encoded, so characters
            // such as & or = in it cannot split the regId form field.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8"));
            }
            // getResponseCode sends the request and waits for the status. Any status other than
            // 200, including other 2xx codes, counts as refused.
            int status = conn.getResponseCode();
            conn.disconnect();
            return status == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, endpoint + ": " + e);
            return false;
        }
    }
}
