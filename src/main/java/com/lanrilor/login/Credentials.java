/*
 * Holds a username and password and derives credential values from them. The lowercased username
 * joined with the password is passed through AesCipher, and getHashedCredential turns that result
 * into bytes and passes it through AesCipher again.
 */
package com.lanrilor.login;

import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.util.ByteConverter;

public class Credentials {
    private String username;
    private char[] password;

    public Credentials(String userName, char[] password) {
        this.username = userName;
        this.password = password;
    }

    public String getUsername() {
        return username == null ? "" : username;
    }

    public char[] getPassword() {
        return password == null ? new char[0] : password;
    }

    /**
     * Requires a non-null username, unlike getUsername, which substitutes an empty string.
     */
    public char[] getCredentialChars() {
        StringBuilder builder = new StringBuilder(username.toLowerCase());
        builder.append(password);
        char[] credentialChars = new char[builder.length()];
        builder.getChars(0, builder.length(), credentialChars, 0);

        return AesCipher.transformChars(credentialChars, 101);
    }

    public byte[] getHashedCredential() {
        byte[] bytes = ByteConverter.charsToBytes(getCredentialChars());
        return AesCipher.transformBytes(bytes, 101);
    }
}
