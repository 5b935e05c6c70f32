/*
 * Hosts the portal in a WebView and answers the system on its behalf. onCreate wires the views,
 * the web view, chrome and download clients, a single-thread executor, two ResultLaunchers and a
 * download-complete receiver, then loads the endpoint that getPortalUrl gives. Helpers such as
 * EndpointLoadRunnable get the activity itself and work through its public fields, so those fields
 * are shared state and onCreate must run before any helper is used. System answers come back
 * through onActivityResult and onRequestPermissionsResult, which pick the launcher by request code
 * and pass the answer to its callback.
 */
package com.pelrezo.portal;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    // The portal until the config names another endpoint
    public static final String DEFAULT_PORTAL_URL = "https://portal.example/";

    /**
     * Set in onCreate from the layout and null before it; helpers and tests reach the views only
     * through these fields.
     */
    public WebView webView;
    public ProgressBar progressBar;
    public View errorPanel;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One thread, so background tasks run one at a time in submission order; the tests wait for a
     * queued task by submitting an empty one behind it.
     */
    public ExecutorService executor;
    // True once a main-frame load failed, so the page is not shown when it finishes
    public boolean pageLoadFailed;
    // The APK download to install when it completes
    public long downloadId = -1;
    /**
     * Holds a WebView permission request while the runtime permission is asked for; the tests
     * expect it cleared when the page cancels.
     */
    public PermissionRequest pendingPermissionRequest;
    public ValueCallback<Uri[]> fileChooserCallback;
    // Where the camera writes its picture
    public Uri fileUri;
    // Starts the file chooser; MainActivityCallback kind 1 takes its result
    public ResultLauncher fileChooserLauncher;
    // Asks for a permission; MainActivityCallback kind 0 takes the answer
    public ResultLauncher permissionLauncher;
    private DownloadCompleteReceiver downloadCompleteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        errorPanel = findViewById(R.id.errorPanel);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        findViewById(R.id.retryButton).setOnClickListener(new RetryClickListener(this));
        // Pull to refresh reloads the current page, not the configured endpoint.
        swipeRefreshLayout.setOnRefreshListener(webView::reload);
        executor = Executors.newSingleThreadExecutor();
        // Request codes 1 and 2 let the two result methods below tell answers apart; the second
        // MainActivityCallback argument is its kind, not a request code.
        fileChooserLauncher = new ResultLauncher(this, 1, new MainActivityCallback(this, 1));
        permissionLauncher = new ResultLauncher(this, 2, new MainActivityCallback(this, 0));

        // The download service sends the completion from outside the app
        downloadCompleteReceiver = new DownloadCompleteReceiver(0, this);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Context.RECEIVER_EXPORTED exists only from API 33, so older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(downloadCompleteReceiver, filter);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new PortalWebViewClient(this));
        webView.setWebChromeClient(new PortalChromeClient(this));
        webView.setDownloadListener(new PortalDownloadListener(this));
        errorPanel.setVisibility(View.GONE);
        // A cached endpoint wins over the default, so a switched endpoint survives restarts.
        webView.loadUrl(getPortalUrl());
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same receiver instance before super; shutdownNow drops queued tasks and
        // interrupts a running one.
        unregisterReceiver(downloadCompleteReceiver);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the file chooser code is routed; results with other codes stop after super.
        if (requestCode == fileChooserLauncher.requestCode) {
            fileChooserLauncher.callback.onActivityResult(new ActivityResult(resultCode, data));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionLauncher.requestCode) {
            // An empty grantResults counts as denied, so the callback gets false instead of an
            // index error: {PERMISSION_GRANTED} gives true, {} gives false.
            permissionLauncher.callback.onActivityResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    // The endpoint that the config named last, else the default
    public String getPortalUrl() {
        // The tests read and write the same file and key, so renaming either breaks them.
        return getSharedPreferences("smart_portal_prefs", MODE_PRIVATE).getString("cached_portal_endpoint", DEFAULT_PORTAL_URL);
    }

    public boolean isPortalUri(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(Uri.parse(getPortalUrl()).getHost());
    }

    public void installApk(Uri apkUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK starts it as its own
        // task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "ইনস্টলার খোলা যায়নি", Toast.LENGTH_LONG).show();
        }
    }

    // The https URL that value names, or null when it names none; a bare host gets https://
    public static String normalizeHttpsUrl(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        String url = value.trim();
        if (!url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*")) url = "https://" + url;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) || uri.getHost() == null || uri.getHost().isEmpty()) {
            return null;
        }
        return uri.buildUpon().scheme("https").build().toString();
    }

    /**
     * True when any requested resource is audio capture, even alongside others.
     */
    public static boolean requestsAudioCapture(PermissionRequest request) {
        return Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    }
}
