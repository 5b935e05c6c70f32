/*
 * Turns WebView download requests into DownloadManager jobs saved in the public Downloads folder.
 * Non-portal URLs are opened in another app, and HTML, script or PHP responses are refused. The
 * request carries the URL's cookies, or the portal host's cookies when it has none, plus the user
 * agent. The file name comes from a filename query parameter or URLUtil guessing, with script
 * extensions dropped and a MIME-based fallback; APKs get a timestamped name and their id in
 * activity.downloadId, which DownloadCompleteReceiver matches to install them.
 */
package com.pelrezo.portal;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.util.Locale;

public final class PortalDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public PortalDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        MainActivity activity = this.activity;
        try {
            Uri uri = Uri.parse(url);

            // Links outside the portal are handed to other apps instead of being downloaded
            if (!activity.isPortalUri(uri)) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Toast.makeText(activity, "\u0985\u09a8\u09bf\u09b0\u09be\u09aa\u09a6 download link \u09ac\u09cd\u09b2\u0995 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_LONG).show();
                }
                return;
            }

            // A null MIME type becomes "", so the contains checks here never see null.
            String safeMime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
            if (safeMime.contains("php") || safeMime.contains("text/html") || safeMime.contains("javascript")) {
                Toast.makeText(activity, "\u0985\u09a8\u09bf\u09b0\u09be\u09aa\u09a6 \u09ac\u09be \u09ad\u09c1\u09b2 file response \u09ac\u09cd\u09b2\u0995 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_LONG).show();
                return;
            }

            // Flush errors are ignored so a cookie store failure does not stop the download.
            try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}

            DownloadManager.Request request = new DownloadManager.Request(uri);
            String cookies = CookieManager.getInstance().getCookie(url);
            // The HTTPS prefix is added because only the host of the portal URL is kept for this
            // cookie lookup.
            if (cookies == null || cookies.trim().isEmpty()) {
                String portalHost = Uri.parse(activity.getPortalUrl()).getHost();
                if (portalHost != null) cookies = CookieManager.getInstance().getCookie("https://" + portalHost);
            }
            // Only non-blank cookie and user-agent values are sent as headers.
            if (cookies != null && !cookies.trim().isEmpty()) request.addRequestHeader("Cookie", cookies);
            if (userAgent != null && !userAgent.trim().isEmpty()) request.addRequestHeader("User-Agent", userAgent);

            String lowerUrl = url == null ? "" : url.toLowerCase(Locale.ROOT);
            // Any of these URL markers, or an app=1 query parameter, marks the download as the
            // app's own APK and fixes its name below.
            boolean isNativeApkDownload = lowerUrl.contains("edokhani.apk") || lowerUrl.contains("smart_service_portal.apk") || lowerUrl.contains("download_apk") || "1".equals(uri.getQueryParameter("app"));

            String fileName = null;
            if (isNativeApkDownload) {
                fileName = "edokhani.apk";
            } else {
                try {
                    // Parse errors are ignored and leave fileName null for the guessing step
                    // below.
                    if (url != null && url.contains("filename=")) fileName = Uri.parse(url).getQueryParameter("filename");
                } catch (Exception ignored) {}
            }

            // A missing, blank or "download.php" name is replaced by URLUtil.guessFileName, using
            // Content-Disposition when present and otherwise the URL and MIME type.
            if (fileName == null || fileName.trim().isEmpty() || fileName.equalsIgnoreCase("download.php")) {
                if (contentDisposition != null && !contentDisposition.trim().isEmpty()) fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                else if (url != null) fileName = URLUtil.guessFileName(url, null, mimeType);
            }

            // Server-side script names are never used as the saved file name
            if (fileName != null) {
                // Path separators, wildcards, quotes, angle brackets, pipes and control characters
                // become underscores, so a/b:c.pdf becomes a_b_c.pdf.
                fileName = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
                String lowerName = fileName.toLowerCase(Locale.ROOT);
                if (lowerName.endsWith(".php") || lowerName.endsWith(".phtml") || lowerName.endsWith(".phar") || lowerName.endsWith(".cgi") || lowerName.endsWith(".pl") || lowerName.endsWith(".js") || lowerName.endsWith(".html") || lowerName.endsWith(".htm")) {
                    fileName = null;
                }
            }

            // Names still unusable, or ending in .bin, which URLUtil gives when it knows no
            // extension, are replaced by a generated name.
            if (fileName == null || fileName.trim().isEmpty() || fileName.equalsIgnoreCase("download.php") || fileName.endsWith(".bin") || fileName.equals("download.php.bin") || fileName.equals("download.php.html")) {
                // PDF is used when the MIME type is null, empty or matches none of the checks
                // below.
                String ext = "pdf";
                if (mimeType != null && !mimeType.isEmpty()) {
                    String safeMimeForName = mimeType.toLowerCase(Locale.ROOT);
                    if (safeMimeForName.contains("android.package-archive") || safeMimeForName.contains("apk")) ext = "apk";
                    else if (safeMimeForName.contains("jpeg") || safeMimeForName.contains("jpg")) ext = "jpg";
                    else if (safeMimeForName.contains("png")) ext = "png";
                    else if (safeMimeForName.contains("webp")) ext = "webp";
                    else if (safeMimeForName.contains("zip")) ext = "zip";
                    else if (safeMimeForName.contains("excel") || safeMimeForName.contains("spreadsheet")) ext = "xlsx";
                    else if (safeMimeForName.contains("word")) ext = "docx";
                }
                // For example, image/png at time 1234 gives Result_1234.png, while an APK MIME
                // type gives the fixed APK name.
                fileName = ext.equals("apk") ? "edokhani.apk" : "Result_" + System.currentTimeMillis() + "." + ext;
            }

            // Both the final name and the MIME type are checked, so an APK served under another
            // name is still treated as one.
            boolean isApk = fileName.toLowerCase(Locale.ROOT).endsWith(".apk") || safeMime.contains("android.package-archive") || safeMime.contains("application/vnd.android.package-archive");
            // Every APK is saved under a fresh timestamped name, which replaces any fixed APK name
            // set above.
            if (isApk) fileName = "edokhani-update-" + System.currentTimeMillis() + ".apk";

            if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);
            request.setTitle(fileName);
            request.setDescription("\u09ab\u09be\u0987\u09b2 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7\u2026");
            // Keeps the system notification visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) {
                // enqueue returns the id that DownloadCompleteReceiver later compares with
                // downloadId.
                long id = manager.enqueue(request);
                // Remembered so the completed APK can be installed
                if (isApk) activity.downloadId = id;
                Toast.makeText(activity, "\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b6\u09c1\u09b0\u09c1 \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09ae\u09cd\u09af\u09be\u09a8\u09c7\u099c\u09be\u09b0 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception from parsing, building or enqueuing the request ends here, with its
            // message appended to the toast.
            Toast.makeText(activity, "Download \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
