/*
 * Getter and setter pairs for one stored record: token, user id, expiry, salt and secret.
 */
package com.lanrilor.keymanagement.unifiedpin.api;

public interface UnifiedPinStore
{

    void setToken(String token);

    void setUserId(String userId);

    String getToken();

    String getUserId();

    long getExpiry();

    void setExpiry(long time);

    void setSalt(String salt);

    String getSalt();

    void setSecret(String secret);

    String getSecret();
}
