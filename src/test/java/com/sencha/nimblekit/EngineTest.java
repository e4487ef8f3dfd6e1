/*
 * Robolectric tests that call plugins through the same prompt bridge the page uses. Each test
 * reads the WebView's last loaded URL to see which callback the page got. Together they cover
 * command dispatch, the VIEW intent path into OpenURL and the page's scheme object, Notification
 * dialogs and vibration, opening URLs and installed packages, and orientation callbacks with
 * sensor cleanup.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

public class EngineTest extends PageTestBase {

    @Test
    public void startLoadsThePageWithJavaScript() {
        // PageTestBase's setup runs onCreate, so the asset page is the only URL loaded so far.
        assertEquals(PAGE, lastUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(activity, SNEngine.instance().getRootActivity());
    }

    @Test
    public void unknownCommandAnswersNothing() {
        // Missing has no plugin class and missing is no method of Notification; both throw inside
        // onJsPrompt, so the answer is null and no callback URL replaces the page.
        assertNull(call("Missing.open", "{}"));
        assertNull(call("Notification.missing", "{}"));
        assertEquals(PAGE, lastUrl());
    }

    @Test
    public void aViewIntentThatStartsTheAppSetsTheScheme() {
        // A fresh activity whose launch intent is ACTION_VIEW with a URI; onCreate's openUri
        // passes the URI to OpenURL, and the assertion below finds it in the scheme object loaded
        // into index.html.
        Robolectric.buildActivity(SNActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("webapp://start"))).setup();
        String scheme = shadowOf(SNViewManager.instance().getViewForPage("index.html")).getLastLoadedUrl();
        assertTrue(scheme, scheme.contains("\"url\":\"webapp:\\/\\/start\""));
    }

    @Test
    public void notificationShowSendsTheClickedButtonInLowerCase() {
        // With three buttons, Later ends up as the neutral button; clicking the negative one,
        // Cancel, sends callback 4 with the label in lower case.
        call("Notification.show", "{\"title\":\"T\",\"message\":\"M\",\"buttons\":\"OK,Cancel,Later\",\"callback\":4}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted on the main looper before the URL is checked.
        idle();
        assertEquals(invoke(4, "[\"cancel\"]"), lastUrl());

        // With no buttons given, the dialog's positive button reads OK.
        call("Notification.show", "{\"title\":\"T\",\"message\":\"M\"}");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void notificationVibrateVibrates300ms() {
        call("Notification.vibrate", "{}");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void openUrlStartsAViewActivity() {
        call("OpenURL.open", "{\"url\":\"http://example.com/a\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/a", started.getDataString());
    }

    @Test
    public void openUrlLaunchesAnInstalledPackage() {
        ComponentName component = new ComponentName("com.example.app", "com.example.app.Main");
        // Registers a launcher activity for the package so the package manager can resolve a
        // launch intent for it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);

        // The launch_apk: prefix names a package to start, instead of a URL to view.
        call("OpenURL.open", "{\"url\":\"launch_apk:com.example.app\"}");
        assertEquals(component, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void incomingUrlReachesTheWatchingPageAndEveryScheme() {
        WebView other = new WebView(activity);
        // A second registered page, so the test can check that the scheme update reaches every
        // view and not just index.html.
        SNViewManager.instance().setViewForPage("other.html", other);
        call("OpenURL.watch", "{\"callback\":7}");
        // A VIEW intent arriving while the app runs; watcher callback 7 gets the url with an empty
        // sourceApplication.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("webapp://open?x=1")));
        String url = "{\"url\":\"webapp:\\/\\/open?x=1\",\"sourceApplication\":\"\"}";
        assertEquals(invoke(7, url), lastUrl());
        String scheme = shadowOf(other).getLastLoadedUrl();
        assertTrue(scheme, scheme.startsWith("javascript:Ext.device.Device.scheme = {") && scheme.contains("\"url\":\"webapp:\\/\\/open?x=1\""));
    }

    @Test
    public void orientationWatchSendsAlphaBetaGamma() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(manager).addSensor(sensor);
        call("Orientation.watch", "{\"callback\":9}");
        // Three identical readings with timestamps 100 ms apart, given in nanoseconds; only the
        // last callback URL is checked.
        for (int i = 1; i <= 3; i++) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 90f, -10f, 5f })
                    .setTimestamp(i * 100_000_000L).build());
        }
        String url = lastUrl();
        // The readings are 90, -10 and 5; alpha's value is left unchecked, while beta stays -10
        // and gamma arrives as -5.
        assertTrue(url, url.startsWith("javascript:Ext.device.Communicator.invoke('9', [{\"alpha\":"));
        // The legacy orientation API reports roll with the opposite sign.
        assertTrue(url, url.endsWith("\"beta\":-10,\"gamma\":-5}]);"));

        // Runs the lifecycle through onDestroy, which stops Orientation, so the sensor manager
        // must be left with no listeners.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(manager).getListeners().isEmpty());
    }
}
