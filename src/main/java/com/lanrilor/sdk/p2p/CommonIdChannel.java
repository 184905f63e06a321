package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContextHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import app.codec.StringDecoder;

/*
*
*  Synchronizer between SDK - SDK to share common Id. For example Analytics common ID.
*
* */
public class CommonIdChannel extends BaseChannel {

    private SharedPreferences getSdkPreferences() {
        return SDKContextHolder.getInstance().getSharedPreferences();
    }

    public CommonIdChannel(Context context) {
        super(context, Looper.getMainLooper());
    }

    @Override
    public Bundle fetchLocalData(int timeoutValue, TimeUnit timeUnit) throws InterruptedException {
        try {
            Bundle bundle = new Bundle();
            SharedPreferences preferences = getSdkPreferences();
            Method method = SharedPreferences.class
                    .getMethod(StringDecoder.decode(">=M-ONFLF", '\u0003', 'S', '\u0003'), String.class, String.class);
            Object[] args = {"Analytics Common Identity", ""};
            Object result;
            try {
                result = method.invoke(preferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            bundle.putString("Analytics Common Identity", (String) result);
            return bundle;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public String getChannelName() {
        return "AnalyticsCommonIDChannel";
    }

    @Override
    public boolean storeData(Bundle data) {
        try {
            String commonIdentity = data.getString("Analytics Common Identity", "");
            if (!TextUtils.isEmpty(commonIdentity)) {
                SharedPreferences preferences = getSdkPreferences();
                Method method = SharedPreferences.class
                        .getMethod(StringDecoder.decode("", '&', '\u0003'), String.class, String.class);
                Object[] args = {"Analytics Common Identity", ""};
                Object result;
                try {
                    result = method.invoke(preferences, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (!commonIdentity.equals((String) result)) {
                    SharedPreferences editablePreferences = getSdkPreferences();
                    Method editorMethod = SharedPreferences.class.getMethod(StringDecoder.decode("+)-7", 'h', '\u0001'));
                    Object[] editorArgs = new Object[0];
                    Object editor;
                    try {
                        editor = editorMethod.invoke(editablePreferences, editorArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    ((SharedPreferences.Editor) editor).putString("Analytics Common Identity", commonIdentity).apply();
                    return true;
                }
            }
            return false;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    protected boolean isNewerData(Bundle lhs, Bundle rhs) {
        return true;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getChannelKey() {
        return getChannelKeyValue();
    }

    public final static String getChannelKeyValue() {
        return "CommonIDChannel";
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
