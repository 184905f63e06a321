package com.lanrilor.keymanagement.unifiedpin.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinStore;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.keymanagement.unifiedpin.store.WrappedKeyData;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import app.codec.StringDecoder;

public class RotateTokenTask extends BaseRotationTask implements Callable {
    private static final String TAG = RotateTokenTask.class.getSimpleName();
    private final byte[] rotationKey;
    private final AuthMetaData authMetaData;

    public RotateTokenTask(Context context, byte[] passcode, byte[] rotationKey, AuthMetaData authMetaData) {
        super(context, passcode);
        this.rotationKey = rotationKey;
        this.authMetaData = authMetaData;
    }

    @Override
    public Boolean runRotation() throws Exception {
        Logger.debug("PBERotate", "SITH " + TAG + " rotation called ");
        return super.runRotation();
    }

    @Override
    @SneakyThrows
    boolean rotateKeys(byte[] passcode, SDKContext sdkContext, EscrowKeyManager escrowKeys, UnifiedPinStore store, TokenCrypto crypto, TokenStorage storage) {
        SharedPreferences securePrefs = sdkContext.getSecurePreferences();
        if (securePrefs == null) {
            return false;
        }
        boolean isEscrowRequired = !escrowKeys.isEscrowed() & escrowKeys.isEscrowAllowed();
        final boolean epkdfExists = crypto.isEp1Valid();
        Logger.debug("PBERotate", "SITH isEscrowRequired " + isEscrowRequired + " isEP1Valid " + epkdfExists);

        crypto.getSettings().migrate();
        Logger.debug("PBERotate", "SITH Transaction started !!");

        Bundle bundle;
        if (epkdfExists) {
            bundle = crypto.createBundleWithSalt(rotationKey, passcode, authMetaData, isEscrowRequired);
        } else {
            bundle = crypto.createBundle(rotationKey, authMetaData, isEscrowRequired);
        }
        final WrappedKeyData tokenData = new WrappedKeyData(bundle.getBundle("token_key"));
        Logger.debug("PBERotate", "cache set to new token ");
        storage.storeToken(tokenData);
        storage.setCachedToken(tokenData);

        if (isEscrowRequired) {
            Logger.debug("PBERotate", "setting escrow dataModel from securePrefs");
            // The stored values are read reflectively through SharedPreferences
            Method hostAccessor = SharedPreferences.class.getMethod(StringDecoder.decode("feuUwvntn", '?', '\0'), String.class, String.class);
            Object host;
            try {
                host = hostAccessor.invoke(securePrefs, new Object[]{"host", ""});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            store.setSecret((String) host);
            Method userAgentAccessor = SharedPreferences.class.getMethod(StringDecoder.decode("cbrRtskqk", '\u00da', '\u009f', '\u0003'), String.class, String.class);
            Object userAgent;
            try {
                userAgent = userAgentAccessor.invoke(securePrefs, new Object[]{"userAgent", ""});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            store.setUserId((String) userAgent);
            Method consoleVersionAccessor = SharedPreferences.class.getMethod(StringDecoder.decode("fcqOolbf^", '\u0001', '\u0005'), String.class, String.class);
            Object consoleVersion;
            try {
                consoleVersion = consoleVersionAccessor.invoke(securePrefs, new Object[]{"console_version", ""});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            store.setSalt((String) consoleVersion);
            Method hmacTokenAccessor = SharedPreferences.class.getMethod(StringDecoder.decode("*'5\u001330&*\"", '\u00dd', '\u0003'), String.class, String.class);
            Object hmacToken;
            try {
                hmacToken = hmacTokenAccessor.invoke(securePrefs, new Object[]{"hmacToken", ""});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            store.setToken((String) hmacToken);
            store.setExpiry(securePrefs.getLong("userId", 0));
            Logger.debug("PBERotate", "Escrow has been reset because there was no previous escrow");
            escrowKeys.clearEscrow();
            escrowKeys.setEscrowKey(bundle.getByteArray("escrow_key"));
        }
        return true;

    }

    @Override
    public Object call() throws Exception {
        return runRotation();
    }
}
