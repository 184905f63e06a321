/*
 * Keeps app-wrapper settings in a private SharedPreferences file named "appwrapper", opened
 * through the application singleton when an instance is built. Getters read fixed or caller-given
 * keys with a default. Setters and removals each open an editor and commit synchronously, so the
 * value is on disk when the call returns.
 */
package com.lanrilor.workspace.appwrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lanrilor.launcher.WorkspaceApp;

public class AppWrapperPreferences {
    private final SharedPreferences mSharedPreferences;

    public AppWrapperPreferences() {
        mSharedPreferences = WorkspaceApp.getInstance().getSharedPreferences("appwrapper", Context.MODE_PRIVATE);
    }

    public boolean getAllowWifiRestriction() {
        return mSharedPreferences.getBoolean("allowwifirestriction", false);
    }

    public int getPreviousNetworkId() {
        // Returns -1 when no id has been stored, and again after clearAll or removeKey on
        // "previousnetworkid".
        return mSharedPreferences.getInt("previousnetworkid", -1);
    }

    public void setPreviousNetworkId(int id) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt("previousnetworkid", id);
        editor.commit();
    }

    public void setBoolean(String key, boolean value) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        // Any key never written, or removed, reads as false.
        return mSharedPreferences.getBoolean(key, false);
    }

    public void removeKey(String key) {
        Editor editor = mSharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public boolean getAgentAllowCamera() {
        // Unlike the other boolean reads this one defaults to true, so it returns true until the
        // key is stored as false.
        return mSharedPreferences.getBoolean("agentAllowCamera", true);
    }
    
    public void clearAll(){
        Editor edit = mSharedPreferences.edit();
        // Removes every key in the file, including the stored network id, which then reads back as
        // -1.
        edit.clear();
        edit.commit();
    }
}
