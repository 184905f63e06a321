/*
 * Fetches the body of a SCEP URL over HTTP(S). The URL string is switched to https and opened with
 * a URLConnection, with an optional Content-Type header. The whole body is read into a byte array.
 * The result always comes back as an SCEPDataResponse: content and content type on success, or
 * errorCode 1 and the exception message on an IOException.
 */
package com.lanrilor.sdk.certificate.scep.network;

import android.support.annotation.Keep;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Network component to perform simple HTTP requests for SCEP operations
 */
@Keep
public class SCEPDataRequest {

    private static final String TAG = "SCEPDataRequest";
    private String scepUrl;
    private String contentType;
    private URL url;

    public SCEPDataRequest(String scepUrl, String contentType) {
        this.scepUrl = scepUrl;
        this.contentType = contentType;
    }

    /**
     * Builds a new request for each call, so no URL is cached between static calls.
     */
    public static SCEPDataResponse sendRequest(String scepUrl, String contentType) {
        SCEPDataRequest dataRequest = new SCEPDataRequest(scepUrl, contentType);
        return dataRequest.send();
    }

    public SCEPDataResponse send() {
        Log.v(TAG, "Sending SCEP request to: " + scepUrl);
        InputStream inputStream = null;
        SCEPDataResponse response = new SCEPDataResponse();
        try {
            // FORCE HTTPS
            if (scepUrl.startsWith("http://")) {
                scepUrl = scepUrl.replace("http://", "https://");
            }

            // The URL is built only on the first send or when setURL has not supplied one; later
            // changes to scepUrl, including the https rewrite, do not affect an existing url.
            if (url == null) {
                url = new URL(scepUrl);
            }
            URLConnection connection = url.openConnection();
            // The header is added only for a non-null, non-empty content type.
            if (contentType != null && contentType.length() > 0) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            inputStream = connection.getInputStream();

            // available() is only an initial capacity hint; the loop below grows the buffer as
            // needed.
            ByteArrayOutputStream newData = new ByteArrayOutputStream(inputStream.available());
            byte[] buffer = new byte[1024];
            int chunk;
            // Reads up to 1024 bytes per call until read returns -1 at the end of the body.
            while ((chunk = inputStream.read(buffer)) != -1) {
                newData.write(buffer, 0, chunk);
            }

            response.content = newData.toByteArray();
            response.contentType = connection.getContentType();
        } catch (IOException exception) {
            String message = exception.getMessage();
            Log.e(TAG, message, exception);
            // Content and content type stay unset in this case, and code 1 is the value
            // SCEPEnrollmentSWIGWrapper maps to NETWORK_ERROR.
            response.errorCode = 1;
            response.errorDescription = message;
        } finally {
            // A failed close is only printed; the response built above is still returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * A URL set here is used by send as given, skipping the https rewrite applied to scepUrl.
     */
    protected void setURL(URL url) {
        this.url = url;
    }
}
