/*
 * Builds a JSON POST that asks the V3 certificate service for a certificate from a named issuer,
 * then parses the reply into fields read through getters. The constructor fixes the request path.
 * getServerAddress writes that path onto the supplied address, and getPostData supplies the
 * thumbprint list as the body. onResponse takes the raw reply bytes and fills the fields. Getters
 * return their defaults, null or -1, until a reply has been parsed, and isValid tells whether that
 * parse finished.
 */
package com.lanrilor.sdk.certificate;

import android.text.TextUtils;

import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates the logic required to fetch certificates from the AWSDK V3 Api
 */
public class SDKCertRequestMessage extends HttpPostMessage {


    /**
     * Shared address object: getServerAddress overwrites its path on each call, so the caller's
     * instance is changed too.
     */
    private ServerAddress serverAddress;
    private CertificateResponseType responseType;

    // Response objects
    private JSONObject responseJson;
    private String pkcs12;
    private String password;
    private String url;
    private String challenge;
    private String subjectName;
    private String subjectAlternateName;

    /**
     * -1 marks a key number that was absent from the reply or not a decimal integer; see
     * parseIntOrDefault.
     */
    private int keyUsage = -1;
    private int keySize = -1;
    private String keyType;

    private String message;
    private int success = -1;

    /**
     * False until onResponse has parsed every expected field, and set back to false after any JSON
     * error.
     */
    private boolean responseValid = false;

    private final String requestPath;
    /**
     * Never null, because a null argument becomes an empty list, so getPostData can loop without a
     * check.
     */
    private final List<String> thumbprints;

    public SDKCertRequestMessage(String baseUrl, String certificateIssuer, String resourceToken, ServerAddress serverAddress) {
        this(baseUrl, certificateIssuer, resourceToken, serverAddress, null);
    }

    public SDKCertRequestMessage(String baseUrl, String certificateIssuer, String resourceToken, ServerAddress serverAddress, List<String> certificateThumbprints) {
        super(baseUrl);
        // The issuer becomes a path segment and the token a query parameter;
        // getCanonicalizedResource later strips the query part.
        this.requestPath = String.format("deviceservices/awmdmsdk/v3/certificateservice/requestcertificate/certificateissuer/%s?token=%s", certificateIssuer, resourceToken);
        this.serverAddress = serverAddress;
        this.thumbprints = certificateThumbprints == null ? new ArrayList<String>() : certificateThumbprints;
    }

    /**
     * Maps the text null, in any letter case, to Java null; any other string, including an empty
     * one, is returned unchanged.
     */
    private String nullIfNullString(final String input) {
        String out;
        if (input.equalsIgnoreCase("null")) {
            out = null;
        } else {
            out  = input;
        }
        return out;
    }

    /**
     * Every key is read with getString, which throws when the key is missing, so one absent field
     * aborts the parse. Fields assigned before it keep their new values while onResponse marks the
     * message invalid. A ResponseType of Scep in any letter case selects SCEP, and any other value
     * selects CERTIFICATE.
     */
    private void parseResponse(final JSONObject responseJson) throws JSONException {
        String rt = responseJson.getString("ResponseType");
        if (rt.equalsIgnoreCase("Scep")) {
            this.responseType = CertificateResponseType.SCEP;
        } else {
            this.responseType = CertificateResponseType.CERTIFICATE;
        }

        this.pkcs12 = nullIfNullString(responseJson.getString("Pkcs12"));
        this.password = nullIfNullString(responseJson.getString("Password"));
        this.url = nullIfNullString(responseJson.getString("Url"));
        this.challenge = nullIfNullString(responseJson.getString("Challenge"));
        this.subjectName = nullIfNullString(responseJson.getString("SubjectName"));
        this.subjectAlternateName = nullIfNullString(responseJson.getString("SubjectAlternateName"));
        this.keyUsage = parseIntOrDefault(responseJson.getString("KeyUsage"));
        this.keySize = parseIntOrDefault(responseJson.getString("KeySize"));
        this.keyType = nullIfNullString(responseJson.getString("KeyType"));
        this.message = nullIfNullString(responseJson.getString("Message"));
        this.success = parseIntOrDefault(responseJson.getString("Success"));
    }

    /**
     * For example "2048" gives 2048, while "null", "" or "4k" give -1 instead of throwing.
     */
    private int parseIntOrDefault(final String value) {
        int out;
        try {
            out = Integer.parseInt(value);
        } catch (NumberFormatException pe){
            out = -1;
        }
        return out;
    }

    public boolean isValid() {
        return this.responseValid;
    }

    public JSONObject getResponseJson() {
    	return this.responseJson;
    }
    
    public CertificateResponseType getResponseType() {
        return this.responseType;
    }

    public String getUrl() {
        return this.url;
    }

    public String getChallenge() {
        return this.challenge;
    }

    public String getSubjectName() {
        return this.subjectName;
    }

    public String getSubjectAlternateName() {
        return this.subjectAlternateName;
    }

    @Override
    public String getCanonicalizedResource() {
        // Drops everything from the first question mark and lowercases the rest, so the token
        // never enters the canonical form; a resource ending certificateissuer/Corp?token=X ends
        // certificateissuer/corp.
        String out = super.getCanonicalizedResource().toString();
        String[] splitResource = out.split("\\?");
        out = splitResource[0];
        return out.toLowerCase();
    }

    @Override
    public String getContentType() {
        return "text/json";
    }

    @Override
    public byte[] getPostData() {
        // The body is an object holding one array, for example
        // {"CertificateThumbprint":["ab","cd"]}, with an empty array when no thumbprints were
        // given.
        JSONObject thumbprints = new JSONObject();
        JSONArray certThumbprints = new JSONArray();
        for (String thumbprint : this.thumbprints) {
            certThumbprints.put(thumbprint);
        }

        try {
            thumbprints.put("CertificateThumbprint", certThumbprints);
        } catch (JSONException e) {
            Logger.error("There was an error constructing certificate JSON - ", e);
        }

        return thumbprints.toString().getBytes();
    }

    /**
     * @return Server Address with the request path set correctly or null if contructed with a null server address.
     */
    @Override
    public ServerAddress getServerAddress() {
        if (this.serverAddress == null) {
            return null;
        }
        // The path is reapplied on every call, so the request path holds even if the shared
        // address was repointed since construction.
        this.serverAddress.setPath(this.requestPath);
        return this.serverAddress;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getKeyType() {
        return keyType;
    }

    /**
     * When processing the response, an empty or unparsable response marks the message as invalid
     *
     * @param result Callback data
     */
    @Override
    public void onResponse(byte[] result) {
        ArgumentChecks.validate(result);
        try {
            responseJson = new JSONObject(new String(result));
            // An empty object {} still reaches parseResponse, fails on its first missing key and
            // leaves the message invalid.
            if (TextUtils.isEmpty(responseJson.toString())) responseValid = false;
            else {
                parseResponse(responseJson);
                responseValid = true;
            }
        } catch (JSONException e) {
            Logger.error("There was an error while parsing the cert json response", e);
            responseValid = false;
        }
    }

    @Override
    protected void setHttpParams(final HttpURLConnection httpURLConnection) {
        super.setHttpParams(httpURLConnection);
        // A time just after the epoch start means a server that honours this header sees the
        // resource as modified since then and sends a full body.
        httpURLConnection.setRequestProperty("If-Modified-Since", "Thu, 01 Jan 1970 00:00:01 GMT");
    }
}
