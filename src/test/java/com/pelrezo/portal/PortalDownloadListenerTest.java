/*
 * Checks how the web view's download listener turns portal downloads into DownloadManager requests
 * and how the completion broadcast opens the installer. Robolectric's shadow manager numbers
 * requests from 0 in enqueue order, which the ids below rely on.
 */
package com.pelrezo.portal;

import static com.pelrezo.portal.MainActivityTest.PORTAL;
import static com.pelrezo.portal.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalDownloadListenerTest {
    private final MainActivity activity = start();
    private final DownloadListener listener = shadowOf(activity.webView).getDownloadListener();
    private final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(manager).getRequest(id));
    }

    @Test
    public void portalFilesAreEnqueuedByTheirRules() {
        // The portal cookie and the user agent are copied into the request headers, the title
        // comes from the path, and the file goes to Downloads.
        CookieManager.getInstance().setCookie(PORTAL, "sid=42");
        listener.onDownloadStart(PORTAL + "files/report.pdf", "PortalAgent/1", null, "application/pdf", 10);
        ShadowDownloadManager.ShadowRequest report = request(0);
        assertEquals("report.pdf", report.getTitle().toString());
        assertTrue(report.getRequestHeaders().contains(new Pair<>("Cookie", "sid=42")));
        assertTrue(report.getRequestHeaders().contains(new Pair<>("User-Agent", "PortalAgent/1")));
        assertTrue(report.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));

        // A filename query parameter names the file when its type is allowed; evil.php is replaced
        // by a Result_ name with digits and .pdf, and non-APK downloads leave downloadId at -1.
        listener.onDownloadStart(PORTAL + "download.php?filename=Marks.xlsx", "", null, "application/vnd.ms-excel", 10);
        assertEquals("Marks.xlsx", request(1).getTitle().toString());
        listener.onDownloadStart(PORTAL + "download.php?filename=evil.php", "", null, "application/pdf", 10);
        assertTrue(request(2).getTitle().toString().matches("Result_\\d+\\.pdf"));
        assertEquals(-1, activity.downloadId);

        // An HTML response is not enqueued and gets a toast.
        listener.onDownloadStart(PORTAL + "page", "", null, "text/html", 10);
        assertEquals(3, shadowOf(manager).getRequestCount());
        assertNotNull(ShadowToast.getLatestToast());

        // A file on another host opens in another app instead of downloading.
        listener.onDownloadStart("https://outside.example/file.pdf", "", null, "application/pdf", 10);
        assertEquals(3, shadowOf(manager).getRequestCount());
        assertEquals("https://outside.example/file.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

        // An APK is titled with digits and .apk, and its id, 3 as the fourth request, becomes
        // downloadId.
        listener.onDownloadStart(PORTAL + "app/latest.apk", "", null, "application/vnd.android.package-archive", 10);
        assertTrue(request(3).getTitle().toString().matches("edokhani-update-\\d+\\.apk"));
        assertEquals(3, activity.downloadId);
    }

    private void complete(long id) {
        // Idling the main looper lets the registered receiver handle the broadcast before the
        // asserts.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completedApkDownloadOpensTheInstaller() {
        // The PDF gets id 0 and the APK id 1, marked successful; completing 0 opens nothing since
        // only downloadId counts.
        listener.onDownloadStart(PORTAL + "files/report.pdf", "", null, "application/pdf", 10);
        listener.onDownloadStart(PORTAL + "download_apk", "", null, "application/vnd.android.package-archive", 10);
        request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        complete(1);
        // The installer gets the manager's URI for the download with a read grant.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(manager.getUriForDownloadedFile(1), installer.getData());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The third download, id 2, is never marked successful, so its completion opens nothing
        // and shows a toast.
        listener.onDownloadStart(PORTAL + "download_apk", "", null, "application/vnd.android.package-archive", 10);
        ShadowToast.reset();
        complete(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
