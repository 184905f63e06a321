/*
 * Creates a new key strategy object on every call. getCurrentKey reads the stored
 * encryption_key_type through AppStatePreferences, so no state carries over between lookups.
 */
package com.lanrilor.workspace.state.key;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.data.access.AppStatePreferences;

/**
 * Key lookup factory based on the stored encryption key type.
 */
public class KeyLookup {

    public static EncryptionKey getCurrentKey() {
        AppStatePreferences appStatePreferences = new AppStatePreferences(WorkspaceApp.getInstance());
        // With no stored type, the default of 1 selects CompatibleKey.
        int keyType = appStatePreferences.getInt("encryption_key_type", 1);
        return getKeyForType(keyType);
    }


    /**
     * Type 1 gives a CompatibleKey and type 2 a SecureUserPinKey; the caller gets a new instance
     * each time.
     */
    public static EncryptionKey getKeyForType(int keyType) {
        EncryptionKey key;
        switch (keyType) {

            case 1:
                Logger.debug("KeyLookup", "Compatible Mode");
                key = new CompatibleKey();
                break;
            case 2:
                Logger.debug("KeyLookup", "SecureUserPinKey Mode");
                key = new SecureUserPinKey();
                break;
            default:
                Logger.debug("KeyLookup", "default Compatible  Mode");
                key = new SecureUserPinKey();
                break;
        }
        return key;
    }
}
