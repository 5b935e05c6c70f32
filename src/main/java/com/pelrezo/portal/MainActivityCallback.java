/*
 * Serves MainActivity both as an activity result callback and as a keyboard commit-content
 * listener. As a result callback, kind 0 settles the WebView microphone PermissionRequest held in
 * pendingPermissionRequest once the runtime permission answer arrives, and other kinds deliver
 * chosen files to the pending file chooser callback. As a commit listener, it wraps
 * keyboard-inserted content in a ContentInfoCompat and passes it to the owner view. The owner must
 * be a MainActivity for results and a View for commits.
 */
package com.pelrezo.portal;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public final class MainActivityCallback implements ActivityResultCallback<Object>, InputConnectionCompat.OnCommitContentListener {
    // int kind = 0 : microphone permission result
    // other kinds : file chooser result
    public final int kind;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it, letting one field
     * hold either kind of owner.
     */
    public final KeyEvent.Callback owner;

    public MainActivityCallback(KeyEvent.Callback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 0: {
                Boolean granted = (Boolean) result;
                MainActivity activity = (MainActivity) owner;
                PermissionRequest req = activity.pendingPermissionRequest;
                // The pending request is cleared before any check, so it is settled at most once.
                activity.pendingPermissionRequest = null;
                if (req == null) return;
                // Granting needs the user's yes, a portal origin and an audio capture resource;
                // failing any of these denies the request and shows a long toast.
                if (granted && activity.isPortalUri(req.getOrigin()) && MainActivity.requestsAudioCapture(req)) {
                    req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    req.deny();
                    Toast.makeText(activity, "\u09ad\u09df\u09c7\u09b8 \u09b0\u09c7\u0995\u09b0\u09cd\u09a1 \u0995\u09b0\u09a4\u09c7 App Info \u2192 Permissions \u09a5\u09c7\u0995\u09c7 Microphone Allow \u0995\u09b0\u09c1\u09a8\u0964", Toast.LENGTH_LONG).show();
                }
                return;
            }
            default: {
                ActivityResult ar = (ActivityResult) result;
                MainActivity activity = (MainActivity) owner;
                // With no pending file chooser callback there is nothing to answer, so the result
                // is dropped.
                if (activity.fileChooserCallback == null) return;
                Uri[] results = null;
                if (ar.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = ar.getData();
                    // Multi-select results come as ClipData; for example, three picked files give
                    // an array of three URIs.
                    if (intent != null && intent.getClipData() != null) {
                        int count = intent.getClipData().getItemCount();
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) results[i] = intent.getClipData().getItemAt(i).getUri();
                    } else if (intent == null || intent.getData() == null) {
                        // With no data URI, activity.fileUri is used when set; otherwise results
                        // stays null.
                        if (activity.fileUri != null) results = new Uri[]{activity.fileUri};
                    } else {
                        results = new Uri[]{intent.getData()};
                    }
                }
                // A cancelled or failed pick passes null, which tells the WebView no file was
                // chosen; the callback and fileUri are then cleared so the next chooser starts
                // fresh.
                activity.fileChooserCallback.onReceiveValue(results);
                activity.fileChooserCallback = null;
                activity.fileUri = null;
                return;
            }
        }
    }

    // Passes content committed by the keyboard on to the view as received content
    @Override
    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle bundle) {
        // From API 25 on, a read grant flag means the URI permission must be requested before the
        // content is used, and a failed request rejects the commit.
        if (Build.VERSION.SDK_INT >= 25 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfo.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable contentInfo = (Parcelable) inputContentInfo.unwrap();
            // The caller's bundle is copied, not changed, before the content info is added under
            // the extra key.
            Bundle bundle2 = bundle == null ? new Bundle() : new Bundle(bundle);
            bundle2.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo);
            bundle = bundle2;
        }

        ClipData clipData = new ClipData(inputContentInfo.getDescription(), new ClipData.Item(inputContentInfo.getContentUri()));

        ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD);
        builder.setLinkUri(inputContentInfo.getLinkUri());
        builder.setExtras(bundle);
        // performReceiveContent returns the part the view did not consume, so true means all of
        // the content was taken.
        return ViewCompat.performReceiveContent((View) this.owner, builder.build()) == null;
    }
}
