/*
 * Exports the device's derived credential to SDK storage. It registers a key store provider, opens
 * the key store whose type is chosen from the given storage key, serializes it with its password,
 * and saves the result as JSON under that same key. Callers construct once and call fetch, which
 * returns one TaskResult instance that each call overwrites. The result is success with code 50
 * only when a non-empty key store was saved, and code 72 or 49 otherwise. loadKeyStore and
 * saveToSdk are protected so subclasses can replace the key store source or the destination.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.core.task.TaskResult;
import com.lanrilor.credentialext.spi.provider.DerivedCredentialsKeyStoreProvider;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DerivedCredentialFetcher {

    public static final String TAG = DerivedCredentialFetcher.class.getSimpleName();

    private final String keyStoreType;

    protected final Context context;

    private final SDKContext sdkContext;

    private TaskResult result;

    private DerivedCredentialsKeyStoreProvider keyStoreProvider;

    public DerivedCredentialFetcher(SDKContext sdkContext, String keyStoreType) throws IllegalArgumentException {
        this.sdkContext = sdkContext;
        this.context = sdkContext.getContext();
        keyStoreProvider = new DerivedCredentialsKeyStoreProvider();
        this.result = new TaskResult();
        // Position 1 gives this provider top preference, so the alias-named types requested in
        // loadKeyStore resolve to it; a provider with the same name already installed is not added
        // again.
        Security.insertProviderAt(keyStoreProvider, 1);
        this.keyStoreType = keyStoreType;
    }

    private void setResult(boolean isSuccess, int resultCode, Object payload)
    {
        result.setSuccess(isSuccess);
        result.setResultCode(resultCode);
        result.setPayload(payload);
    }

    private static String getCertificateAlias(String keyStoreType)
    {
        String alias;
        switch(keyStoreType)
        {
            case "smimeSigningCertAlias":
                alias = "LanriLorDerivedCredentialSignature";
                break;
            case "smimeEncryptionCertAlias":
                alias = "LanriLorDerivedCredentialEncryption";
                break;
            // Any key other than the two S/MIME ones falls back to the authentication type.
            default:
                alias = "LanriLorDerivedCredentialAuthentication";
                break;
        }
        return alias;
    }

    public TaskResult fetch()
    {
        // The provider's static context has to be set before it is asked whether a key store is
        // configured.
        DerivedCredentialsKeyStoreProvider.setContext(context);
        if(!keyStoreProvider.isKeyStoreConfigured())
        {
            setResult(false, 72, "empty_password");
            return result;
        }
        String keyStorePassword = keyStoreProvider.getKeyStorePassword();
        if(TextUtils.isEmpty(keyStorePassword))
        {
            setResult(false, 49, "empty_password");
            return result;
        }
        try
        {
            KeyStore keyStore = loadKeyStore(keyStorePassword);
            // A key store with no aliases is reported as empty rather than exported, with the same
            // code 49 as a missing password.
            if(keyStore == null || keyStore.aliases() == null || !keyStore.aliases().hasMoreElements())
            {
                setResult(false, 49, "empty_keystore");
                return result;
            }
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            keyStore.store(byteOutputStream, keyStorePassword.toCharArray());

            JSONObject certKeyStoreJSON = new JSONObject();
            // The serialized bytes go out as Base64 with the password stored beside them, so a
            // reader can reopen the store.
            certKeyStoreJSON.put("Pkcs12", Base64.encodeToString(byteOutputStream.toByteArray(), Base64.DEFAULT));
            certKeyStoreJSON.put("Password", keyStorePassword);
            saveToSdk(certKeyStoreJSON);

            setResult(true, 50, Boolean.TRUE);
        }
        catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | JSONException | IOException e)
        {
            Logger.error(TAG, "Exception in fetching p12 ", e);
            setResult(false, 49, "empty_keystore");
        }

        return result;
    }

    /**
     * Loads the key store of the type matching the configured alias.
     */
    protected KeyStore loadKeyStore(String password) throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance(getCertificateAlias(keyStoreType));
        keyStore.load(null, password.toCharArray());
        return keyStore;
    }

    protected void saveToSdk(JSONObject derivedCredentialJson) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        sdkContext.getStorage().storeJsonData(keyStoreType, derivedCredentialJson);
    }
}
