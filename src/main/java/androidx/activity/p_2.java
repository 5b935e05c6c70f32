package androidx.activity;

import com.pelrezo.portal.MainActivity;

public final class p_2 implements Runnable {
    public final MainActivity activity;
    // int kind = 1 : switches the portal to url and loads it
    public final int kind;
    public final String url;

    public p_2(MainActivity activity, int kind, String url) {
        this.activity = activity;
        this.kind = kind;
        this.url = url;
    }

    @Override
    public final void run() {
        activity.webView.loadUrl(url);
    }
}
