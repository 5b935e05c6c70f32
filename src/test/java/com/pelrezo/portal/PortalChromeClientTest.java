/*
 * Exercises the activity's WebChromeClient on JavaScript dialogs, WebView microphone requests and
 * the file chooser. Each test gets a fresh activity; the list fields record how each JsResult was
 * answered and which Uri arrays the page callback received, in order. Permission and chooser
 * answers are fed back with Robolectric's receiveResult, which reaches the activity's result
 * routing by request code.
 */
package com.pelrezo.portal;

import static com.pelrezo.portal.MainActivityTest.PORTAL;
import static com.pelrezo.portal.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalChromeClientTest {
    /**
     * A fresh activity per test, so dialogs, started intents and pending requests never carry
     * over.
     */
    private final MainActivity activity = start();
    private final WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
    private final List<JsResult> results = new ArrayList<>();
    private final List<JsResult> confirmed = new ArrayList<>();

    /**
     * The receiver adds the result to confirmed, which answers checks before the shadow's
     * cancelled flag.
     */
    private JsResult jsResult() {
        JsResult result = new JsPromptResult(confirmed::add);
        results.add(result);
        return result;
    }

    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (JsResult result : results) {
            // One entry per result in creation order: confirm, cancel, or none when left
            // unanswered.
            answers.add(confirmed.contains(result) ? "confirm" : shadowOf(result).wasCancelled() ? "cancel" : "none");
        }
        return answers;
    }

    // button 0 cancels the dialog
    private static void press(int button) {
        // 0 is free as a marker because the DialogInterface button constants are negative; idling
        // runs what the listeners posted.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (button == 0) dialog.cancel();
        else dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertAndConfirmAnswerThePageAndPromptIsCancelled() {
        // Alert OK and alert cancel both confirm, so the page continues either way; confirm OK
        // confirms, while its negative button and cancel both cancel.
        chrome.onJsAlert(activity.webView, PORTAL, "hello", jsResult());
        ShadowAlertDialog shown = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("hello", shown.getMessage().toString());
        assertEquals(activity.getString(R.string.app_name), shown.getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsAlert(activity.webView, PORTAL, "hello", jsResult());
        press(0);
        chrome.onJsConfirm(activity.webView, PORTAL, "sure?", jsResult());
        press(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(activity.webView, PORTAL, "sure?", jsResult());
        press(DialogInterface.BUTTON_NEGATIVE);
        chrome.onJsConfirm(activity.webView, PORTAL, "sure?", jsResult());
        press(0);
        android.app.Dialog last = ShadowAlertDialog.getLatestAlertDialog();
        // A prompt returns true as handled, opens no dialog and is cancelled, giving the six
        // answers checked below.
        assertTrue(chrome.onJsPrompt(activity.webView, PORTAL, "name?", "", (JsPromptResult) jsResult()));
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("confirm", "confirm", "confirm", "cancel", "cancel", "cancel"), answers());
    }

    /**
     * Records the answer as text, granted with the first resource or denied, so assertions compare
     * strings.
     */
    private static final class Request extends PermissionRequest {
        final String origin;
        final String resource;
        String answer;

        Request(String origin, String resource) {
            this.origin = origin;
            this.resource = resource;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{resource}; }
        @Override public void grant(String[] resources) { answer = "granted " + resources[0]; }
        @Override public void deny() { answer = "denied"; }
    }

    private Request askForMicrophone(String origin, String resource) {
        Request request = new Request(origin, resource);
        chrome.onPermissionRequest(request);
        return request;
    }

    // Answers the permission dialog that the app opened
    private void answerPermission(int result) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
    }

    @Test
    public void microphoneIsGrantedAskedForOrDenied() {
        String granted = "granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        // With RECORD_AUDIO held, a portal audio request is granted at once; another origin or
        // video capture is denied.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(granted, askForMicrophone(PORTAL, PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer);
        assertEquals("denied", askForMicrophone("https://other.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer);
        assertEquals("denied", askForMicrophone(PORTAL, PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);

        // Without RECORD_AUDIO the app asks for it and grants or denies the page once answered,
        // adding a toast on refusal.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Request asked = askForMicrophone(PORTAL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(granted, asked.answer);

        Request refused = askForMicrophone(PORTAL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("denied", refused.answer);
        assertNotNull(ShadowToast.getLatestToast());

        Request cancelled = askForMicrophone(PORTAL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A page cancel clears the pending request, so a later grant leaves that request
        // unanswered.
        chrome.onPermissionRequestCanceled(cancelled);
        assertNull(activity.pendingPermissionRequest);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertNull(cancelled.answer);

        // A new request while one waits denies the first.
        Request first = askForMicrophone(PORTAL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        askForMicrophone(PORTAL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals("denied", first.answer);
    }

    /**
     * createIntent returns null, so the chooser intent tested comes from the client itself.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        final int mode;
        final String[] acceptTypes;

        Chooser(int mode, String... acceptTypes) {
            this.mode = mode;
            this.acceptTypes = acceptTypes;
        }

        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return acceptTypes; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /**
     * Each page callback call is appended, null included, so indices follow call order.
     */
    private final List<Uri[]> picked = new ArrayList<>();

    // Opens a chooser for one file and returns the intent it launched
    private Intent choose() {
        assertTrue(chrome.onShowFileChooser(activity.webView, picked::add, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN)));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileChooserHandsThePageItsFiles() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Camera";
        // Registering a camera activity lets the chooser offer a capture intent as an initial
        // intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
        Uri one = Uri.parse("content://files.example/1");
        Uri two = Uri.parse("content://files.example/2");

        chrome.onShowFileChooser(activity.webView, picked::add, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".pdf, image/*", ".xls"));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent documents = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(new HashSet<>(Arrays.asList("application/pdf", "image/*", "application/vnd.ms-excel")),
                new HashSet<>(Arrays.asList(documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))));
        assertTrue(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri cameraOutput = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra("output");
        // The camera writes to a URI under the app's file provider authority.
        assertEquals("com.pelrezo.portal.fileprovider", cameraOutput.getAuthority());
        // Clip data with two URIs reaches the page as both, in order.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent twoFiles = new Intent();
        twoFiles.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, twoFiles);
        assertArrayEquals(new Uri[]{one, two}, picked.get(0));

        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, picked.get(1));
        // OK with no data hands the page the camera output URI.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, null);
        assertEquals("com.pelrezo.portal.fileprovider", picked.get(2)[0].getAuthority());
        // Cancel hands the page null.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null);
        assertNull(picked.get(3));

        // Opening a second chooser answers the first callback with null.
        choose();
        choose();
        assertNull(picked.get(4));
    }
}
