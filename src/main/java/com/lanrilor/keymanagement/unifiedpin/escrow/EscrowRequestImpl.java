/*
 * Holds the request values that an escrow message reads through the UnifiedPinStore getters, and
 * DefaultEscrowKeyManager builds one from the SDK data model and passes it to sendEscrowKey.
 * Several setters store into a field that a differently named getter reads back. That pairing
 * decides which value reaches which message argument.
 */
package com.lanrilor.keymanagement.unifiedpin.escrow;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinStore;
import com.lanrilor.util.StringPair;

public class EscrowRequestImpl implements UnifiedPinStore {
    private String endpointUrl;
    private String hmacKey;
    private long enrollmentUserId;
    private String serverUrl;
    private String serverVersion;
    private StringPair keyCredentials;

    /**
     * Arguments go through the setters, so str ends up in getUserId, str4 in getSecret, str2 in
     * getToken, str3 in getSalt and j in getExpiry.
     */
    public EscrowRequestImpl(String str, String str2, String str3, String str4, long j) {
        setSecret(str);
        setToken(str2);
        setSalt(str3);
        setUserId(str4);
        setExpiry(j);
    }

    public EscrowRequestImpl() {
    }

    @Override
    public String getToken() {
        return this.hmacKey;
    }

    @Override
    public void setExpiry(long j) {
        this.enrollmentUserId = j;
    }

    @Override
    public void setToken(String str) {
        this.hmacKey = str;
    }

    /**
     * Returns the value written by setSecret, not the one written by setUserId(String).
     */
    @Override
    public String getUserId() {
        return this.serverUrl;
    }

    @Override
    public void setUserId(String str) {
        this.endpointUrl = str;
    }

    @Override
    public long getExpiry() {
        return this.enrollmentUserId;
    }

    @Override
    public void setSalt(String str) {
        this.serverVersion = str;
    }

    @Override
    public String getSalt() {
        return this.serverVersion;
    }

    @Override
    public void setSecret(String str) {
        this.serverUrl = str;
    }

    /**
     * Returns what setUserId(String) stored.
     */
    @Override
    public String getSecret() {
        return this.endpointUrl;
    }

    public void setHmacToken(String hmacToken) {
        setToken(hmacToken);
    }

    public void setConsoleVersion(String consoleVersion) {
        setSalt(consoleVersion);
    }

    /** The enrollment user id, read back by {@link #getExpiry()}. */
    public void setUserId(long enrollmentUserId) {
        setExpiry(enrollmentUserId);
    }

    /** The user agent the escrow messages are sent with, read back by {@link #getSecret()}. */
    public void setUserAgent(String userAgent) {
        setUserId(userAgent);
    }

    public void setKeyCredentials(StringPair keyCredentials) {
        this.keyCredentials = keyCredentials;
    }
}
