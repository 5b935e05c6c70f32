/*
 * Handles the retry button by hiding the error panel and WebView, then running a ConfigFetcher
 * that reloads the current portal URL in any case.
 */
package com.pelrezo.portal;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.errorPanel.setVisibility(View.GONE);
        activity.webView.setVisibility(View.INVISIBLE);
        // Runs on the activity's executor because the fetch does network I/O, which must stay off
        // the UI thread.
        activity.executor.execute(new ConfigFetcher(activity, true));
    }
}
