/*
 * Token that can carry a wrapped form of the key, wrappedEp1 and wrappedEp2, alongside the
 * encrypted pair it inherits. getEncrypted, decryptWith, isValid and getVersion act on the wrapped
 * form whenever it is present, while matches and unlockWith try the encrypted identifier first.
 * Each override handles index 2 or the wrapped fields and otherwise falls back to
 * EncryptedKeyData, so a token with only the encrypted pair behaves like its parent. Unwrapping
 * passes rs1 and pzLebox joined byte-wise to OpenSSLManager.unwrapKey, unlike the parent's
 * string-joined password.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.ByteUtils;

public class WrappedKeyData extends EncryptedKeyData {
    protected String wrappedEp1;
    protected String wrappedEp2;

    private int lengthOf(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        return str.length();
    }

    public WrappedKeyData(Bundle bundle) {
        // The wrapped strings are read from ep1_wrapped_mk and ep2_wrapped_mk, defaulting to
        // empty. The version is read as a string, so a non-numeric stored version makes
        // Integer.parseInt throw.
        this(bundle.getByteArray(""), bundle.getLong(""), bundle.getString("", ""), bundle.getString("", ""), bundle.getByteArray(""), bundle.getByteArray(""), AuthMetaData.getAuthMetaDataFromString(bundle.getString("auth_type")), bundle.getString("ep1_wrapped_mk", ""), bundle.getString("ep2_wrapped_mk", ""), Integer.parseInt(bundle.getString("", String.valueOf(1))));
    }

    public WrappedKeyData(byte[] bArr, long j, String str, String str2, byte[] bArr2, byte[] bArr3, AuthMetaData authMetaData, String str3, String str4, int i) {
        this.wrappedEp1 = "";
        this.wrappedEp2 = "";
        this.rs1 = bArr;
        this.timestamp = j;
        this.encryptedEp1 = str;
        this.encryptedEp2 = str2;
        this.dkSalt = bArr2;
        this.pzLebox = bArr3;
        this.authMetaData = authMetaData;
        this.wrappedEp1 = str3;
        this.wrappedEp2 = str4;
        this.version = i;
    }

    @Override
    public Bundle toBundle(Bundle bundle) {
        bundle.putByteArray("", this.rs1);
        bundle.putLong("", this.timestamp);
        bundle.putByteArray("", this.dkSalt);
        bundle.putByteArray("", this.pzLebox);
        bundle.putString("auth_type", getAuthMetaDataString());
        bundle.putString("ep1_wrapped_mk", this.wrappedEp1);
        bundle.putString("ep2_wrapped_mk", this.wrappedEp2);
        bundle.putString("", Integer.toString(this.version));
        return super.toBundle(bundle);
    }

    @Override
    public String encodeField(int i) {
        return i == 2 ? this.wrappedEp1 : super.encodeField(i);
    }

    @Override
    public boolean isEmpty() {
        boolean z;
        if (ByteUtils.isEmpty(this.rs1) || TextUtils.isEmpty(this.wrappedEp1) || TextUtils.isEmpty(this.wrappedEp2) || ByteUtils.isEmpty(this.dkSalt)) {
            z = false;
        } else {
            z = true;
        }
        // True when rs1, both wrapped strings and dkSalt are all non-empty; otherwise the parent's
        // test on the encrypted pair decides.
        return !z ? super.isEmpty() : z;
    }

    @Override
    public boolean matches(TokenBase tokenBase) {
        boolean z;
        if (!TextUtils.isEmpty(tokenBase.encodeField(1)) && !TextUtils.isEmpty(this.encryptedEp1)) {
            z = super.matches(tokenBase);
        } else {
            z = false;
        }
        if (!z) {
            // Requiring a non-empty wrappedEp1 keeps two tokens with blank wrapped fields from
            // matching.
            if (!tokenBase.encodeField(2).equals(this.wrappedEp1) || TextUtils.isEmpty(this.wrappedEp1)) {
                return false;
            }
            return true;
        }
        return z;
    }

    @Override
    public boolean unlockWith(TokenCrypto tokenCrypto, boolean z) {
        boolean z2;
        if (!TextUtils.isEmpty(tokenCrypto.getSettings().getStringAt(1)) && !TextUtils.isEmpty(this.encryptedEp1)) {
            z2 = super.unlockWith(tokenCrypto, z);
        } else {
            z2 = false;
        }
        // The wrapped identifier is checked only when z is true; with z false, a mismatch on the
        // encrypted pair is final.
        if (!z2 && z) {
            if (!tokenCrypto.getSettings().getStringAt(2).equals(this.wrappedEp1) || TextUtils.isEmpty(this.wrappedEp1)) {
                return false;
            }
            return true;
        }
        return z2;
    }

    @Override
    public byte[] getEncrypted(OpenSSLManager openSSLManager) {
        // With no wrappedEp2, the parent's decryption is used. Otherwise the key is unwrapped from
        // the Base64-decoded wrappedEp2, and null is returned when hasRs1() or hasPzLebox() is
        // true.
        return TextUtils.isEmpty(this.wrappedEp2) ? super.getEncrypted(openSSLManager) : (hasRs1() || hasPzLebox()) ? null : openSSLManager.unwrapKey(TokenUtil.concatBytes(this.rs1, this.pzLebox), Base64.decode(this.wrappedEp2, 0));
    }

    @Override
    public byte[] decryptWith(byte[] bArr, byte[] bArr2, TokenCrypto tokenCrypto, OpenSSLManager openSSLManager) {
        if (ByteUtils.isEmpty(bArr) || ByteUtils.isEmpty(bArr2)) {
            return null;
        }
        if (TextUtils.isEmpty(tokenCrypto.getSettings().getNameAt(2))) {
            return super.decryptWith(bArr, bArr2, tokenCrypto, openSSLManager);
        }
        byte[] concatBytes = TokenUtil.concatBytes(bArr, bArr2);
        byte[] unwrapKey = openSSLManager.unwrapKey(concatBytes, Base64.decode(tokenCrypto.getSettings().getNameAt(2), 0));
        // A failed unwrap falls back to the parent's password-based decryption of the settings
        // entry at index 1.
        return unwrapKey == null ? super.decryptWith(bArr, bArr2, tokenCrypto, openSSLManager) : unwrapKey;
    }

    @Override
    public String decodeField(int i) {
        return i == 2 ? this.wrappedEp2 : super.decodeField(i);
    }

    @Override
    public boolean isValid() {
        // A token counts as valid with either a wrapped or an encrypted identifier.
        if (TextUtils.isEmpty(this.wrappedEp1)) {
            return super.isValid();
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // The parent check already requires the same class, so the cast below cannot fail.
        if (!super.equals(obj)) {
            return false;
        }
        TokenBase tokenBase = (TokenBase) obj;
        return this.wrappedEp1.equals(tokenBase.encodeField(2)) && this.wrappedEp2.equals(tokenBase.decodeField(2));
    }

    @Override
    public int hashCode() {
        return (((super.hashCode() * 31) + (this.wrappedEp1 != null ? this.wrappedEp1.hashCode() : 0)) * 31) + (this.wrappedEp2 != null ? this.wrappedEp2.hashCode() : 0);
    }

    @Override
    public int getVersion() {
        // Both identifiers present give 1 | 2 = 3, only the wrapped one gives 2, only the
        // encrypted one gives 1, and neither gives 0.
        return TextUtils.isEmpty(this.wrappedEp1) ? super.getVersion() : super.getVersion() | 2;
    }

    @Override
    public String toString() {
        // lengthOf reports 0 for null or empty strings, so missing fields print with length 0.
        return "wrapped ep1: " + this.wrappedEp1 + "-length: " + lengthOf(this.wrappedEp1) + "\nwrapped ep2 : " + this.wrappedEp2 + "-length: " + lengthOf(this.wrappedEp2) + "\n encrypted ep1 " + this.encryptedEp1 + "-length: " + lengthOf(this.encryptedEp1) + "\n encrypted ep2 " + this.encryptedEp2 + "-length: " + lengthOf(this.encryptedEp2) + "" + TokenUtil.encodeBase64(this.pzLebox) + "-length: " + lengthOf(TokenUtil.encodeBase64(this.pzLebox)) + "" + TokenUtil.encodeBase64Unpadded(this.dkSalt) + "-length: " + lengthOf(TokenUtil.encodeBase64Unpadded(this.dkSalt)) + "" + TokenUtil.encodeRs1(this.rs1) + "-length: " + lengthOf(TokenUtil.encodeRs1(this.rs1));
    }
}
