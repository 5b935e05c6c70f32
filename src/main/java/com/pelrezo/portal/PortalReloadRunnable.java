package com.pelrezo.portal;

// Loads the portal again after a retry
public final class PortalReloadRunnable implements Runnable {
    public final MainActivity activity;

    public PortalReloadRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.webView.loadUrl(activity.getPortalUrl());
    }
}
