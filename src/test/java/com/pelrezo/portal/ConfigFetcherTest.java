/*
 * Drives the activity's switch to a remotely configured endpoint. Each test sets the status and
 * JSON the local HTTPS server returns, forces a main-frame load error or a retry click, then waits
 * on the activity's executor and main looper before checking the loaded URL and the cached
 * preference. The server starts once per class with a fresh self-signed certificate, and the JDK's
 * default HTTPS socket factory is replaced so connections trust it.
 */
package com.pelrezo.portal;

import static com.pelrezo.portal.MainActivityTest.PORTAL;
import static com.pelrezo.portal.MainActivityTest.request;
import static com.pelrezo.portal.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Stands in for the config server: src/test/resources/hosts points config.example at this
 * machine, where this class serves the config JSON over HTTPS on 127.0.0.1:443. The JDK's TLS
 * runs it: Conscrypt's EC parameters fail the JDK's TLS set-up.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConfigFetcherTest {
    private static HttpsServer server;
    /**
     * Written on the test thread by serve and read on the server's handler thread, hence volatile.
     */
    private static volatile int status;
    private static volatile String config;

    @BeforeClass
    public static void startConfigServer() throws Exception {
        File keyFile = new File("target/config-server.p12");
        // Removes a keystore left from an earlier run, since keytool refuses to generate into an
        // existing alias.
        keyFile.delete();
        char[] password = "changeit".toCharArray();
        // Uses keytool from the running JDK; the SAN entry matches config.example so hostname
        // checks pass.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "config", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=config.example",
                "-ext", "SAN=dns:config.example", "-storetype", "PKCS12", "-keystore", keyFile.getPath(),
                "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the keystore that holds the server key makes the self-signed certificate
        // trusted.
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/portal/config.json", exchange -> {
            byte[] body = config.getBytes(StandardCharsets.UTF_8);
            // For an empty config the length is 0, which makes HttpServer send a chunked body that
            // close ends empty.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Replaces the process-wide default, so every later HttpsURLConnection in this JVM trusts
        // the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @AfterClass
    public static void stopConfigServer() {
        server.stop(0);
    }

    private static void serve(int httpStatus, String json) {
        status = httpStatus;
        config = json;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // Waits for the ConfigFetcher on the executor, then runs what it posted to the UI thread
    private static void finishFetch(MainActivity activity) throws Exception {
        // The executor has one thread, so once this empty task finishes, the fetch queued before
        // it has finished too; idling the looper then runs what it posted.
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String cachedEndpoint(MainActivity activity) {
        return activity.getSharedPreferences("smart_portal_prefs", 0).getString("cached_portal_endpoint", null);
    }

    private static void failMainFrame(MainActivity activity) throws Exception {
        // The error argument is null; only the main-frame request matters here, and the error
        // panel must show before the fetch is awaited.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, request(PORTAL), null);
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
        finishFetch(activity);
    }

    @Test
    public void loadErrorSwitchesToTheTokenEndpoint() throws Exception {
        MainActivity activity = start();
        serve(200, "{\"token\":\"" + base64("new.example/app") + "\",\"base_url\":\"https://base.example/\"}");
        failMainFrame(activity);
        assertEquals("https://new.example/app", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("https://new.example/app", cachedEndpoint(activity));
        assertEquals("https://new.example/app", shadowOf(start().webView).getLastLoadedUrl());
    }

    @Test
    public void baseUrlIsUsedWithoutToken() throws Exception {
        MainActivity activity = start();
        serve(200, "{\"base_url\":\"http://base.example/\"}");
        failMainFrame(activity);
        // Without a token, an http base_url is upgraded to https.
        assertEquals("https://base.example/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void unusableConfigOrServerErrorSwitchesNothing() throws Exception {
        MainActivity activity = start();
        // Loading about:blank first makes any later endpoint load visible as a change.
        activity.webView.loadUrl("about:blank");
        // An empty token and a mailto base_url are both unusable, and a 500 is ignored even with a
        // good base_url; nothing loads and nothing is cached.
        serve(200, "{\"token\":\"\",\"base_url\":\"mailto:help@base.example\"}");
        failMainFrame(activity);
        serve(500, "{\"base_url\":\"https://base.example/\"}");
        failMainFrame(activity);
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(cachedEndpoint(activity));
    }

    @Test
    public void retryLoadsThePortalAgainChangedOrNot() throws Exception {
        MainActivity activity = start();
        activity.webView.loadUrl("about:blank");
        // Retry reloads the current portal even when the config request fails.
        serve(500, "");
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        finishFetch(activity);
        assertEquals(PORTAL, shadowOf(activity.webView).getLastLoadedUrl());

        serve(200, "{\"base_url\":\"retry.example\"}");
        activity.findViewById(R.id.retryButton).performClick();
        finishFetch(activity);
        assertEquals("https://retry.example", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void normalizeHttpsUrlKeepsOnlyHttpsUrlsWithAHost() {
        assertEquals("https://a.example/p?q=1", MainActivity.normalizeHttpsUrl(" http://a.example/p?q=1 "));
        assertEquals("https://a.example", MainActivity.normalizeHttpsUrl("a.example"));
        assertNull(MainActivity.normalizeHttpsUrl(" "));
        assertNull(MainActivity.normalizeHttpsUrl("ftp://a.example/"));
        assertNull(MainActivity.normalizeHttpsUrl("https:///path"));
    }
}
