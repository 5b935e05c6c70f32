/*
 * Receives broadcasts and, depending on kind, either installs the APK whose download id the
 * MainActivity owner is waiting for, or forwards the broadcast to a BroadcastListener owner.
 */
package com.pelrezo.portal;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class DownloadCompleteReceiver extends BroadcastReceiver {

    /**
     * onReceive casts this to MainActivity or BroadcastListener according to kind, so it must
     * match the kind given to the constructor.
     */
    public final Object owner;
    // int kind = 0 : MainActivity, installs the finished APK download
    // other kinds : BroadcastListener
    public final int kind;

    public DownloadCompleteReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
                // -1 is the default when the extra is missing, and the check below rejects it.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                MainActivity activity = (MainActivity) owner;
                // Only the download recorded in activity.downloadId goes on, so completions of
                // other downloads are ignored.
                if (id <= 0 || id != activity.downloadId) return;
                // The id is cleared before installing, so a repeated broadcast for the same id is
                // ignored.
                activity.downloadId = -1;
                DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                // A null manager and a download with no file both give a null URI and the long
                // toast below.
                Uri fileUri = manager == null ? null : manager.getUriForDownloadedFile(id);
                if (fileUri == null) {
                    Toast.makeText(activity, "APK download \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09b9\u09df\u09a8\u09bf\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964", Toast.LENGTH_LONG).show();
                    return;
                }
                activity.installApk(fileUri);
                return;
            default:
                ((BroadcastListener) owner).onBroadcast();
                return;
        }
    }
}
