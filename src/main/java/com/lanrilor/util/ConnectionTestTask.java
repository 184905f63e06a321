/*
 * Checks in the background whether a server address answers HTTP, then broadcasts the result to
 * this app. doInBackground chooses the URLs to try and asks answers about each one in turn. It
 * fills the result intent from the first URL that replies. A task cancelled before the broadcast
 * sends nothing.
 */
package com.lanrilor.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tests whether a server answers, over https first and then http, and broadcasts the outcome to
 * this app as "com.lanrilor.intent.action.CONNECTION_TEST_COMPLETE" with the extras "succeeded"
 * and, on success, "scheme", "host" and "port".
 */
public class ConnectionTestTask extends AsyncTask<String, Void, Void> {

    /**
     * Used as both the connect and the read timeout, so a single candidate can take about 30
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private final Context context;

    public ConnectionTestTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        Intent result = new Intent("com.lanrilor.intent.action.CONNECTION_TEST_COMPLETE");
        // setPackage limits delivery to receivers in this app.
        result.setPackage(context.getPackageName());
        // Starts as a failure, so every path without a reply reports false, including an empty
        // address.
        result.putExtra("succeeded", false);
        String server = params.length > 0 && params[0] != null ? params[0].trim() : "";
        if (server.length() > 0) {
            String[] candidates = server.contains("://") ? new String[]{server}
                    : new String[]{"https://" + server, "http://" + server};
            for (String candidate : candidates) {
                if (isCancelled()) {
                    return null;
                }
                URL url = answers(candidate);
                if (url != null) {
                    result.putExtra("succeeded", true);
                    result.putExtra("scheme", url.getProtocol());
                    result.putExtra("host", url.getHost());
                    // getPort returns -1 when the URL names no port, so the scheme's default is
                    // sent instead, for example 443 for https.
                    result.putExtra("port", url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
                    break;
                }
            }
        }
        if (!isCancelled()) {
            context.sendBroadcast(result);
        }
        return null;
    }

    /** The URL when the server there gives any HTTP answer, else null. */
    private static URL answers(String address) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("HEAD");
            // Any status code counts as an answer, even an error status; only an I/O failure or a
            // non-HTTP URL counts as none.
            connection.getResponseCode();
            return url;
        } catch (IOException | ClassCastException e) {
            Logger.debug("ConnectionTestTask", "no answer from " + address + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
