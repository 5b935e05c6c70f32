package androidx.activity;

import com.pelrezo.portal.MainActivity;

public final class k_2 implements Runnable {
    // int kind = 4 : loads the portal again after a retry
    public final int kind;
    public final MainActivity activity;

    public k_2(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.webView.loadUrl(activity.getPortalUrl());
    }
}
