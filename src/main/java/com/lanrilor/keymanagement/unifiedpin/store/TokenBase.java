/*
 * Abstract token holding rs1, salts, pzLebox, auth metadata, a timestamp and a version. Subclasses
 * supply bundling, field encoding, validity checks and crypto, and the base class gives plain
 * accessors and a Base64 toString.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import android.os.Bundle;
import android.util.Base64;

import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.ByteUtils;

/**
 * Token base class
 */

public abstract class TokenBase {
    /**
     * Compared by TokenUtil.isNewer to order tokens.
     */
    public long timestamp;
    protected byte[] rs1;
    protected byte[] dkSalt;
    protected byte[] pzLebox;
    protected AuthMetaData authMetaData; // AuthMetaData
    /**
     * Defaults to 1 unless a subclass sets it; TokenUtil.createEmptyToken passes 2.
     */
    protected int version = 1; // Version
    public abstract Bundle toBundle(Bundle bundle);
    public abstract String encodeField(int pos);
    public abstract boolean unlockWith(TokenCrypto appState, boolean obfuscate);
    public abstract byte[] getEncrypted(OpenSSLManager sslManager);
    public abstract byte[] decryptWith(byte[] key, byte[] iv, TokenCrypto appState, OpenSSLManager sslManager);
    public abstract String decodeField(int pos);
    public abstract boolean isValid();
    public abstract boolean equals(Object o);
    public abstract boolean isEmpty();
    public abstract boolean matches(TokenBase token);

    public byte[] getDkSalt() {
        return dkSalt;
    }

    public byte[] getPzLebox() {
        return pzLebox;
    }

    public void setPzLebox(byte[] lebox) {
        this.pzLebox = lebox;
    }

    public AuthMetaData getAuthMetaData() {
        return this.authMetaData;
    }

    public String getAuthMetaDataString() {
        return  this.authMetaData != null ? this.authMetaData.convertToString() : null;
    }

    public byte[] getRs1() {
        return rs1;
    }

    public void setRs1(byte[] rs1) {
        this.rs1 = rs1;
    }

    /**
     * Returns true when rs1 is empty according to ByteUtils.isEmpty, so callers write !hasRs1() to
     * require an rs1.
     */
    public boolean hasRs1() {
        return ByteUtils.isEmpty(rs1);
    }

    /**
     * Likewise true when pzLebox is empty.
     */
    public boolean hasPzLebox() {
        return ByteUtils.isEmpty(pzLebox);
    }

    public int getVersion() {
        return this.version;
    }

    @Override
    public String toString(){
        // rs1 and pzLebox are printed in padded Base64 and dkSalt unpadded; empty fields print as
        // an empty string.
        return "token rs1: " + TokenUtil.encodeBase64(this.rs1) + "\n"
                + "pzlebox: " + TokenUtil.encodeBase64(this.pzLebox) + "\n"
                + "dksalt : " + TokenUtil.encodeBase64Unpadded(this.dkSalt);
    }
}
