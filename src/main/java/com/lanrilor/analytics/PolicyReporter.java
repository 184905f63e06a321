package com.lanrilor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.sdk.configuration.SdkSettingsStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.codec.StringDecoder;

/**
 * Responsible for reporting policies implicitly. Some of these require knowledge of product specific constants. In that case, they should override the corresponding method and modify return value
 */
public class PolicyReporter {
    SdkSettingsStore config;
    SharedPreferences prefs;

    public PolicyReporter(SdkSettingsStore config, SharedPreferences prefs) {
        this.config = config;
        this.prefs = prefs;
    }

    /**
     * Return profile type. Returns null by default; subclasses may override it.
     *
     * @return String representing profile type
     */
    public String getProfileType() {
        return null;
    }

    public void reportPolicies(Context context) {
        try {
            Map<String, Object> policiesMap = new HashMap<>();

            // SharedPreferences accessors are looked up by an encoded method name
            Method hostLookup = SharedPreferences.class
                    .getMethod(StringDecoder.decode("", 'w', '\u0005'), String.class, String.class);
            Object host;
            try {
                host = hostLookup.invoke(prefs, "host", "");
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            policiesMap.put("Environment", (String) host);
            Method groupIdLookup = SharedPreferences.class
                    .getMethod(StringDecoder.decode("", '\u008b', '\u0002'), String.class, String.class);
            Object groupId;
            try {
                groupId = groupIdLookup.invoke(prefs, "groupId", "");
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            policiesMap.put("Group ID", (String) groupId);
            policiesMap.put("Package Name", context.getPackageName());
            policiesMap.put("SDK Profile Type", getProfileType());
            policiesMap.put("Authentication Type", getAuthenticationType());
            policiesMap.put("SDK Version", getSdkVersion());
            policiesMap.put("Anchor App", getAnchorApp());
            policiesMap.put("", getSingleSignOnStatus());
            policiesMap.put("Biometric Mode", getBiometricMode());
            policiesMap.put("Integrate Authentication", isIntegratedAuthentication());
            policiesMap.put("IA Mode", getIaMode());
            policiesMap.put("IA Credential", getIaCredential());
            policiesMap.put("Token Enrollment", getTokenEnrollment());
            policiesMap.put("Authentication Timeout", getAuthenticationTimeout());
            policiesMap.put("Proxy Type", getProxyType());
            policiesMap.put("", isDataLossPrevention());
            policiesMap.put("Passcode History", getPasscodeHistory());
            policiesMap.put("Passcode Length", getPasscodeLength());
            policiesMap.put("Maximum Attempts Allowed", getMaxAttempts());
            policiesMap.put("Allow Simple Value", isSimpleAllowed());
            policiesMap.put("Passcode Mode", getPasscodeMode());
            Analytics.getInstance().setSuperProperties(policiesMap);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String getAuthenticationType() {
        switch (config.getIntValue("PasscodePoliciesV2", "AuthenticationType")) {
            case 0:
                return Properties.EAUTH_TYPE.DISABLED.toString();
            case 1:
                return Properties.EAUTH_TYPE.PASSCODE.toString();
            case 2:
                return Properties.EAUTH_TYPE.UNPW.toString();
            case 3:
                return Properties.EAUTH_TYPE.TOKEN.toString();
            case 4:
                return Properties.EAUTH_TYPE.SAML.toString();
            default:
                return "";
        }
    }

    public String getSdkVersion() {
        return String.valueOf("18.8.41-SNAPSHOT");
    }

    public String getAnchorApp() {
        return config.getStringValue("authentication_mode", "");
    }

    public String getSingleSignOnStatus() {
        return config.getBooleanValue("PasscodePoliciesV2", "EnableSingleSignOn") ? "Enabled" : "Disabled";
    }

    public String getBiometricMode() {
        return config.getIntValue("PasscodePoliciesV2", "BiometricMode") == 2 ? "TouchID" : "Disabled";
    }

    public boolean isIntegratedAuthentication() {
        return config.getBooleanValue("PasscodePoliciesV2", "EnableIntegratedAuthentication");
    }

    // Returns nothing by default
    public String getIaMode() {
        return null;
    }

    // Returns nothing by default
    public String getIaCredential() {
        return null;
    }

    // Returns nothing by default
    public String getTokenEnrollment() {
        return null;
    }


    public String getProxyType() {
        switch (config.getIntValue("AppTunnelingPoliciesV2", "AppTunnelMode")) {
            case 1:
                return Properties.EPROXY_TYPE.MAG.toString();
            case 2:
                return Properties.EPROXY_TYPE.F5.toString();
            case 3:
                return Properties.EPROXY_TYPE.STANDARD.toString();
            default:
                return Properties.EPROXY_TYPE.NONE.toString();
        }
    }

    public boolean isDataLossPrevention() {
        return config.getBooleanValue("DataLossPreventionV2", "EnableDataLossPrevention");
    }

    public int getPasscodeHistory() {
        return config.getIntValue("PasscodePoliciesV2", "PasscodeHistory");
    }

    public int getAuthenticationTimeout() {
        return config.getIntValue("PasscodePoliciesV2", "PasscodeTimeout");
    }

    public int getPasscodeLength() {
        return config.getIntValue("PasscodePoliciesV2", "MinimumPasscodeLength");
    }

    public int getMaxAttempts() {
        return config.getIntValue("PasscodePoliciesV2", "MaximumFailedAttempts");
    }

    public boolean isSimpleAllowed() {
        return config.getBooleanValue("PasscodePoliciesV2", "AllowSimple");
    }

    public String getPasscodeMode() {
        switch (config.getIntValue("PasscodePoliciesV2", "PasscodeMode")) {
            case 1:
                return Properties.EPROXY_MODE.PASSCODE_MODE_NUMERIC.toString();
            case 2:
                return Properties.EPROXY_MODE.PASSCODE_MODE_ALPHANUMERIC.toString();
            default:
                return Properties.EPROXY_MODE.PASSCODE_MODE_NUMERIC.toString();
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
