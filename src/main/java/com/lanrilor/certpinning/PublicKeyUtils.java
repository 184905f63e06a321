/*
 * Compares two public keys by value where it can: RSA keys by exponent and modulus, EC keys by
 * public point and domain parameters, and any other same-algorithm pair by encoded bytes. Keys
 * whose algorithm names differ are never equal.
 */
package com.lanrilor.certpinning;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

class PublicKeyUtils {

    static boolean keysEqual(PublicKey publicKey, PublicKey publicKey2) {
        if (!publicKey.getAlgorithm().equals(publicKey2.getAlgorithm())) {
            return false;
        }
        // The structural comparison needs both keys to implement the same interface; a mixed pair
        // falls through to the byte comparison.
        if (publicKey instanceof RSAPublicKey && publicKey2 instanceof RSAPublicKey) {
            return rsaKeysEqual(((RSAPublicKey) publicKey), (RSAPublicKey) publicKey2);
        }
        if (publicKey instanceof ECPublicKey && publicKey2 instanceof ECPublicKey) {
            return ecKeysEqual((ECPublicKey) publicKey, (ECPublicKey) publicKey2);
        }
        return Arrays.equals(publicKey.getEncoded(), publicKey2.getEncoded());
    }

    private static boolean ecKeysEqual(ECPublicKey ecPublicKey, ECPublicKey ecPublicKey2) {
        boolean z = false;

        // EC keys match only when the point W and the curve's order, generator, cofactor and curve
        // all match; the parameters are read only after the points match.
        if (ecPublicKey.getW().equals(ecPublicKey2.getW())) {
            ECParameterSpec params = ecPublicKey.getParams();
            ECParameterSpec params2 = ecPublicKey2.getParams();
            z = params.getOrder().equals(params2.getOrder())
                    && params.getGenerator().equals(params2.getGenerator())
                    && params.getCofactor() == params2.getCofactor()
                    && params.getCurve().equals(params2.getCurve());
        }
        return z;
    }

    private static boolean rsaKeysEqual(RSAPublicKey first, RSAPublicKey second) {
        // RSA keys match only when both the public exponent and the modulus are equal.
        if (!first.getPublicExponent().equals(second.getPublicExponent())) {
            return false;
        }
        return first.getModulus().equals(second.getModulus());
    }
}
