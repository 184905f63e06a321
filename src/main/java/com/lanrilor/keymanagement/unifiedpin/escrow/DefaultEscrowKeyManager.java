package com.lanrilor.keymanagement.unifiedpin.escrow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.codec.StringDecoder;

import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinStore;
import com.lanrilor.sdk.configuration.ConfigurationProvider;
import com.lanrilor.sdk.configuration.SettingsValues;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class DefaultEscrowKeyManager implements EscrowKeyManager {
    private byte[] escrowKey = null;
    private final Context context;
    private final SharedPreferences preferences;

    public enum Result {
        NO_ESCROW,
        SUCCESS,
        INCORRECT_HMAC,
        FAILURE
    }

    public DefaultEscrowKeyManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    private byte[] getEscrowKey() {
        return this.escrowKey;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void setEscrowKey(byte[] bArr) throws IllegalAccessException, NoSuchMethodException {
        try {
            SharedPreferences sharedPreferences = this.preferences;
            // Method looked up by an encoded name; its result is used as the preferences editor
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00b2', '\u00ef', '\u0003'));
            Object[] args = new Object[0];
            Object editor;
            try {
                editor = method.invoke(sharedPreferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putBoolean("passcode_escrowed", false).commit();
            this.escrowKey = AesCipher.deriveKey(bArr, (Integer) 100);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isEscrowed() {
        return this.preferences.getBoolean("passcode_escrowed", false);
    }

    @Override
    public String fetchEscrowKey(Context context, UnifiedPinStore unifiedPinStore) {
        String str;
        try {
            FetchEscrowedKeyMessage fetchEscrowedKeyMessage = new FetchEscrowedKeyMessage(context, unifiedPinStore.getExpiry(), unifiedPinStore.getSecret(), unifiedPinStore.getToken(), unifiedPinStore.getUserId(), unifiedPinStore.getSalt());
            fetchEscrowedKeyMessage.send();
            str = fetchEscrowedKeyMessage.getKey();
        } catch (Exception unused) {
            Logger.error("PBEChannelToken", "Unable to fetch the escrowed key");
            str = null;
        }
        Logger.debug("PBEChannelToken", "fetchEscrowKey fetch escrow got key " + (!TextUtils.isEmpty(str)));
        return str;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public Result sendEscrowKey(Context context, UnifiedPinStore unifiedPinStore) {
        try {
            Result result;
            byte[] escrowKey = getEscrowKey();
            if (ByteUtils.isEmpty(escrowKey)) {
                result = Result.NO_ESCROW;
            } else {
                Logger.debug("PBEChannelToken", "SITH sendEscrowKey doing escrow");
                PostEscrowKeyMessage postEscrowKeyMessage = new PostEscrowKeyMessage(context, unifiedPinStore.getExpiry(), unifiedPinStore.getSecret(), escrowKey, unifiedPinStore.getToken(), unifiedPinStore.getUserId(), unifiedPinStore.getSalt());
                postEscrowKeyMessage.send();
                int responseStatusCode = postEscrowKeyMessage.getResponseStatusCode();
                if (responseStatusCode != 200) {
                    if (responseStatusCode != 403) {
                        result = Result.FAILURE;
                    } else {
                        result = Result.INCORRECT_HMAC;
                    }
                } else {
                    result = Result.SUCCESS;
                    SharedPreferences sharedPreferences = this.preferences;
                    // Method looked up by an encoded name; its result is used as the preferences editor
                    Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", '!', '\u00d4', '\0'));
                    Object[] args = new Object[0];
                    Object editor;
                    try {
                        editor = method.invoke(sharedPreferences, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    ((SharedPreferences.Editor) editor).putBoolean("passcode_escrowed", true).commit();
                    Arrays.fill(escrowKey, (byte) 0);
                }
                Logger.debug("PBEChannelToken", "SITH sendEscrowKey return server response " + responseStatusCode);
            }
            return result;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void clearEscrow() throws IllegalAccessException, NoSuchMethodException {
        try {
            SharedPreferences sharedPreferences = this.preferences;
            // Method looked up by an encoded name; its result is used as the preferences editor
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00a3', '\u0002'));
            Object[] args = new Object[0];
            Object editor;
            try {
                editor = method.invoke(sharedPreferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putBoolean("passcode_escrowed", false).commit();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isEscrowAllowed() throws IllegalAccessException, NoSuchMethodException {
        boolean z = true;
        Context context = this.context;
        if (context instanceof ConfigurationProvider) {
            SettingsValues settingsValues = ((ConfigurationProvider) context).getSettingsValues();
            if (settingsValues != null) {
                Object value = settingsValues.getValue("isEscrowDisabled");
                if (value != null && (value instanceof Boolean)) {
                    z = true ^ ((Boolean) value).booleanValue();
                }
            } else {
                return true;
            }
        }
        if (!z) {
            escrowIfPossible();
        }
        return z;
    }

    private void escrowIfPossible() throws IllegalAccessException, NoSuchMethodException {
        if (isEscrowed()) {
            if (this.escrowKey == null || ByteUtils.isEmpty(this.escrowKey)) {
                this.escrowKey = new byte[32];
            }
            Arrays.fill(this.escrowKey, (byte) 0);
            SDKDataModel sDKDataModelImpl = new SDKDataModelImpl(this.context);
            if (sendEscrowKey(this.context, new EscrowRequestImpl(sDKDataModelImpl.getPasscodeHash(), sDKDataModelImpl.getDeviceId(), sDKDataModelImpl.getServerUrl(), "", sDKDataModelImpl.getExpiryTime())) == Result.SUCCESS) {
                clearEscrow();
                ((UnifiedPinAppContext) this.context).getPinState().getSettings().setHost("");
            }
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
