package com.lanrilor.revocationcheck;

import android.support.annotation.Keep;

import com.lanrilor.util.Logger;
import com.lanrilor.util.PemUtils;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Marked to survive code shrinking; instances are handed to the OpenSSL validation call in
 * RevocationChecker.
 */
@Keep
public class CertificateChainAsList
{
     /**
      * Synchronized so single adds, reads and removals from different threads don't interleave
      * inside the list.
      */
     private final List<Certificate> certificates = Collections.synchronizedList(new ArrayList<Certificate>());

     public CertificateChainAsList()
     {
     }

     public CertificateChainAsList(List<X509Certificate> certificateList)
     {
          this();
          // Order is kept, so index 0 is the first certificate of the given list.
          for (X509Certificate certificate: certificateList) {
               addCertificate(certificate);
          }
     }

     /**
      * add additional certificate in a chain
      * @param certificate to add into the chains
      */
     public void addCertificate(Certificate certificate)
     {
          certificates.add(certificate);
     }

     /**
      * get a certificate
      * @param index index of certificate
      * @return a pem byte array of the recipient certificate, null if the certificate is not found or we encountered an exception
      */
     public byte[] getCertificate(int index)
     {
          // An index outside 0 to getSize()-1 throws rather than returning null; null comes only
          // from a stored null element or an encoding failure.
          Certificate certificate = certificates.get(index);
          byte[] certificateBytes = null;
          if (certificate != null)
          {
               try
               {
                    certificateBytes = PemUtils.toPemBytes(certificate);
               }
               catch (CertificateEncodingException certificateEncodingException)
               {
                    Logger.error(CertificateChainAsList.class.getSimpleName(), "unable to retrieve recipient certificate due to bad encoding, return null", certificateEncodingException);
               }
               catch (IOException ioException)
               {
                    Logger.error(CertificateChainAsList.class.getSimpleName(), "unable to retrieve recipient certificate returning null", ioException);
               }
          }
          return certificateBytes;
     }

     public int getSize()
     {
          return certificates.size();
     }

     /**
      * remove a certificate
      * @param index of certificate to remove
      */
     public void removeCertificate(int index)
     {
          // Later certificates shift down by one, so indexes held by callers change.
          certificates.remove(index);
     }
}
