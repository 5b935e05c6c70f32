/*
 * Runs off the UI thread to fetch a JSON config over HTTPS and choose a portal endpoint from it,
 * using a Base64 "token" first and "base_url" second. A changed endpoint is normalized, stored in
 * shared preferences and passed to an EndpointLoadRunnable posted on the UI thread. The finally
 * block runs on every exit, so when showErrors is true the current portal URL is also posted for
 * loading, whether the fetch worked or failed.
 */
package com.pelrezo.portal;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ConfigFetcher implements Runnable {
    public final MainActivity activity;
    public final boolean showErrors;

    public ConfigFetcher(MainActivity activity, boolean showErrors) {
        this.activity = activity;
        this.showErrors = showErrors;
    }

    @Override
    public final void run() {
        try {
            final URL url = new URL("https://config.example/portal/config.json");

            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Each connect or read wait is capped at 7 seconds, so a dead network ends the attempt
            // and hands control to the finally block.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "SmartPortalAndroid/1.0");

            // Any status other than 200 skips parsing and falls through to the finally block with
            // no new endpoint.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks, so lines are joined with no separator;
                    // JSONObject accepts this because whitespace between JSON tokens is optional.
                    body.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(body.toString());
                // optString gives the fallback "" for a missing key, so a config with neither key
                // ends in the final branch with a null endpoint.
                final String token = json.optString("token", "");
                final String baseUrl = json.optString("base_url", "");

                // The Base64 "token" takes precedence over a plain "base_url"
                String endpoint;
                if (token != null && !token.trim().isEmpty()) {
                    try {
                        byte[] decoded = Base64.decode(token.trim(), Base64.DEFAULT);
                        endpoint = new String(decoded, StandardCharsets.UTF_8).trim();
                    } catch (Exception e) {
                        endpoint = null;
                    }
                } else if (baseUrl != null && !baseUrl.trim().isEmpty()) {
                    endpoint = baseUrl.trim();
                } else {
                    endpoint = null;
                }

                // A null endpoint can reach normalizeHttpsUrl here; newUrl must be non-null and
                // differ from the current portal URL, ignoring case, before anything is stored or
                // loaded.
                final String newUrl = MainActivity.normalizeHttpsUrl(endpoint);
                if (newUrl != null && !newUrl.equalsIgnoreCase(activity.getPortalUrl())) {
                    try {
                        String cachedEndpoint = MainActivity.normalizeHttpsUrl(newUrl);
                        // Stored under "cached_portal_endpoint"; apply writes asynchronously, and
                        // any exception from the write is swallowed so the load below still
                        // happens.
                        if (cachedEndpoint != null) activity.getSharedPreferences("smart_portal_prefs", Context.MODE_PRIVATE).edit().putString("cached_portal_endpoint", cachedEndpoint).apply();
                    } catch (Exception ignored) {}
                    activity.runOnUiThread(new EndpointLoadRunnable(activity, newUrl));
                }
                // Returning here still runs the finally block below.
                return;
            }
        } catch (Exception ignored) {
        } finally {
            // With showErrors false, failures stay silent; with it true, the current URL is posted
            // for loading through EndpointLoadRunnable.
            if (showErrors) activity.runOnUiThread(new EndpointLoadRunnable(activity, activity.getPortalUrl()));
        }
    }
}
