package com.lanrilor.util;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CertificateUtils {

    private static final String TAG = "CertificateUtils";
    private static final String CertType = "X.509";

    public static X509Certificate parseCertificate(byte[] certEnc) {
        X509Certificate cert = null;
        if (!ByteUtils.isEmpty(certEnc)) {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance(CertType);
                cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certEnc));
            } catch (CertificateException e) {
                Logger.error(TAG, "Error during X.509 certificate generation", e);
            }
        }
        return cert;
    }

    public static Collection<X509Certificate> parseCertificates(byte[] certEnc) {
        Collection<X509Certificate> certs = null;
        if (!ByteUtils.isEmpty(certEnc)) {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance(CertType);
                certs = (Collection<X509Certificate>)certFactory.generateCertificates(new ByteArrayInputStream(certEnc));
            } catch (CertificateException e) {
                Logger.error(TAG, "Error during X.509 certificate generation", e);
            }
        }
        return certs;
    }
    
    /**
     * Generate SHA-1 fingerprint of certificate passed in parameter.
     * @param cert
     * @return SHA-1 fingerprint of certificate passed in parameter.
     */
    public String sha1Fingerprint(X509Certificate cert) {
        // generate SHA-1 fingerprint
        byte[] enc = null;
        MessageDigest md = null;
        try {
            enc = cert.getEncoded();
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    
        md.reset();
        md.update(enc);
        byte[] sha1hash = md.digest();
    
        return new BigInteger(1, sha1hash).toString(16);
    }

    /**
     * Build certificate chain with the certificate passed in parameter and the first certificate in the trusted issuers
     * list which sign the certificate.
     * @param cert certificate to use for building the chain
     * @param trustedIssuers list of trusted issuers to use in order to build the chain
     * @return certificate chain of certificate passed in parameter with the certificate of the trusted issuer.
     * If no trusted issuer certificate sign the certificate passed in parameter, return null. 
     */
    public List<X509Certificate> buildChainWithIssuer(X509Certificate cert, List<X509Certificate> trustedIssuers) {
        Logger.debug(TAG, "getChainWithIssuerCert");

        try {
            cert.checkValidity();
        } catch (CertificateExpiredException e1) {
            Logger.debug(TAG, "Invalid cert : " + cert.getSubjectDN().getName());
            return null;
        } catch (CertificateNotYetValidException e2) {
            Logger.debug(TAG, "Invalid cert : " + cert.getSubjectDN().getName());
            return null;
        }

        List<X509Certificate> certificateChain = new ArrayList<X509Certificate>();
        certificateChain.add(cert);
        for (X509Certificate trustedIssuer : trustedIssuers) {
            // if certificate issuer and trusted issuer subject DN match,
            // verify signature with trusted issuer public key
            // if verification succeed, add issuer to the certificate chain
            if (cert.getIssuerDN().getName()
                    .equals(trustedIssuer.getSubjectDN().getName())) {
                try {
                    cert.verify(trustedIssuer.getPublicKey());
                    
                    // Add issuer to the certificate chain
                    certificateChain.add(trustedIssuer);
                    
                    Logger.debug(
                            TAG,
                            "Issuer for " + cert.getSubjectDN().getName()
                                    + " found.");
                    break;
                } catch (SignatureException e) {
                    Logger.debug(TAG,
                            "Issuer found, but signature verification failed");
                } catch (InvalidKeyException e) {
                    Logger.debug(TAG,
                            "Issuer found, but signature verification failed");
                } catch (NoSuchAlgorithmException e) {
                    Logger.debug(TAG,
                            "Issuer found, but signature verification failed");
                } catch (NoSuchProviderException e) {
                    Logger.debug(TAG,
                            "Issuer found, but signature verification failed");
                } catch (CertificateException e) {
                    Logger.debug(TAG,
                            "Issuer found, but signature verification failed");
                }
                
            }
        }
        
        if (certificateChain.size() == 1)
            certificateChain = null;

        return certificateChain;
    }

    /**
     * Build certificate chain with the root certificate
     * @param certChain certificate chain
     * @param trustedIssuers trusted issuers list to use for building the chain
     * @return certificate chain with the root certificate
     */
    public List<X509Certificate> buildChainToRoot(X509Certificate[] certChain, List<X509Certificate> trustedIssuers) {
        Logger.debug(TAG, "getCertificateChainUptoRoot");

        if(isChainValid(certChain)) {
            List<X509Certificate> completeCertChain = new ArrayList<X509Certificate>(Arrays.asList(certChain));
            
            X509Certificate correspondingCert = certChain[certChain.length - 1];

            while(!(correspondingCert.getSubjectDN().getName().equals(correspondingCert.getIssuerDN().getName()))){
                boolean cont = false;
                // search for trusted root.
                for (X509Certificate cert : trustedIssuers) {
                    // if certificate issuer and subject DN match,
                    // verify signature with trusted issuer public key
                    if (correspondingCert.getIssuerDN().getName().equals(cert.getSubjectDN().getName())) {
                        try {
                            correspondingCert.verify(cert.getPublicKey());

                            // Add issuer to the certificate chain
                            completeCertChain.add(cert);
                            
                            Logger.debug(TAG, "Issuer for " + correspondingCert.getSubjectDN().getName() + " found.");
                            correspondingCert = cert;
                            cont = true;
                            break;
                        } catch (SignatureException e) {
                            Logger.debug(TAG, "Issuer found, but signature verification failed");
                        } catch (InvalidKeyException e) {
                            Logger.debug(TAG, "Issuer found, but signature verification failed");
                        } catch (NoSuchAlgorithmException e) {
                            Logger.debug(TAG, "Issuer found, but signature verification failed");
                        } catch (NoSuchProviderException e) {
                            Logger.debug(TAG, "Issuer found, but signature verification failed");
                        } catch (CertificateException e) {
                            Logger.debug(TAG, "Issuer found, but signature verification failed");
                        }
                    }
                }
                if(!cont) {
                    Logger.error(TAG, "Unable to complete the chain");
                    return null;
                }
            }
            
            return completeCertChain;
        }

        return null;
    }

    /**
     * Verifies that every certificate in the chain is signed by the next one and that
     * all certificates in the chain are currently valid.
     */
    public boolean isChainValid(X509Certificate[] certChain){
        boolean chainValid = false;
        String dn = certChain[0].getSubjectDN().getName();
        Logger.debug(TAG, "isChainValid called for " + dn + " with chain length: " + certChain.length);

        try {
            for (int i = 0; i < certChain.length - 1; i++) {
                X509Certificate cert = certChain[i];
                cert.verify(certChain[i+1].getPublicKey());
                cert.checkValidity();
            }
            X509Certificate lastCert = certChain[certChain.length - 1];
            lastCert.checkValidity();
            chainValid = true;

            Logger.debug(TAG, "Chain for " + dn + " is valid");
        } catch (CertificateExpiredException e) {
            Logger.error(TAG, "Cert chain for " + dn + " not valid. " + e.toString());
            chainValid = false;
        } catch (CertificateNotYetValidException e) {
            Logger.error(TAG, "Cert chain for " + dn + " not valid. " + e.toString());
            chainValid = false;
        } catch (SignatureException e) {
            Logger.debug(TAG, "Exception while validating cert chain for " + dn + e.toString());
            chainValid = false;
        } catch (CertificateException e) {
            Logger.debug(TAG, "Exception while validating cert chain for " + dn + e.toString());
            chainValid = false;
        } catch (NoSuchAlgorithmException e) {
            Logger.debug(TAG, "Exception while validating cert chain for " + dn + e.toString());
            chainValid = false;
        } catch (InvalidKeyException e) {
            Logger.debug(TAG, "Exception while validating cert chain for " + dn + e.toString());
            chainValid = false;
        } catch (NoSuchProviderException e) {
            Logger.debug(TAG, "Exception while validating cert chain for " + dn + e.toString());
            chainValid = false;
        }

        return chainValid;  
    }

    public boolean isCaCertificate(X509Certificate cert){
        boolean hasBasicConstraints = cert.getBasicConstraints() != -1;
        boolean[] keyUsages = cert.getKeyUsage();
        boolean canSign = keyUsages != null && keyUsages[5];

        Logger.debug(TAG, "Verifying CA Certificate using basic constraints extensions and key usage: "
                + (hasBasicConstraints && canSign));

        return hasBasicConstraints && canSign;
    }

    public boolean isChainTrusted(X509Certificate[] certChain, List<X509Certificate> trustedCerts) {
        boolean trusted = false;
        String dn = certChain[0].getSubjectDN().getName();
        Logger.debug(TAG, "isTrusted called for " + dn + " with chain length: " + certChain.length);

        // Check if any cert of the provided chain matches one of the trusted certificates.

        if(isChainValid(certChain)) {
            for(int i = certChain.length - 1; i >= 0; i--){
                X509Certificate providedChainCert = certChain[i];
                for (X509Certificate trustStoreCert : trustedCerts) {
                    if (Arrays.equals(providedChainCert.getSignature(), trustStoreCert.getSignature())) {
                        Logger.debug(TAG, "Cert in provided chain found in trust store. Cert chain is valid.");
                        return true;
                    }
                }
            }

            // None of the certs in the provided chain were found in the trust store.
            // Now we check if any of the trust store certs are the signers for the supplied chain.
            // Note: It is assumed that the chain provided is intact.

            X509Certificate lastCert = certChain[certChain.length - 1];

            for (X509Certificate trustStoreCert : trustedCerts) {
                if (lastCert.getIssuerDN().getName().equals(trustStoreCert.getSubjectDN().getName())) {
                    try {
                        lastCert.verify(trustStoreCert.getPublicKey());
                        trusted = true;
                        Logger.debug(TAG, "Issuer found for: " + dn + " in trust store. Cert chain is trusted.");
                        return true;
                    } catch (SignatureException e) {
                        Logger.debug(TAG, "Issuer name matched, but not signature. Continuing to check for right issuer");
                    } catch (CertificateException e) {
                        Logger.debug(TAG, "Issuer name matched, but not signature. Continuing to check for right issuer");
                    } catch (NoSuchAlgorithmException e) {
                        Logger.debug(TAG, "Issuer name matched, but not signature. Continuing to check for right issuer");
                    } catch (InvalidKeyException e) {
                        Logger.debug(TAG, "Issuer name matched, but not signature. Continuing to check for right issuer");
                    } catch (NoSuchProviderException e) {
                        Logger.debug(TAG, "Issuer name matched, but not signature. Continuing to check for right issuer");
                    }
                }
            }
        }
        
        Logger.debug(TAG, dn + " is not trusted");
        return trusted;
    }
    
    public boolean isSpoofed(X509Certificate cert) {
        String subjectCN = cert.getSubjectDN().getName();
        boolean foundSuspiciousName = false;
        if (!TextUtils.isEmpty(subjectCN)) {
            foundSuspiciousName = isSuspiciousName(subjectCN);
        }
        if (foundSuspiciousName) {
            Logger.error(TAG, "Certificate is spoofed considering the subject distinguished name in the cert.");
            return true;
        } else {
            try {
                Collection<List<?>> subjectAlternateNames = cert.getSubjectAlternativeNames();
                if (subjectAlternateNames != null) {
                    for (List<?> list : subjectAlternateNames) {
                        int type = (Integer) list.get(0);
                        if (type == 1) {
                            //type 1 for email
                            String email = (String) list.get(1);
                            if (!TextUtils.isEmpty(email)) {
                                foundSuspiciousName = isSuspiciousName(email);
                            }
                            if (foundSuspiciousName) {
                                Logger.error(TAG, "Certificate is spoofed considering the subject alternative name in the cert..");
                                return true;
                            }
                        }
                    }
                }
            } catch (CertificateParsingException e) {
                Logger.error(TAG, "Unable to get SAN to check for spoofing attack. " + e);
            }
        }
        
        return false;
    }
    
    /**
     * Searches for null, newline or non-printable ascii characters in the string.
     *
     * @param name the string to search for.
     * @return true if the name contains a null character, a newline or a non-printable character.
     */
    private boolean isSuspiciousName(String name) {
        return name.indexOf('\u0000') >= 0 || name.indexOf('\n') >= 0 || !StringUtils.isPrintableAscii(name);
    }
}
