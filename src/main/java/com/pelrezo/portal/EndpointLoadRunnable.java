package com.pelrezo.portal;

// Loads an endpoint of the portal: the one that the config names, or the current one again after a retry
public final class EndpointLoadRunnable implements Runnable {
    public final MainActivity activity;
    public final String url;

    public EndpointLoadRunnable(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        activity.webView.loadUrl(url);
    }
}
