/*
 * Controls page display around WebView loading: each load starts hidden, a finished portal page is
 * shown unless its main frame failed, and a main-frame error shows the error panel and starts a
 * background config fetch for a new endpoint. Navigation stays in the WebView only for HTTPS
 * portal URLs; messaging, phone and mail links and all other URLs go to other apps through
 * ACTION_VIEW. pageLoadFailed is shared by the start, error and finish callbacks to decide
 * visibility.
 */
package com.pelrezo.portal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;

public final class PortalWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public PortalWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Resetting the flag at each start keeps an earlier failure from hiding the new page.
        this.activity.pageLoadFailed = false;
        // The view stays invisible until onPageFinished confirms a good portal page, so failed
        // pages are not shown.
        view.setVisibility(View.INVISIBLE);
        this.activity.errorPanel.setVisibility(View.GONE);
    }

    @Override public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        SwipeRefreshLayout layout = activity.swipeRefreshLayout;
        if (layout != null) {
            layout.setRefreshing(false);
        }
        // A non-portal URL or a failed main frame keeps the view hidden.
        if (!activity.pageLoadFailed && url != null && activity.isPortalUri(Uri.parse(url))) {
            activity.errorPanel.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }
        try {
            // Flushing writes session cookies to storage after each page; errors are ignored.
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
        // Turns off autofill on every input field of the page
        view.evaluateJavascript("document.querySelectorAll('input').forEach(function(i){ i.setAttribute('autocomplete', 'off'); i.setAttribute('data-lpignore', 'true'); });", null);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final Uri url = request.getUrl();
        final String scheme = lower(url.getScheme());
        final String host = lower(url.getHost());
        // These messaging, phone and mail links always leave the WebView, even when they use
        // HTTPS.
        if (scheme.equals("tg")
        || host.contains("t.me")
        || host.contains("telegram.me")
        || scheme.equals("whatsapp")
        || host.contains("wa.me")
        || host.contains("whatsapp.com")
        || scheme.equals("tel")
        || scheme.equals("mailto")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (Exception e) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (Exception ex) {
                    Toast.makeText(activity, "\u09b2\u09bf\u0982\u0995\u099f\u09bf \u0996\u09cb\u09b2\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        // Only portal pages stay inside the WebView
        if (scheme.equals("https") && activity.isPortalUri(url)) return false;
        // Non-web schemes with no handling app get a toast; HTTP and non-portal HTTPS URLs are
        // also opened externally, with any failure caught.
        if (!scheme.equals("http") && !scheme.equals("https")) try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Link \u0996\u09cb\u09b2\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
        }
        else try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (Exception ignored) {
            Toast.makeText(activity, "\u09b2\u09bf\u0982\u0995\u099f\u09bf \u0996\u09cb\u09b2\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        SwipeRefreshLayout layout = activity.swipeRefreshLayout;
        if (layout != null) {
            layout.setRefreshing(false);
        }
        // Subresource errors are ignored; only a failed main document switches to the error panel.
        if (request.isForMainFrame()) {
            activity.pageLoadFailed = true;
            view.stopLoading();
            view.setVisibility(View.INVISIBLE);
            activity.progressBar.setVisibility(View.GONE);
            activity.errorPanel.setVisibility(View.VISIBLE);
            // Passing false keeps the fetcher from reloading the current URL when no new endpoint
            // is found, so the error panel stays up.
            activity.executor.execute(new ConfigFetcher(activity, false));
        }
    }

    /**
     * Null becomes "" so the equals and contains checks never throw; Locale.ROOT keeps case
     * folding independent of the device language.
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
