package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.lanrilor.sdk.DeviceWiper;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import app.codec.StringDecoder;

public class EnterpriseWipeChannel extends BaseChannel {

    private final String titleKey = "Clear Type";
    private final String clearAllValue = "Clear All";
    private final String reasonKey = "Clear reason";
    private ClearReasonCode clearReason = ClearReasonCode.UNKNOWN;

    public EnterpriseWipeChannel(Context context) {
        super(context, Looper.getMainLooper());
    }

    @Override
    public Bundle fetchLocalData(int i, TimeUnit timeUnit) throws InterruptedException {
        Bundle bundle = new Bundle(1);
        bundle.putString(titleKey, clearAllValue);
        bundle.putInt(reasonKey, clearReason.getValue());
        return bundle;
    }

    @Override
    public String getChannelName() {
        return "EnterpriseWipeChannel";
    }

    public void setClearReason(ClearReasonCode clearReason){
        this.clearReason = clearReason;
    }

    @Override
    public boolean storeData(Bundle data) {
        return true;
    }

    @Override
    protected boolean isNewerData(Bundle lhs, Bundle rhs) {
        return true;
    }

    @Override
    protected void onDataMerged(Bundle data) {
        if(data.size() > 0 && data.getInt(reasonKey, -1) > 0) {
            // Signal sent from other app has a valid enumeration reason for why clear was requested.
            new DeviceWiper(appContext).wipe(ClearReasonCode.fromValue(data.getInt(reasonKey)));
        } else {
            // The other app did not send a reason; fall back to USER_DELETE_ACCOUNT_AND_SERVICE.
            new DeviceWiper(appContext).wipe(ClearReasonCode.USER_DELETE_ACCOUNT_AND_SERVICE);
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getChannelKey() {
        return buildChannelKey(appContext.getApplicationContext());
    }

    public final static String buildChannelKey(Context context) {
        try {
            StringBuilder builder = new StringBuilder();
            SharedPreferences preferences = getSharedPreferences(context);
            Method method = SharedPreferences.class
                    .getMethod(StringDecoder.decode("", 'M', '\u0019', '\u0002'), String.class, String.class);
            Object[] args = {"host", ""};
            Object result;
            try {
                result = method.invoke(preferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return builder.append((String) result).append("EnterpriseWipeChannel").toString();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static void triggerWipePush(Context context){
        if(context instanceof ChannelRegistry){
            ChannelRegistry registry = (ChannelRegistry) context;
            Channel channel = registry.getChannel(EnterpriseWipeChannel.buildChannelKey(context));
            if(channel != null){
                channel.pushLocalData();
            }
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
