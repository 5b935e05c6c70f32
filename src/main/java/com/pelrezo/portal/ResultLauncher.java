package com.pelrezo.portal;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent for its result, or asks for a permission. MainActivity hands the answer to
 * callback: a c.a_2 for the intent, a Boolean for the permission.
 */
public final class ResultLauncher {
    public final Activity activity;
    public final int requestCode;
    public final c.b_2 callback;

    public ResultLauncher(Activity activity, int requestCode, c.b_2 callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public final void launch(Object input) {
        if (input instanceof Intent) activity.startActivityForResult((Intent) input, requestCode);
        else activity.requestPermissions(new String[]{(String) input}, requestCode);
    }
}
