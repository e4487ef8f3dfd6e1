/*
 * Stand-in for Google's GCM client library, which no registry serves. register and unregister
 * send their requests toward the push service; nothing answers them on these machines.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GCMRegistrar {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String INTENT_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    private static final String SERVICE_PACKAGE = "com.google.android.gsf";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // Only the API level is checked; Google's library also throws when the Google services
        // framework package is absent.
        if (Build.VERSION.SDK_INT < 8)
            throw new UnsupportedOperationException("Device must be at least API Level 8");
    }

    /** The app must declare its own C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static void register(Context context, String... senderIds) {
        context.startService(request(context, INTENT_REGISTER).putExtra("sender", String.join(",", senderIds)));
    }

    public static void unregister(Context context) {
        context.startService(request(context, INTENT_UNREGISTER));
    }

    /** A request to the push service, naming this app by a PendingIntent of its own. */
    private static Intent request(Context context, String action) {
        return new Intent(action).setPackage(SERVICE_PACKAGE)
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
    }

    /** "" until the push service has given an id. */
    public static String getRegistrationId(Context context) {
        // Google's library also answers "" when the app's version code has changed since the id
        // was stored; here the id is kept.
        return prefs(context).getString(KEY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY_REG_ID, registrationId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
