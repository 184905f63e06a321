package com.lanrilor.login.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanrilor.core.AppResources.ComplianceErrorCodes;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import app.codec.StringDecoder;
import com.lanrilor.exception.NetworkException;
import com.lanrilor.log.eventreporting.Category;
import com.lanrilor.log.eventreporting.EventSeverity;
import com.lanrilor.log.eventreporting.EventType;
import com.lanrilor.log.eventreporting.LogEvent;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.sdk.configuration.AppSettingsRequest;
import com.lanrilor.sdk.configuration.SettingsProvider;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.ConnectionFactory;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppSettingsFetchTask extends BaseTask
{
    private final String LOG_TAG = "AppSettingsFetch";
    private ConnectionFactory connectionFactory;
    private SettingsProvider settingsFetcher;
    private SharedPreferences preferences;
    private String configType;
    private boolean forceFetch;

    public AppSettingsFetchTask(Context context, String configType)
    {
        super(context);
        this.configType = configType;
        this.connectionFactory = new ConnectionFactory();
        preferences = SDKContextHolder.getInstance().getSecurePreferences();
    }

    public AppSettingsFetchTask(Context context, String configType, boolean forceFetch)
    {
        this(context, configType);
        this.forceFetch = forceFetch;
    }

    private void setResult(boolean isSuccess, int resultCode, Object payload)
    {
        result.setSuccess(isSuccess);
        result.setResultCode(resultCode);
        result.setPayload(payload);
    }

    private boolean isWapProvisioningDoc(String applicationSettingData)
    {
        return applicationSettingData.startsWith("<wap-provisioningdoc") && applicationSettingData.endsWith("</wap-provisioningdoc>");
    }

    private void reportSettingsEvent()
    {
        Logger.audit(LogEvent.builder()
                .eventType(EventType.Information)
                .category(Category.ActiveSync)
                .action("Settings")
                .severity(EventSeverity.Notice)
                .attribute("configType", "" + configType)
                .build());
    }

    @Override
    public TaskResult execute()
    {
        try
        {
            Logger.debug(LOG_TAG, "Starting application fetch");

            if (TextUtils.isEmpty(configType))
            {
                setResult(true, 33, "Settings not required");
                Logger.debug(LOG_TAG, " Application Setting does not support by application");
                return result;
            }

            // The preferences method is resolved by its encoded name and called reflectively
            Method settingMethod = SharedPreferences.class
                    .getMethod(StringDecoder.decode("", '\u0082', '\u0002'), String.class, String.class);
            Object settingValue;
            try
            {
                settingValue = settingMethod.invoke(preferences, new Object[]{"appSettings", ""});
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
            String applicationSetting = (String) settingValue;
            if (TextUtils.isEmpty(applicationSetting) || applicationSetting.equalsIgnoreCase("Unable to fetch settings") || forceFetch)
            {
                if (!NetworkUtility.isNetworkConnected(context))
                {
                    Logger.debug(LOG_TAG, "No internet connectivity");
                    setResult(false, 1, context.getString(ComplianceErrorCodes.no_internet_connection));
                    return result;
                }
            }
            else
            {
                setResult(true, 34, applicationSetting);
                Logger.debug(LOG_TAG, " Application settings already present");
                return result;
            }

            ServerAddress serverAddress = connectionFactory.getServerAddress();
            Method groupIdMethod = SharedPreferences.class
                    .getMethod(StringDecoder.decode("", '\u00b9', '\u0082', '\u0001'), String.class, String.class);
            Object groupIdValue;
            try
            {
                groupIdValue = groupIdMethod.invoke(preferences, new Object[]{"groupId", ""});
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
            String groupId = (String) groupIdValue;

            if (settingsFetcher == null)
            {
                SecureChannel secureChannel = connectionFactory.getSecureChannel(context);
                settingsFetcher = new AppSettingsRequest(context, secureChannel, serverAddress, configType, groupId);
            }

            try
            {
                String applicationSettings = settingsFetcher.fetchSettings();
                if (applicationSettings.equals("Unable to fetch settings"))
                {
                    settingsFetcher = new AppSettingsRequest(context,
                            connectionFactory.getConnection(), serverAddress, configType, groupId);
                    applicationSettings = settingsFetcher.fetchSettings();

                    if (applicationSettings.equals("Unable to fetch settings"))
                    {
                        setResult(false, 32, context.getString(ComplianceErrorCodes.settings_fetch_failed));
                    }
                    else {
                        setResult(true, 31, applicationSettings);
                    }
                }
                else
                {
                    if (!isWapProvisioningDoc(applicationSettings))
                    {
                        setResult(false, 35, context.getString(ComplianceErrorCodes.settings_fetch_failed));
                    }
                    else
                    {
                        setResult(true, 31, applicationSettings);
                        reportSettingsEvent();
                    }
                }
            }
            catch (NetworkException e)
            {
                setResult(false, 32, context.getString(ComplianceErrorCodes.network_error));
            }

            Logger.debug(LOG_TAG, "App setting fetch complete");
            return result;
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public String getTaskName()
    {
        return "com.airwtach.core.login.ACTION_FETCH_APP_SETTINGS";//NOPMD
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
