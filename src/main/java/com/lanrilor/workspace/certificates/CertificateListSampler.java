/*
 * Gathers the certificates stored through CertificateDbAdapter into the public certificates list,
 * which CertificateListSerializer reads. A definition with a non-empty password is opened as a
 * PKCS12 key store and yields one entry per alias, with entryType 1. Any other definition is
 * parsed as a single X.509 certificate and keeps entryType 0. Each entry stores the subject name,
 * its UTF-8 bytes and their length, the certificate type and the encoded form.
 */
package com.lanrilor.workspace.certificates;

import android.util.Log;

import com.lanrilor.bizlib.db.CertificateDbAdapter;
import com.lanrilor.bizlib.interrogator.BaseSampler;
import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.interrogator.SampleSource;
import com.lanrilor.interrogator.SamplerType;
import com.lanrilor.launcher.WorkspaceApp;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class inherits BaseSampler. It collects the stored certificates for the
 * certificate list serializer.
 */
public class CertificateListSampler extends BaseSampler {
    public final List<CertificateEntry> certificates = new ArrayList<>();

    public CertificateListSampler() {
        super(SamplerType.CERTIFICATE_LIST);
    }

    @Override
    protected SampleSource createSource() {
        return new CertificateListSerializer(this);
    }

    @Override
    protected void collect() {
        try {
            // Any exception stops the loop, so the list keeps only the certificates added before
            // the failing definition.
            synchronized (certificates) {
                certificates.clear();

                CertificateDbAdapter certificateDbAdapter = new CertificateDbAdapter(WorkspaceApp.getAppContext());
                List<? extends CertificateDefinition> certificateDefinitions = certificateDbAdapter.getCertificates();

                for (CertificateDefinition point : certificateDefinitions) {
                    String password = point.getPassword();
                    // A null or empty password is the only sign of plain X.509 data; with a
                    // password set, the same decoded bytes must form a PKCS12 store.
                    boolean isPkcs12Certificate = password != null && password.length() > 0;

                    if (isPkcs12Certificate) {
                        addPkcs12Certificates(point);
                        continue;
                    }

                    X509Certificate certificate = null;
                    ByteArrayInputStream certificateInputStream = new ByteArrayInputStream(point.getDecodedData());
                    CertificateFactory cetificateFactory = CertificateFactory.getInstance("X509");
                    // Malformed data makes generateCertificate throw, which also abandons every
                    // later definition.
                    certificate = (X509Certificate) cetificateFactory.generateCertificate(certificateInputStream);
                    addCertificate(certificate, new CertificateEntry());
                }
            }
        } catch (Exception e) {
            Log.e("LanriLor", "There was an error getting certificate data",
                    e);
        }
    }

    /**
     * Helper method to parse and add a PCKS12 certificate
     *
     * @param point - the stored certificate definition
     * @throws Exception
     */
    private void addPkcs12Certificates(CertificateDefinition point)
            throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A wrong password or a damaged store makes load throw, with the same effect on the
        // remaining definitions.
        store.load(
                new ByteArrayInputStream(point.getDecodedData()),
                point.getPassword().toCharArray());
        for (String alias : Collections.list(store.aliases())) {
            CertificateEntry entry = new CertificateEntry();
            X509Certificate certificate = null;
            entry.entryType = 1;
            // For a key entry, getCertificate gives the first certificate of its chain; it returns
            // null when the alias holds no certificate, and addCertificate then skips that alias.
            certificate = (X509Certificate) store.getCertificate(alias);
            addCertificate(certificate, entry);
        }
    }

    /**
     * Helper method to fill an entry from a certificate and add it to the list
     *
     * @param certificate - the certificate to add
     * @param entry - the entry to fill
     * @throws Exception
     */
    private void addCertificate(X509Certificate certificate,
                                CertificateEntry entry) throws Exception {
        // A null certificate or entry is ignored without any message.
        if (certificate != null && entry != null) {
            entry.subjectName = certificate.getSubjectDN().getName();
            entry.certificateType = certificate.getType();
            // The lengths are cast to short, so a subject name or an encoding longer than 32767
            // bytes is stored as a negative value.
            entry.subjectNameLength = (short) certificate.getSubjectDN().getName().getBytes("UTF-8").length;
            entry.subjectNameBytes = certificate.getSubjectDN().getName().getBytes("UTF-8");
            entry.encodedCertificate = certificate.getEncoded();
            entry.encodedLength = (short) certificate.getEncoded().length;

            certificates.add(entry);
        }
    }
}
