package com.lanrilor.credentialext.spi;

import java.math.BigInteger;

/**
 * A handle to an RSA private key that stays in the security provider: it names the key and
 * carries its modulus, never the private exponent.
 */
public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {
    private final String keyId;
    private final BigInteger modulus;

    public RSAPrivateKey(String keyId, BigInteger modulus) {
        this.keyId = keyId;
        this.modulus = modulus;
    }

    public String getKeyId() {
        return keyId;
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public BigInteger getPrivateExponent() {
        throw new UnsupportedOperationException("the private key stays in the security provider");
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
