/*
 * Hands a certificate definition to the system certificate installer activity by building an
 * android.credentials.INSTALL intent on a background thread. install picks the path. A non-blank
 * password means the data is a PKCS#12 bundle: it is loaded, copied entry by entry into a fresh
 * PKCS#12 store under thumbprint-based aliases, re-encoded with the caller's pin and attached as
 * the PKCS12 extra. Otherwise the data is parsed as one X.509 certificate and attached as the CERT
 * extra. Both paths name the credential from the definition's name, and toAliasName holds the rule
 * that shapes such names.
 */
package com.lanrilor.bizlib.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Responsible for installing the certificate at the OS level.
 */
public class CertificateInstaller
{
    /**
     * Both certDef and context are checked for null before any work. The method returns at once
     * while a new thread builds and launches the intent. Example: a password of "  " trims to
     * empty, so the X.509 path is taken.
     */
    public static void install(final Context context, CertificateDefinitionAnchorApp certDef, final String pin)
    {
        ArgumentChecks.checkNotNull(certDef);
        ArgumentChecks.checkNotNull(context);

        if(certDef.getPassword() != null && certDef.getPassword().trim().length() > 0)
        {
            installPkcs12Async(context, certDef, pin);
        }
        else
        {
            installX509Async(context, certDef);
        }
    }

    private static void installPkcs12Async(final Context context, final CertificateDefinitionAnchorApp certDef, final String pin)
    {
        // The keystore is built off the calling thread. Any failure inside buildPkcs12Intent
        // yields null, and then no activity is started.
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = buildPkcs12Intent(context, certDef, pin);
                if(intent != null)
                {
                    context.startActivity(intent);
                }
            }
        }).start();
    }

    private static void installX509Async(final Context context, final CertificateDefinitionAnchorApp certDef)
    {
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // buildX509Intent always returns an intent, so this start runs even after a parse
                // failure; in that case the intent lacks the extras.
                Intent intent = buildX509Intent(certDef);
                if(intent != null)
                {
                    context.startActivity(intent);
                }
            }
        }).start();
    }

    @SuppressWarnings("UnusedDeclaration")
    private static Intent buildPkcs12Intent(Context context, CertificateDefinitionAnchorApp certDef, final String pin)
    {
        Intent intent = null;
        if (certDef != null)
        {
            try
            {
                KeyStore snapshotStore = KeyStore.getInstance("PKCS12");
                // The same password opens the source bundle and, in copyKeyStore, protects every
                // copied entry. A wrong password or bad data throws here and is caught below,
                // which leaves the intent null.
                snapshotStore.load(new ByteArrayInputStream(certDef.getDecodedData()), certDef.getPassword().toCharArray());

                KeyStore keyStore = copyKeyStore(snapshotStore, certDef.getPassword().toCharArray(), certDef.getThumbprint());
                if (keyStore != null)
                {
                    intent = buildSystemInstallIntent(keyStore, certDef.getName(), pin);
                }
            }
            catch (Exception ex)
            {
                // Every exception from this block ends here and is only logged at debug level,
                // including a null pin reaching buildSystemInstallIntent.
                Logger.debug("Could not install the keys from the keystore.");
            }
        }

        return intent;
    }

    private static Intent buildSystemInstallIntent(KeyStore keyStore, String certificateName, String pin)
    {
        // Names the certinstaller package's CertInstallerMain class explicitly instead of letting
        // the system resolve the action.
        Intent intent = new Intent("android.credentials.INSTALL");
        intent.setClassName("com.android.certinstaller", "com.android.certinstaller.CertInstallerMain");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            // The copied store is serialized under the pin, which becomes the password the
            // installer asks for. A store failure is only logged, so the intent still carries
            // whatever bytes were written, possibly none.
            keyStore.store(baos, pin.toCharArray());
        }
        catch (KeyStoreException kse)
        {
            Logger.error("KeyStoreException during creation of System Install Intent" + kse.getMessage());
        }
        catch (NoSuchAlgorithmException nsaex)
        {
            Logger.error("NoSuchAlgorithmException during creation of System Install Intent" + nsaex.getMessage());
        }
        catch (CertificateException cex)
        {
            Logger.error("CertificateException during creation of System Install Intent" + cex.getMessage());
        }
        catch (IOException ioex)
        {
            Logger.error("IOException during creation of System Install Intent" + ioex.getMessage());
        }

        byte[] keyChainBytes = baos.toByteArray();

        try
        {
            baos.close();
        }
        catch (IOException e)
        {
            Logger.error("IOException during close of baos in System Install Intent" + e.getMessage());
        }
        Logger.debug("PKCS12 cert name " + certificateName);

        // The installer reads the alias from the "name" extra and the bundle bytes from the
        // "PKCS12" extra.
        intent.putExtra("name", certificateName);
        intent.putExtra("PKCS12", keyChainBytes);

        return intent;
    }

    private static Intent buildX509Intent(CertificateDefinitionAnchorApp certDef)
    {
        Intent intent = new Intent("android.credentials.INSTALL");
        intent.setClassName("com.android.certinstaller", "com.android.certinstaller.CertInstallerMain");

        // Declared outside the try so the finally block can close it.
        ByteArrayInputStream certificateBytes = null;

        try
        {
            certificateBytes = new ByteArrayInputStream(certDef.getDecodedData());
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            // generateCertificate reads one certificate from the stream, and a malformed one
            // throws CertificateException; getEncoded then gives its DER bytes.
            X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(certificateBytes);

            intent.putExtra("name", certDef.getName());
            intent.putExtra("CERT", certificate.getEncoded());
        }
        catch (CertificateException e)
        {
            // On failure the intent is returned without the name and CERT extras.
            Logger.error("The certificate from the console could not be cast as an X509. Failing to install cert.", e);
        }
        finally
        {
            if(certificateBytes != null)
            {
                try
                {
                    certificateBytes.close();
                }
                catch (IOException e)
                {
                    Logger.warn("Error in closing input stream.");
                }
            }
        }

        return intent;
    }

    /**
     * Turns a certificate file name into an alias of at most 32 characters. The part after the
     * last dot is cut when that dot is not the first character, the remaining dots are removed,
     * and a longer result is cut to 32 characters and trimmed. Null or empty input returns null.
     * Example: "my.device.cert.pfx" becomes "mydevicecert", and ".p12" becomes "p12".
     */
    public static String toAliasName(String certName)
    {
        String aliasName = null;

        if (!TextUtils.isEmpty(certName))
        {
            aliasName = certName;

            // Strip the file extension, then any remaining dots
            int dotPos = certName.lastIndexOf(".");
            if (dotPos > 0)
            {
                aliasName = certName.substring(0, dotPos);
            }
            aliasName = aliasName.replaceAll("\\.", "");
            if (aliasName.length() > 32)
            {
                // trim runs after the cut, so the result can end up shorter than 32 characters.
                aliasName = aliasName.substring(0, 32).trim();
            }
        }

        return aliasName;
    }

    private static KeyStore copyKeyStore(KeyStore original, char[] originalPassword, String thumbprint)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException
    {
        KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(originalPassword);

        KeyStore newKeyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream initialises an empty store; setEntry throws KeyStoreException
        // on a store that was never loaded.
        newKeyStore.load(null, null);

        // Collections.list copies the alias enumeration into a list so a for-each loop can walk
        // it.
        for (String alias : Collections.list(original.aliases()))
        {
            Logger.debug("The following alias exists in the keystore: " + alias);

            try
            {
                try
                {
                    copyEntry(thumbprint, passwordProtection, newKeyStore, original.getEntry(alias, passwordProtection), true);
                }
                // Entries that cannot be read with a password are read without one.
                catch (UnsupportedOperationException uoe)
                {
                    // The retry passes false, so a trusted certificate read this way is stored
                    // under CACERT_ instead of USRCERT_.
                    copyEntry(thumbprint, passwordProtection, newKeyStore, original.getEntry(alias, null), false);
                }
            }
            catch (UnrecoverableEntryException uee)
            {
                Logger.error("The keystore entry was not found.", uee);

                // Clearing the reference means buildPkcs12Intent builds no intent.
                newKeyStore = null;
            }
        }

        return newKeyStore;
    }

    /**
     * Each entry is stored under a prefix plus the same thumbprint, so a second entry of the same
     * kind replaces the first. Entries that are neither private keys nor trusted certificates,
     * such as secret keys, are dropped. Example: thumbprint "AB12" gives the alias "USRPKEY_AB12"
     * for a private key.
     */
    private static void copyEntry(String thumbprint, KeyStore.PasswordProtection passwordProtection, KeyStore newKeyStore,
                                  KeyStore.Entry entry, boolean userCertificate)
            throws KeyStoreException
    {
        if (entry instanceof KeyStore.PrivateKeyEntry)
        {
            newKeyStore.setEntry ("USRPKEY_" + thumbprint, entry, passwordProtection);
            Logger.debug("Added the private key to the keystore USRPKEY_" + thumbprint);
        }
        else if(entry instanceof KeyStore.TrustedCertificateEntry)
        {
            String prefix = userCertificate ? "USRCERT_" : "CACERT_";
            newKeyStore.setEntry (prefix + thumbprint, entry, passwordProtection);
            Logger.debug("Added the certificate to the keystore USRCERT_" + thumbprint);
        }
    }
}
