/*
 * Encryption key strategy of type 1, the type KeyLookup falls back to when no key type is stored.
 * It always reports itself usable and available, so ApplicationStateManager.unlock sets state 1
 * directly and never starts an async load.
 */
package com.lanrilor.workspace.state.key;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.Logger;

public class CompatibleKey implements EncryptionKey {
    @Override
    public boolean isUsable() {
        return true;
    }

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }

    @Override
    public void lockApp() {
        WorkspaceApp.getInstance().unbindKeyManagers();
    }

    @Override
    public byte[] getKeyBytes(Context context) {
        // The key bytes are the device's unique id string, encoded with the platform default
        // charset.
        return LanriLorDevice.getAwUniqueUidV2(context).getBytes();
    }

    @Override
    public int getKeyType() {
        return 1;
    }

    @Override
    public void onPasswordUnavailable(Context context) {
        Logger.debug("CompatibleKey", "-- takeActionOnPasswordUnavailable -- ");
    }

    @Override
    public AuthMetaData getAuthMetaData() {
        return null;
    }

    @Override
    public void onReset(Context context) {
    }

    @Override
    public void onRotationComplete() {

    }
}
