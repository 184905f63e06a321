/*
 * A checked exception that wraps failures to read or open client TLS key storage.
 */
package com.lanrilor.mutualtls;

public class ClientTLSCertificateStorageException extends Exception {

    public ClientTLSCertificateStorageException(final String message, final Exception e) {
        super(message, e);
    }
}
