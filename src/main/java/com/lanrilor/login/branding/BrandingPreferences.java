package com.lanrilor.login.branding;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import app.codec.StringDecoder;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class BrandingPreferences {

    SdkSettingsStore configuration;
    SDKDataModel dataModel;

    private Context context;
    public BrandingPreferences(SdkSettingsStore configuration, SDKDataModel dataModel, Context context) {
        this.configuration = configuration;
        this.dataModel = dataModel;
        this.context = context;
    }

    /**
     * Converts an entity's color attribute to a color from its lower 24 bits.
     * Returns null when the attribute is -1.
     */
    private Integer toColor(int colorSource) {
        Integer color = null;
        if (colorSource != 0xFFFFFFFF) {
            color = Color.parseColor(String.format("", (0xFFFFFF & colorSource)));
        }
        return color;
    }

    private boolean readStoredEnabled() {
        return dataModel.getSharedPreferences().getBoolean("asdk_branding_enabled", false);
    }

    // Preferences below are accessed reflectively by method name.
    private void storeEnabled(boolean isEnabled) {
        try {
            SharedPreferences preferences = dataModel.getSharedPreferences();
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", '.', 'X', '\0'));
            Object[] args = new Object[0];
            Object result;
            try {
                result = method.invoke(preferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) result).putBoolean("asdk_branding_enabled", isEnabled).commit();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private String readStoredColor() {
        try {
            SharedPreferences preferences = dataModel.getSharedPreferences();
            Method method = SharedPreferences.class
                    .getMethod(StringDecoder.decode("", '\u00c6', '\u000f', '\u0001'),
                    String.class, String.class);
            Object[] args = {"asdk_app_primary_color", null};
            Object result;
            try {
                result = method.invoke(preferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (String) result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public String getStoredString(String key) {
        try {
            SharedPreferences preferences = dataModel.getSharedPreferences();
            Method method = SharedPreferences.class
                    .getMethod(StringDecoder.decode("", '\u00a1', '\u001c', '\u0003'), String.class, String.class);
            Object[] args = {key, ""};
            Object result;
            try {
                result = method.invoke(preferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (String) result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public void storeString(String key, String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                SharedPreferences preferences = dataModel.getSharedPreferences();
                Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", 'r', '\u00de', '\u0002'));
                Object[] args = new Object[0];
                Object result;
                try {
                    result = method.invoke(preferences, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ((SharedPreferences.Editor) result).putString(key, value).commit();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private void storeColor(String color) {
        try {
            SharedPreferences preferences = dataModel.getSharedPreferences();
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode("''-9", '\'', '\u00e4', '\u0002'));
            Object[] args = new Object[0];
            Object result;
            try {
                result = method.invoke(preferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) result).putString("asdk_app_primary_color", color).commit();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isBrandingEnabled() {
        boolean isEnabled;
        String setting = configuration.getStringValue("BrandingSettingsV2", "EnableBranding");
        if (!TextUtils.isEmpty(setting)) {
            isEnabled = Boolean.parseBoolean(setting);
            storeEnabled(isEnabled);
        } else {
            isEnabled = readStoredEnabled();
        }
        return isEnabled;
    }

    public Integer getPrimaryColor() {

        Integer primaryColor;
        String setting = configuration.getStringValue("BrandingSettingsV2", "PrimaryColor");
        if (!TextUtils.isEmpty(setting)) {

            primaryColor = toColor(Integer.parseInt(setting));
            if (primaryColor != null) {
                storeColor("" + primaryColor);
                return primaryColor;
            }
        }

        setting = readStoredColor();
        if (!TextUtils.isEmpty(setting)) {
            primaryColor = Integer.parseInt(setting);
        } else {
            primaryColor = null;
        }
        return primaryColor;
    }

    public String getBackgroundUrl() {
        return configuration.getStringValue("BrandingSettingsV2", "BackgroundMedium");
    }

    public String getSplashScreenPath() {
        return context.getFilesDir().getPath().concat("/").concat("awsdk_splash_screen_file");
    }

    public String getCompanyLogoUrl() {
        return configuration.getStringValue("BrandingSettingsV2", "CompanyLogoPhone");
    }

    public String getInputScreenPath() {
        return context.getFilesDir().getPath().concat("/").concat("awsdk_input_screen_file");
    }

    public String getSplashEtag() {
        return getStoredString("etag_splash_screen");
    }

    public String getInputEtag() {
        return getStoredString("etag_input_screen");
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
