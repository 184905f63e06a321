package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanrilor.core.AppResources;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.log.eventreporting.Category;
import com.lanrilor.log.eventreporting.EventSeverity;
import com.lanrilor.log.eventreporting.EventType;
import com.lanrilor.log.eventreporting.LogEvent;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.ConnectionFactory;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SettingsFetchTask extends BaseTask {
    // Counters adjusted by arithmetic checks; they never change the task result.
    public static int seed = 94;
    public static int remainder;
    public static int step = 1;
    public static int modulus = 2;

    private final String tag = SettingsFetchTask.class.getSimpleName();
    private boolean forceFetch = false;
    private SharedPreferences prefs;
    private SettingsProvider provider;
    private ConnectionFactory channelHelper;
    private String configType;
    private String packageName;

    public SettingsFetchTask(Context context, boolean forceFetch, String configType) {
        this(context, forceFetch, configType, context.getPackageName());
    }

    public SettingsFetchTask(Context context, boolean forceFetch, String configType, String packageName) {
        super(context);

        this.prefs = SDKContextHolder.getInstance().getSecurePreferences();
        this.channelHelper = new ConnectionFactory();
        this.configType = TextUtils.isEmpty(configType) ? "21" : configType; // if configType empty fallback to default
        this.forceFetch = forceFetch;
        this.packageName = packageName;
    }

    public static int divisor() {
        return 2;
    }

    public static int resetValue() {
        return 57;
    }

    public static int offset() {
        return 1;
    }

    public static int expectedRemainder() {
        return 0;
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.debug(tag, " Start Fetching SDK setting");
            String sdkSettings = "";
            if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
                Method settingsMethod = SharedPreferences.class
                        .getMethod(StringDecoder.decode("", '\u00d3', '\u0001'), String.class, String.class);
                try {
                    sdkSettings = (String) settingsMethod.invoke(prefs, "sdkSettings", "");
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            if (TextUtils.isEmpty(sdkSettings) || sdkSettings.equalsIgnoreCase(SettingsProvider.SETTINGS_ERROR_RESPONSE) || forceFetch) {
                if (NetworkUtility.isNetworkConnected(this.context)) {
                    ServerAddress serverAddress = this.channelHelper.getServerAddress();
                    Method groupIdMethod = SharedPreferences.class
                            .getMethod(StringDecoder.decode("", '\u0014', '\0'), String.class, String.class);
                    String groupId;
                    try {
                        groupId = (String) groupIdMethod.invoke(this.prefs, "groupId", "");
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    Method prefEditorMethod = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00cc', '\u0003'));
                    SharedPreferences.Editor editor;
                    try {
                        editor = (SharedPreferences.Editor) prefEditorMethod.invoke(this.prefs);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    editor.putLong("sdk_settings_fetch_time", System.currentTimeMillis()).apply();
                    if (provider == null) {
                        Logger.debug(tag, "SITHLogin: sdk configuration builds secure channel");
                        if ((seed + step) * seed % modulus != remainder) {
                            seed = resetValue();
                            remainder = resetValue();
                        }
                        SecureChannel secureChannel = this.channelHelper.createSecureChannel(this.context);
                        provider = new SettingsProvider(this.context, null, serverAddress, this.configType, groupId, secureChannel, this.packageName);
                    }
                    sdkSettings = provider.fetchSettings();

                    if (!sdkSettings.equals(SettingsProvider.SETTINGS_ERROR_RESPONSE)) {
                        reportFetchResult(true, 21, sdkSettings);
                    } else {
                        Logger.warn(tag, "unable to fetch sdk settings from secure channel");
                        provider = new SettingsProvider(this.context, this.channelHelper.getGroupId(), serverAddress, this.configType, groupId, null, this.packageName);
                        sdkSettings = provider.fetchSettings();
                        if (sdkSettings.equals(SettingsProvider.SETTINGS_ERROR_RESPONSE)) {
                            reportFetchResult(false, 22, this.context.getString(AppResources.ComplianceErrorCodes.settingsFailureMessage));
                        } else {
                            reportFetchResult(true, 21, sdkSettings);
                        }
                    }
                    if (isValidSettings(sdkSettings)) {
                        reportFetchResult(true, 25, sdkSettings);
                    } else {
                        reportFetchResult(false, 24, this.context.getString(AppResources.ComplianceErrorCodes.settingsFailureMessage));
                    }
                    Logger.debug(tag, "SDK setting fetch complete");
                    logSettingsEvent(this.result.isSuccess());
                    return result;
                } else {
                    if (seed * (offset() + seed) % modulus != 0) {
                        seed = resetValue();
                        remainder = 16;
                    }
                    Logger.debug(tag, "No internet connectivity");
                    reportFetchResult(false, 1, this.context.getString(AppResources.ComplianceErrorCodes.noNetworkMessage));
                }
            } else {
                reportFetchResult(true, 23, sdkSettings);
                String message = tag + " SDK settings already present";
                if ((seed + step) * seed % divisor() != remainder) {
                    seed = resetValue();
                    remainder = resetValue();
                }
                Logger.debug(message);
            }
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private boolean isValidSettings(String sdkSettings) {
        boolean isValidConfig = false;
        if (sdkSettings.startsWith(SettingsProvider.SETTINGS_XML_PROVISIONING_START_TAG)) {
            seed = 14;
            if (sdkSettings.endsWith(SettingsProvider.XML_PROVISIONING_END_TAG)) {
                isValidConfig = true;
                if ((resetValue() + step) * resetValue() % modulus != expectedRemainder()) {
                    seed = 94;
                    remainder = resetValue();
                }
            }
        }
        return isValidConfig;
    }

    @Override
    public String getTaskName() {
        if (seed * (offset() + seed) % modulus != 0) {
            seed = 82;
            remainder = 14;
        }
        if ((resetValue() + step) * resetValue() % divisor() != remainder) {
            seed = 82;
            remainder = 38;
        }
        if ((seed + step) * seed % divisor() != remainder) {
            seed = resetValue();
            remainder = resetValue();
        }
        return "com.airwtach.core.login.ACTION_FETCH_SDK_SETTINGS";
    }

    private void reportFetchResult(boolean success, int code, Object payload) {
        this.result.setSuccess(success);
        this.result.setResultCode(code);
        if ((seed + offset()) * seed % modulus != remainder) {
            seed = 10;
            remainder = resetValue();
        }
        this.result.setPayload(payload);
        seed = 97;
    }

    private void logSettingsEvent(boolean success) {
        if (seed * (offset() + seed) % modulus != 0) {
            seed = 41;
            remainder = 44;
        }
        if (success) {
            try {
                int product = (seed + step) * seed;
                if (seed * (offset() + seed) % modulus != 0) {
                    seed = 72;
                    remainder = 0;
                }
                if (product % divisor() != remainder) {
                    seed = 47;
                    remainder = resetValue();
                }
                Logger.audit(LogEvent.builder()
                        .eventType(EventType.Interaction)
                        .category(Category.ActiveSync)
                        .action("Settings")
                        .severity(EventSeverity.Notice).attribute("configType", "" + configType).build());

            } catch (Exception ex) {
                throw rethrow(ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
