/*
 * Routes a WebView page's JavaScript dialogs, file inputs, permission requests and load progress
 * to the host activity. Alerts and confirms become native dialogs whose button and cancel
 * listeners settle the JsResult, so the page's script waits until the user answers. File inputs
 * turn the page's accept types into a GET_CONTENT chooser, with a camera entry when one is
 * possible, launched through the activity's fileChooserLauncher. The pending ValueCallback and
 * camera URI are left on the activity, which must deliver the result. Permission events run on the
 * UI thread, and progress drives the activity's progress bar and refresh spinner.
 */
package com.pelrezo.portal;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import dialog.AlertDialogBuilder;
import dialog.AlertDialogParams;

public final class PortalChromeClient extends WebChromeClient {

    /**
     * Host activity whose shared fields (chooser callback, camera URI, launcher, progress bar,
     * refresh layout) this client reads and writes.
     */
    public final MainActivity activity;

    public PortalChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this.activity);
        AlertDialogParams params = builder.params;
        params.title = this.activity.getString(R.string.app_name);
        params.message = message;
        params.positiveButtonText = "ঠিক আছে";
        // Returning true makes WebView wait for these listeners to confirm or cancel the result;
        // the cancel listener covers dismissal without a button press.
        params.positiveButtonListener = new JsDialogClickListener(result, 2);
        params.cancelListener = new JsDialogCancelListener(result, 1);
        builder.create().show();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this.activity);
        AlertDialogParams params = builder.params;
        params.title = this.activity.getString(R.string.app_name);
        params.message = message;
        params.positiveButtonText = "হ্যাঁ";
        params.positiveButtonListener = new JsDialogClickListener(result, 0);
        params.negativeButtonText = "না";
        params.negativeButtonListener = new JsDialogClickListener(result, 1);
        params.cancelListener = new JsDialogCancelListener(result, 0);
        builder.create().show();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Every prompt() is cancelled at once with no dialog, so the page gets no input from it.
        result.cancel();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        Uri uriForFile;
        File file;
        MainActivity mainActivity = this.activity;
        // A chooser still waiting from an earlier request is answered with null first, so WebView
        // is not left with an unsettled callback once the new one replaces it.
        ValueCallback<Uri[]> valueCallback2 = mainActivity.fileChooserCallback;
        if (valueCallback2 != null) {
            valueCallback2.onReceiveValue(null);
            mainActivity.fileChooserCallback = null;
        }
        mainActivity.fileChooserCallback = valueCallback;
        // The base picker accepts any type; the page's accept list narrows it only through the
        // MIME_TYPES extra added below.
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        HashSet<String> hashSet = new HashSet<>();
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes != null) {
            for (String str : acceptTypes) {
                if (str != null && !str.trim().isEmpty()) {
                    for (String str2 : str.split(",")) {
                        String lowerCase = str2.trim().toLowerCase(Locale.ROOT);
                        if (!lowerCase.isEmpty()) {
                            if (lowerCase.startsWith(".")) {
                                // File extensions are turned into MIME types, with fallbacks for a few known ones
                                String substring = lowerCase.substring(1);
                                String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(substring);
                                // When the platform map has no type, four extensions get fixed
                                // fallbacks; for csv both text/csv and text/comma-separated-values
                                // end up in the set, and any other unmapped extension is skipped
                                // by continue, adding nothing.
                                if (mimeTypeFromExtension == null || mimeTypeFromExtension.isEmpty()) {
                                    if (substring.equals("xls")) {
                                        mimeTypeFromExtension = "application/vnd.ms-excel";
                                    } else if (substring.equals("xlsx")) {
                                        mimeTypeFromExtension = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                                    } else if (substring.equals("csv")) {
                                        hashSet.add("text/csv");
                                        mimeTypeFromExtension = "text/comma-separated-values";
                                    } else if (substring.equals("apk")) {
                                        mimeTypeFromExtension = "application/vnd.android.package-archive";
                                    } else {
                                        continue;
                                    }
                                }
                                hashSet.add(mimeTypeFromExtension);
                            } else if (lowerCase.contains("/")) {
                                hashSet.add(lowerCase);
                            }
                        }
                    }
                }
            }
        }
        if (!hashSet.isEmpty()) {
            intent.putExtra("android.intent.extra.MIME_TYPES", hashSet.toArray(new String[0]));
        }
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        ArrayList<Intent> arrayList = new ArrayList<>();
        Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
        // A camera entry is offered only if some app can handle IMAGE_CAPTURE.
        if (intent2.resolveActivity(mainActivity.getPackageManager()) != null) {
            try {
                File file2 = new File(mainActivity.getCacheDir(), "camera");
                if (!file2.exists()) {
                    file2.mkdirs();
                }
                // The photo goes to a fresh temp file under cache/camera, exposed through this
                // app's FileProvider authority; its URI is stored on the activity as fileUri.
                file = File.createTempFile("portal_", ".jpg", file2);
                uriForFile = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", file);
                mainActivity.fileUri = uriForFile;
                intent2.putExtra("output", uriForFile);
                // So the camera app can write to the content URI.
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception unused) {
                // If the file or URI cannot be made, the camera entry is dropped and fileUri
                // cleared, so it does not keep a URI from an earlier request.
                mainActivity.fileUri = null;
                intent2 = null;
            }
        } else {
            intent2 = null;
        }
        if (intent2 != null) {
            arrayList.add(intent2);
        }
        Intent intentCreateChooser = Intent.createChooser(intent, "ফাইল নির্বাচন করুন");
        // The camera intent, when present, appears beside the file apps in the same chooser; an
        // empty array adds no extra entries.
        intentCreateChooser.putExtra("android.intent.extra.INITIAL_INTENTS", arrayList.toArray(new Intent[0]));
        try {
            mainActivity.fileChooserLauncher.launch(intentCreateChooser);
            return true;
        } catch (Exception unused3) {
            // If launching fails, the page's callback is answered with null and cleared so the
            // file input is released, a short toast is shown, and false is returned.
            ValueCallback<Uri[]> valueCallback3 = mainActivity.fileChooserCallback;
            if (valueCallback3 != null) {
                valueCallback3.onReceiveValue(null);
                mainActivity.fileChooserCallback = null;
            }
            Toast.makeText(mainActivity, "ফাইল পিকার খোলা যায়নি", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override //android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        // The request is handled on the UI thread; the flag passed to PermissionRequestRunnable
        // tells this path apart from the cancel path below.
        this.activity.runOnUiThread(new PermissionRequestRunnable(this, permissionRequest, 1));
    }

    @Override //android.webkit.WebChromeClient
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        this.activity.runOnUiThread(new PermissionRequestRunnable(this, permissionRequest, 0));
    }

    @Override //android.webkit.WebChromeClient
    public final void onProgressChanged(WebView view, int newProgress) {
        MainActivity mainActivity = this.activity;
        mainActivity.progressBar.setProgress(newProgress);
        // A finished bar is gone, so it takes no layout space.
        mainActivity.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        // The pull-to-refresh spinner stops only on a full load; swipeRefreshLayout may be null.
        if (newProgress == 100) {
            SwipeRefreshLayout swipeRefreshLayout = mainActivity.swipeRefreshLayout;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
