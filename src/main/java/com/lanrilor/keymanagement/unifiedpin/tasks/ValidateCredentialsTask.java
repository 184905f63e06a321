/*
 * Posts the user name, password, group id (as activation code) and auth type as JSON to the
 * console's authentication path on a background thread. onPostExecute then hands the bundle to
 * onResult on the main thread. The HTTP status is recorded for any reply, but the token and user
 * id are read only from a 200 reply. Any I/O or JSON error empties the bundle, even after the
 * status was stored.
 */
package com.lanrilor.keymanagement.unifiedpin.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lanrilor.login.Credentials;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks a user name and password with the console and hands the answer to {@link #onResult}:
 * "response_status" (the HTTP status), and on success "hmacToken" and "userId". An empty bundle
 * means the console could not be asked.
 */
public abstract class ValidateCredentialsTask extends AsyncTask<ValidateCredentialsTask.ValidateCredentialsParams, Void, Bundle> {
    private static final String PATH = "/deviceservices/authenticationendpoint.aws";

    /**
     * Log tag for this task's errors.
     */
    private final String name;

    public ValidateCredentialsTask(String name) {
        this.name = name;
    }

    public static class ValidateCredentialsParams {
        final Context context;
        final String serverUrl;
        final String groupId;
        final String userAgent;
        final Credentials credentials;
        final int authType;

        public ValidateCredentialsParams(Context context, String serverUrl, String groupId, String userAgent,
                                         Credentials credentials, int authType) {
            this.context = context;
            this.serverUrl = serverUrl;
            this.groupId = groupId;
            this.userAgent = userAgent;
            this.credentials = credentials;
            this.authType = authType;
        }
    }

    protected abstract void onResult(Bundle result);

    @Override
    protected Bundle doInBackground(ValidateCredentialsParams... params) {
        Bundle result = new Bundle();
        // Only the first parameter set is read.
        ValidateCredentialsParams p = params[0];
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject()
                    .put("Username", p.credentials.getUsername())
                    .put("Password", new String(p.credentials.getPassword()))
                    .put("ActivationCode", p.groupId)
                    .put("AuthenticationType", p.authType);
            String base = p.serverUrl.startsWith("http") ? p.serverUrl : "https://" + p.serverUrl;
            connection = (HttpURLConnection) new URL(base + PATH).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", p.userAgent);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes("UTF-8"));
            }
            // getResponseCode sends the request and blocks until the status line arrives.
            int status = connection.getResponseCode();
            result.putInt("response_status", status);
            if (status == HttpURLConnection.HTTP_OK) {
                JSONObject response = new JSONObject(read(connection.getInputStream()));
                // The null fallback leaves the token null when the reply has none, while optLong
                // gives 0 for a missing UserId.
                result.putString("hmacToken", response.optString("HmacToken", null));
                result.putLong("userId", response.optLong("UserId"));
            }
        } catch (IOException | JSONException e) {
            Logger.error(name, "credential validation failed", e);
            // Also drops a status that was already stored, so a failure never yields a partial
            // bundle.
            result.clear();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Closes the stream after reading; the loop stops when read returns -1 at the end of the
     * stream.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // Runs on the main thread with the bundle that doInBackground returned.
        onResult(result);
    }
}
