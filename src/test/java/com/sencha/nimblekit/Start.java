/*
 * A runner rather than a check: it registers the test contacts provider, starts SNActivity under
 * Robolectric, and prints the URL that the index.html WebView loaded followed by the contents of
 * that asset file.
 */
package com.sencha.nimblekit;

import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract;
import android.webkit.WebView;

import contacts.ContactsProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints the page that its WebView loaded:
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Installed before the activity starts, so any contacts query the page makes finds this
        // provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        SNActivity activity = Robolectric.buildActivity(SNActivity.class).setup().get();
        WebView view = SNViewManager.instance().getViewForPage("index.html");
        String url = shadowOf(view).getLastLoadedUrl();
        System.out.println("The WebView of index.html loaded " + url);
        try (InputStream page = activity.getAssets().open(url.substring(url.lastIndexOf('/') + 1))) {
            System.out.println(new String(page.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
