package com.pelrezo.portal;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;

/**
 * Starts an intent for its result, or asks for a permission. MainActivity hands the answer to
 * callback: an ActivityResult for the intent, a Boolean for the permission.
 */
public final class ResultLauncher {
    public final Activity activity;
    public final int requestCode;
    public final ActivityResultCallback<Object> callback;

    public ResultLauncher(Activity activity, int requestCode, ActivityResultCallback<Object> callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public final void launch(Object input) {
        if (input instanceof Intent) activity.startActivityForResult((Intent) input, requestCode);
        else activity.requestPermissions(new String[]{(String) input}, requestCode);
    }
}
