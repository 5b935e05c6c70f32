package com.pelrezo.portal;

// Switches the portal to the endpoint that the config names, and loads it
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
