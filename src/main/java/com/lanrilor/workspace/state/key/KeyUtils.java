/*
 * Static accessors for the security mode, SSO mode, database auth type and key-rotation flags,
 * split between WorkspacePreferences and AppStatePreferences. KeyRotation compares the
 * security-and-SSO mode stored here with the stored key type to decide whether a rotation is
 * needed. isSecureUserPinMode decides which path the passcode check and the rotation-pending check
 * take.
 */
package com.lanrilor.workspace.state.key;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.state.ApplicationStateManager;

public final class KeyUtils {

    /*
     * Maps the enabled flag to a security mode: 2 when enabled, 1 otherwise.
     */
    public static int toSecurityMode(boolean isEnabled) {
        return isEnabled ? 2 : 1;
    }


    /**
     * Writes setting_security_mode, which getSecurityMode reads back. It is a different key from
     * the setting_security_and_sso_mode that KeyRotation compares.
     */
    public static void setSecurityMode(boolean isEnabled) {
        int newKey = toSecurityMode(isEnabled);

        WorkspacePreferences.getInstance().setIntValue("setting_security_mode", newKey);
    }


    /**
     * KeyRotation compares this value directly with the stored key type and builds the new key
     * from it, so the modes share KeyLookup's type numbers.
     */
    public static void setSecurityAndSsoMode(int mode) {
        WorkspacePreferences.getInstance().setIntValue("setting_security_and_sso_mode", mode);
    }

    public static void setDbAuthType(int authType) {
        AppStatePreferences appStatePreferences = new AppStatePreferences(WorkspaceApp.getInstance());
        // A value of -1 means no auth type has been stored yet.
        int originalAuthType = appStatePreferences.getInt("sso_current_db_auth_type", -1);
        appStatePreferences.putInt2("sso_current_db_auth_type", authType);

        // This method only ever sets the changed flag to true. For example, a first store of 3
        // (from -1) sets nothing, 3 followed by 4 sets it, and 3 followed by 3 leaves it as it
        // was.
        if (originalAuthType != -1 && authType != originalAuthType) {
            setDbAuthTypeChanged(true);
        }
    }

    public static int getDbAuthType() {
        AppStatePreferences appStatePreferences = new AppStatePreferences(WorkspaceApp.getInstance());
        return appStatePreferences.getInt("sso_current_db_auth_type", -1);
    }

    public static void setDbAuthTypeChanged(boolean isDbAuthTypeChanged) {
        AppStatePreferences appStatePreferences = new AppStatePreferences(WorkspaceApp.getInstance());
        appStatePreferences.putBoolean2("db_auth_type_changed", isDbAuthTypeChanged);
    }

    public static boolean isDbAuthTypeChanged() {
        AppStatePreferences appStatePreferences = new AppStatePreferences(WorkspaceApp.getInstance());
        return appStatePreferences.getBoolean("db_auth_type_changed", false);
    }

    /*
     * Get the stored security mode preference setting, 1 when it is not set.
     */
    public static int getSecurityMode() {
        return WorkspacePreferences.getInstance().getIntValue("setting_security_mode", 1);
    }

    public static int getSecurityAndSsoMode() {
        return WorkspacePreferences.getInstance().getIntValue("setting_security_and_sso_mode", 1);
    }

    public static void clearAbKey() {

        new AppStatePreferences(WorkspaceApp.getInstance()).remove2("ab_kk");
    }

    public static boolean isSecureUserPinMode() {
        // Builds the key for the stored type and checks its type. With nothing stored this yields
        // a CompatibleKey of type 1, so the result is false.
        return KeyLookup.getCurrentKey().getKeyType() == 2;
    }

    public static void setSsoModeEnabled(boolean enabled) {
        AppStatePreferences appStatePreferences = new AppStatePreferences(WorkspaceApp.getInstance());
        appStatePreferences.putBoolean2("sso_mode_enabled", enabled);
        // The app-state flag is written first, so it stays stored even if the SDK update fails.
        updateSdkPreference(enabled);
    }

    private static void updateSdkPreference(final boolean enabled) {
        // Any exception from the SDK preferences is logged and swallowed, so it does not propagate
        // out of setSsoModeEnabled.
        try {
                Logger.debug("KeyUtils", "updateSdkPreference started");
                SDKContextHolder.getInstance().getSharedPreferences().edit().putBoolean("current_sso_status", enabled);
                Logger.debug("KeyUtils", "updateSdkPreference completed " + enabled);
        } catch (Exception e) {
            Logger.error("KeyUtils", "updateSdkPreference exception", e);
        }
    }

    public static boolean isSsoModeEnabled() {
        AppStatePreferences appStatePreferences = new AppStatePreferences(WorkspaceApp.getInstance());
        return appStatePreferences.getBoolean("sso_mode_enabled", false);
    }

    /** A key rotation is stored as pending; never in secure user PIN mode. */
    public static boolean isKeyRotationPending() {
        return ApplicationStateManager.getInstance().isRotationPending(WorkspaceApp.getInstance());
    }

    public static void setKeyRotationFlag(boolean set) {
        // Stored as 1 or 0, so hasKeyRotationFlag can supply a default for when the flag was never
        // written.
        new AppStatePreferences(WorkspaceApp.getInstance()).putInt2("key_rotation_flag", set ? 1 : 0);
    }

    /**
     * @param defaultValue the flag's value, 0 or 1, when it was never stored
     * @return the flag is set
     */
    public static boolean hasKeyRotationFlag(int defaultValue) {
        // Only a stored 1 counts as set. For example, with nothing stored, a default of 1 returns
        // true and a default of 0 returns false.
        return new AppStatePreferences(WorkspaceApp.getInstance()).getInt("key_rotation_flag", defaultValue) == 1;
    }

    public static boolean isDbAuthType(int type) {
        // With nothing stored, the type reads as -1, so isDbAuthType(-1) returns true.
        return getDbAuthType() == type;
    }


}
