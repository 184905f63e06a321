package com.lanrilor.keymanagement.unifiedpin.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinStore;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.util.Logger;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class UnifiedInputRotationTask extends BaseRotationTask implements Callable {
    private final TokenBase newToken;
    private static final String TAG = UnifiedInputRotationTask.class.getSimpleName();

    public UnifiedInputRotationTask(final Context context, final byte[] passcode, TokenBase newToken) {
        super(context, passcode);
        this.newToken = newToken;
    }

    @Override
    public Boolean runRotation() throws Exception {
        Logger.debug("PBERotate", "SITH " + TAG + " rotation called ");
        Boolean result = false;
        if (!newToken.isEmpty()) {
            Logger.debug("PBERotate", "PBE: newToken is invalid UnifiedInputRotationTask return false");
        } else {
            result = super.runRotation();
        }
        return result;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    boolean rotateKeys(byte[] publicKey, SDKContext sdkContext, EscrowKeyManager manager, UnifiedPinStore escrowKeyManager, TokenCrypto cryptoUtil, TokenStorage pinStore) {
        try {
            // first the cache is set to the new token, then escrow is checked
            boolean isSuccess = false;

            SharedPreferences sharedPreferences = sdkContext.getSecurePreferences();
            if (sharedPreferences == null) {
                return false;
            } else {
                cryptoUtil.getSettings().beginTransaction();
                Logger.debug("PBERotate", "SITH Transaction started !!");
                cryptoUtil.saveToken(newToken);
                pinStore.setCachedToken(newToken);
                Logger.debug("PBERotate", "cache set to new token ");
                boolean isEscrowed = manager.isEscrowed();

                if (isEscrowed) {
                    byte[] escrowKey = cryptoUtil.signToken(newToken);
                    isEscrowed = (publicKey.equals(escrowKey));
                }

                Logger.debug("PBERotate", "SITH isEscrowRequired " + isEscrowed);

                if (manager.isEscrowAllowed() && !isEscrowed) {
                    Logger.debug("PBERotate", "setting escrow dataModel from securePrefs");

                    Method secrete = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00d0', '\u0005'), String.class, String.class);

                    // Invoke Method
                    Object[] args = {"host", ""};
                    Object obHost;
                    try {
                        obHost = secrete.invoke(sharedPreferences, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }

                    escrowKeyManager.setSecret((String) obHost);

                    Method userId = SharedPreferences.class.getMethod(StringDecoder.decode("", 'D', '\u00c5', '\u0003'), String.class, String.class);
                    // Invoke Method
                    Object[] args1 = {"userAgent", ""};
                    Object obUserId;
                    try {
                        obUserId = userId.invoke(sharedPreferences, args1);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }

                    escrowKeyManager.setUserId((String) obUserId);

                    Method salt = SharedPreferences.class.getMethod(StringDecoder.decode("", '\r', '\u00df', '\0'), String.class, String.class);

                    // Invoke Method
                    Object[] args2 = {"console_version", ""};
                    Object obSalt;
                    try {
                        obSalt = salt.invoke(sharedPreferences, args2);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }

                    escrowKeyManager.setSalt((String) obSalt);

                    Method tokenHmac = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00d3', '\u00ed', '\u0003'), String.class, String.class);

                    // Invoke Method
                    Object[] args3 = {"hmacToken", ""};
                    Object obTokenHmac;
                    try {
                        obTokenHmac = tokenHmac.invoke(sharedPreferences, args3);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }

                    escrowKeyManager.setToken((String) obTokenHmac);
                    escrowKeyManager.setExpiry(sharedPreferences.getLong("userId", 0L));
                    manager.clearEscrow();
                    Logger.debug("PBERotate", "SITH Escrow has been reset");
                    manager.setEscrowKey(cryptoUtil.decryptToken(newToken));
                }

                isSuccess = true;
            }
            return isSuccess;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public Object call() throws Exception {
        return runRotation();
    }

    // rethrows any checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
