/*
 * Declares reading stored X.509 certificates and aliases, checking an alias, and adding a
 * certificate under one.
 */
package com.lanrilor.sdk.certificate;

import java.security.cert.X509Certificate;
import java.util.List;

public interface CertificateStore {

    List<X509Certificate> getCertificates();

    List<String> getAliases();

    boolean hasAlias(String alias);

    int addCertificate(String alias, X509Certificate certificate);
}
