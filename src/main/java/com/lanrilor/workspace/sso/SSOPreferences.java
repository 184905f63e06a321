/*
 * Persists single sign-on state in the private SharedPreferences file singlesignon: the last
 * online time, passcode flags and type, and a temporary token and derived key. Each setter writes
 * with commit(), which stores synchronously and whose result is ignored. getInstance() gives a
 * shared instance, but the constructor is public, so other instances can exist, and all of them
 * read and write the same file.
 */
package com.lanrilor.workspace.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import com.lanrilor.launcher.WorkspaceApp;

import java.util.Calendar;

public class SSOPreferences {

    private final SharedPreferences prefs;
    private static SSOPreferences instance = null;

    public SSOPreferences() {
        prefs = WorkspaceApp.getAppContext().getSharedPreferences(
                "singlesignon", Context.MODE_PRIVATE);
    }

    /**
     * Return the singleton instance of {@link SSOPreferences}
     *
     */
    public static synchronized SSOPreferences getInstance() {
        if (instance == null) {
            instance = new SSOPreferences();
        }
        return instance;
    }

    /**
     * Removes every key, so afterwards getLastOnlineTime() reports Long.MAX_VALUE and
     * getPasscodeType() reports 2.
     */
    public void clear() {
        Editor ed = prefs.edit();
        ed.clear();
        ed.commit();
    }

    public void recordOnlineTime() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        Editor ed = prefs.edit();
        ed.putLong("deviceLastOnlineTime", currentTime);
        ed.commit();
    }

    public long getLastOnlineTime() {
        // Long.MAX_VALUE means the time was never recorded. It differs by one from the value
        // expireOnlineTime() writes, so the two states stay distinguishable.
        return prefs.getLong("deviceLastOnlineTime", Long.MAX_VALUE);
    }

    public void setPasscodeModeChanged(boolean isModeChanged) {
        Editor ed = prefs.edit();
        ed.putBoolean("ssoPasscodeModeChanged",isModeChanged);
        ed.commit();
    }

    public boolean isPasscodeModeChanged() {
        return prefs.getBoolean("ssoPasscodeModeChanged",false);
    }

    public void setClearPasscodeCommand(boolean clearPasscode) {
        Editor ed = prefs.edit();
        ed.putBoolean("handleClearPasscodeCommand",clearPasscode);
        ed.commit();
    }

    public boolean isClearPasscodeCommand() {
        return prefs.getBoolean("handleClearPasscodeCommand",false);
    }

    public void setTempDerivedToken(String derivedToken){
        // Null or empty input is ignored and leaves any earlier token in place.
        if(null != derivedToken && derivedToken.length() != 0){
            Editor ed = prefs.edit();
            ed.putString("tempDerivedToken",derivedToken);
            ed.commit();
        }
    }

    public void setDerivedKey(String key){
        if(null != key && key.length() != 0) {
            // Stored as Base64 of the string's default-charset bytes. NO_WRAP keeps it on one
            // line, and getDerivedKey() decodes with the same flag. Null or empty input keeps the
            // earlier key.
            String encodedKey = Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
            Editor ed = prefs.edit();
            ed.putString("base64DerivedKey", encodedKey);
            ed.commit();
        }
    }

    public String getDerivedKey() {
        String base64Key = prefs.getString("base64DerivedKey","");
        byte[] decodedKey = Base64.decode(base64Key, Base64.NO_WRAP);
        return new String(decodedKey);
    }

    public void setPasscodeType(int passcodeType){
        Editor ed = prefs.edit();
        ed.putInt("currentPasscodeType",passcodeType);
        ed.commit();
    }

    public int getPasscodeType() {
        return prefs.getInt("currentPasscodeType", 2);
    }

    /*
     * Stores Long.MAX_VALUE - 1 as the last online time instead of removing the entry.
     */
    public void expireOnlineTime() {
        Editor ed = prefs.edit();
        ed.putLong("deviceLastOnlineTime", Long.MAX_VALUE - 1);
        ed.commit();
    }
}
