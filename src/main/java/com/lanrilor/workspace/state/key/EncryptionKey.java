/*
 * Strategy for an app encryption key: KeyLookup picks one by stored type, ApplicationStateManager
 * uses it to unlock, and KeyRotation uses an old and a new one to rotate.
 */
package com.lanrilor.workspace.state.key;

import android.content.Context;

import com.lanrilor.login.ui.jsonmodel.AuthMetaData;

public interface EncryptionKey {

    boolean isUsable();
    boolean isAvailable(Context context);
    void lockApp();
    byte[] getKeyBytes(Context context);
    int getKeyType();
    void onPasswordUnavailable(Context context);
    AuthMetaData  getAuthMetaData();
    void onReset(Context context);

    void onRotationComplete();

}
