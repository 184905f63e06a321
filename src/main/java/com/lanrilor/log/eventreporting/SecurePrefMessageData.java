package com.lanrilor.log.eventreporting;

import app.codec.StringDecoder;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.sdk.context.SDKContextHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SecurePrefMessageData implements LogSendMessageData {
    private Context context;

    public SecurePrefMessageData(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences getStorage() {
        return SDKContextHolder.getInstance().getSharedPreferences();
    }

    @Override
    public HMACHeader getHmacHeader() {
        try {
            SharedPreferences sp = getStorage();
            Method method = SharedPreferences.class
                    .getMethod(StringDecoder.decode("a^lJjg]aY", '\u0006', '\u0005'), String.class, String.class);
            final String token;
            try {
                token = (String) method.invoke(sp, "hmacToken", "");
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            final String appIdentifier = context.getPackageName();
            final String deviceId = LanriLorDevice.getAwDeviceUid(context);
            return new HMACHeader(token, appIdentifier, deviceId);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public String getServerUrl() {
        try {
            SharedPreferences sp = getStorage();
            Method method = SharedPreferences.class
                    .getMethod(StringDecoder.decode("98H(JIAGA", '\u00d0', '\u0004'), String.class, String.class);
            try {
                return (String) method.invoke(sp, "host", "");
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
