/*
 * Wraps one private SharedPreferences file, named ApplicationStatePreference unless another name
 * is given. Each write or remove opens an editor and calls commit, so the change is written before
 * the method returns. Getters return the caller's default when a key is absent. Fixed keys hold
 * the user name and the passcode failure count, and WorkspaceKeyManager stores encryption_key_type
 * here through putInt2.
 */
package com.lanrilor.workspace.data.access;

import android.content.Context;
import android.content.SharedPreferences;

 /**
  * Android returns the same SharedPreferences object for the same name within a process, so
  * separate wrappers see each other's writes.
  */
 public class AppStatePreferences {

    private final Context context;
    /**
     * Public, so callers can read or edit the file directly, outside these helpers.
     */
    public final SharedPreferences preferences;

    public AppStatePreferences(Context context) {
        this(context, "ApplicationStatePreference");
    }

    public AppStatePreferences(Context context, String preferenceName) {
        this.context = context;
        this.preferences = this.context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putString2(String key, String value) {
        final SharedPreferences.Editor editor = preferences.edit();
        // commit's boolean result is ignored, so a failed write goes unreported. The same holds
        // for every write below.
        editor.putString(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt2(String key, int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value).commit();
    }

    public void putBoolean2(String key, boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value).commit();
    }

    public void clearAll() {
        final SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in the file, including the user name and the passcode failure count.
        editor.clear().commit();
    }

    public void remove2(String key) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key).commit();
    }

    public void setUserName(String userName) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("USER_NAME", userName).commit();
    }

    public String getUserName() {
        // Returns null until a user name has been stored.
        return preferences.getString("USER_NAME", null);
    }

    public void setPasscodeFailAttempts(int count) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("CURRENT_PASSCODE_FAIL_ATTEMPTS", count).commit();
    }

    public int getPasscodeFailAttempts() {
        // Returns 0 before any failed attempt has been recorded.
        return preferences.getInt("CURRENT_PASSCODE_FAIL_ATTEMPTS", 0);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
