/*
 * Checks under Robolectric what the activity sets up on start and how its web view client and
 * chrome client treat page loads, progress and links. start and request are shared with the other
 * portal test classes through static imports.
 */
package com.pelrezo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PORTAL = MainActivity.DEFAULT_PORTAL_URL;

    public static MainActivity start() {
        // setup drives the activity through creation to visible, so onCreate has loaded the first
        // URL.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebResourceRequest request(String url) {
        // A fake main-frame GET with a gesture and no redirect, which the clients treat as a user
        // navigation.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startLoadsCachedEndpointElseDefault() {
        MainActivity activity = start();
        assertEquals(PORTAL, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());

        // commit writes synchronously, so the next start reads the cached endpoint.
        activity.getSharedPreferences("smart_portal_prefs", 0).edit().putString("cached_portal_endpoint", "https://cached.example/app").commit();
        assertEquals("https://cached.example/app", shadowOf(start().webView).getLastLoadedUrl());
    }

    @Test
    public void pageLoadShowsOnlyPortalPagesAndDrivesTheBar() {
        MainActivity activity = start();
        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A started load hides the web view and the error panel; finishing a page on the portal
        // host shows it again, stops the refresh spinner and runs a script mentioning
        // autocomplete.
        client.onPageStarted(webView, PORTAL, null);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        activity.swipeRefreshLayout.setRefreshing(true);
        client.onPageFinished(webView, PORTAL + "home");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("autocomplete"));

        // A page on another host stays hidden after it finishes.
        client.onPageStarted(webView, "https://elsewhere.example/", null);
        client.onPageFinished(webView, "https://elsewhere.example/");
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Progress 40 shows the bar at 40; 100 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void portalPagesStayAndOtherLinksGoToOtherApps() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(PORTAL + "page")));
        // Phone links, external hosts and other apps' links are each handed to an ACTION_VIEW
        // intent and reported as overridden, with no toast.
        for (String link : new String[]{"tel:123", "https://t.me/portal", "https://outside.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(link)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link, started.getDataString());
        }
        assertNull(ShadowToast.getLatestToast());
        // With activity checking on, a mailto link that no activity resolves makes startActivity
        // fail, which the client answers with a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:help@portal.example")));
        assertNotNull(ShadowToast.getLatestToast());
    }
}
