/*
 * Carries the outcome of one certificate fetch: a status of success, failure or pending, a JSON
 * payload, an integer code and a retry policy, all set once by the constructor.
 */
package com.lanrilor.sdk.certificate;

import org.json.JSONObject;

public class CertificateFetchResult {


    public static enum Status {
        SUCCESS, FAILURE, PENDING
    }

    private Status status;
    private JSONObject json;
    private int code;
    private RetryPolicy detail;

    public CertificateFetchResult(Status status, JSONObject json, int code, RetryPolicy detail) {
        this.status = status;
        this.json = json;
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public Status getStatus() {
        return status;
    }

    public JSONObject getJson() {
        return json;
    }


}
