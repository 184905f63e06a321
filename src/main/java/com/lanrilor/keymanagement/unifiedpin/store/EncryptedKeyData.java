/*
 * Token that keeps the key material as two Base64 strings: encryptedEp1 is the value compared in
 * matches and unlockWith, and encryptedEp2 is what getEncrypted decrypts. Decryption builds its
 * password text by joining the encoded rs1 and the Base64 pzLebox, taken from this object's fields
 * in getEncrypted and from caller-supplied arrays in decryptWith. Fields are read by index through
 * encodeField and decodeField, where index 1 means the encrypted pair, which leaves index 2 for
 * WrappedKeyData.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.util.ByteUtils;

public class EncryptedKeyData extends TokenBase {
    protected String encryptedEp1 = "";
    protected String encryptedEp2 = "";

    @Override
    public Bundle toBundle(Bundle bundle) {
        bundle.putString("", TokenUtil.encodeRs1(this.rs1));
        bundle.putLong("", this.timestamp);
        bundle.putString("", this.encryptedEp1);
        bundle.putString("", this.encryptedEp2);
        // Salts are written only when present, mk_salt without Base64 padding and pb_salt with it.
        if (this.dkSalt != null) {
            bundle.putString("mk_salt", TokenUtil.encodeBase64Unpadded(this.dkSalt));
        }
        if (this.pzLebox != null) {
            bundle.putString("pb_salt", TokenUtil.encodeBase64(this.pzLebox));
        }
        return bundle;
    }

    @Override
    public String encodeField(int i) {
        return 1 == i ? this.encryptedEp1 == null ? "" : this.encryptedEp1 : "";
    }

    @Override
    public boolean isEmpty() {
        // True only when rs1, both encrypted strings and dkSalt are all non-empty.
        return (ByteUtils.isEmpty(this.rs1) || TextUtils.isEmpty(this.encryptedEp2) || TextUtils.isEmpty(this.encryptedEp1) || ByteUtils.isEmpty(this.dkSalt)) ? false : true;
    }

    @Override
    public boolean matches(TokenBase tokenBase) {
        return tokenBase.encodeField(1).equals(this.encryptedEp1);
    }

    @Override
    public boolean unlockWith(TokenCrypto tokenCrypto, boolean z) {
        // The flag z is not consulted here; only the settings string at index 1 is compared.
        return tokenCrypto.getSettings().getStringAt(1).equals(this.encryptedEp1);
    }

    @Override
    public byte[] getEncrypted(OpenSSLManager openSSLManager) {
        if (TextUtils.isEmpty(this.encryptedEp2) || hasRs1() || hasPzLebox()) {
            return null;
        }
        return openSSLManager.decryptBase64(this.encryptedEp2, (TokenUtil.encodeRs1(this.rs1) + TokenUtil.encodeBase64(this.pzLebox)).getBytes());
    }

    @Override
    public byte[] decryptWith(byte[] bArr, byte[] bArr2, TokenCrypto tokenCrypto, OpenSSLManager openSSLManager) {
        String str = TokenUtil.encodeRs1(bArr) + TokenUtil.encodeBase64(bArr2);
        return openSSLManager.byteCipher(Base64.decode(tokenCrypto.getSettings().getNameAt(1), 0), str.getBytes());
    }

    @Override
    public String decodeField(int i) {
        return 1 == i ? this.encryptedEp2 == null ? "" : this.encryptedEp2 : "";
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(this.encryptedEp1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TokenBase tokenBase = (TokenBase) obj;
        return this.timestamp == tokenBase.timestamp && this.encryptedEp1.equals(tokenBase.encodeField(1)) && this.encryptedEp2.equals(tokenBase.decodeField(1));
    }

    @Override
    public int hashCode() {
        // timestamp is left out of the hash, and equal objects still hash alike because equals
        // also requires both strings to match.
        return ((this.encryptedEp1 != null ? this.encryptedEp1.hashCode() : 0) * 31) + (this.encryptedEp2 != null ? this.encryptedEp2.hashCode() : 0);
    }

    @Override
    public int getVersion() {
        // Bit 1 marks an encrypted pair, and WrappedKeyData ORs in bit 2 for a wrapped pair.
        return TextUtils.isEmpty(this.encryptedEp1) ? 0 : 1;
    }
}
