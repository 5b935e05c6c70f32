/*
 * Handles a WebView PermissionRequest for PortalChromeClient, either dropping it from the
 * activity's pending slot or deciding microphone access. A portal-origin audio request is granted
 * at once when RECORD_AUDIO is already held; otherwise it becomes the single pending request and
 * the runtime permission dialog is launched, with MainActivityCallback settling it later. Requests
 * failing the origin or audio check are denied.
 */
package com.pelrezo.portal;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

public final class PermissionRequestRunnable implements Runnable {

    public final PermissionRequest request;
    public final PortalChromeClient chromeClient;
    // int kind = 0 : drops the request if it is still pending
    // other kinds : grants, asks for or denies microphone access
    public final int kind;

    public PermissionRequestRunnable(PortalChromeClient chromeClient, PermissionRequest request, int kind) {
        this.kind = kind;
        this.chromeClient = chromeClient;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity activity = this.chromeClient.activity;
                // Compared by identity, so a newer pending request that replaced this one is left
                // alone.
                if (activity.pendingPermissionRequest == this.request) {
                    activity.pendingPermissionRequest = null;
                }
                return;
            default:
                if (this.request != null && this.chromeClient.activity.isPortalUri(this.request.getOrigin()) && MainActivity.requestsAudioCapture(this.request)) {
                    if (ContextCompat.checkSelfPermission(this.chromeClient.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        this.request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        // Only one request can wait for the dialog, so an older, different one is
                        // denied before being replaced.
                        if (this.chromeClient.activity.pendingPermissionRequest != null && this.chromeClient.activity.pendingPermissionRequest != this.request) {
                            this.chromeClient.activity.pendingPermissionRequest.deny();
                        }
                        this.chromeClient.activity.pendingPermissionRequest = this.request;
                        // The answer arrives asynchronously in the permission launcher's callback,
                        // which reads pendingPermissionRequest.
                        this.chromeClient.activity.permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                    }
                } else if (this.request != null) {
                    this.request.deny();
                }
                return;
        }

    }
}
