/*
 * Moves app data from the key of the stored key type to the key of the configured security-and-SSO
 * mode. startKeyRetrieval runs the rotation on the key_retreival_q task queue. If either key
 * cannot supply bytes, rotation_pending is stored and checkForRotation later starts the rotation
 * again. A rotation counts as finished only when the stored key type matches the mode again. At
 * that point the pending flag is cleared, the old key is reset and the new key is locked.
 */
package com.lanrilor.workspace.state.key;

import android.content.Context;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Key rotation module
 */
public class KeyRotation {

    private final AppStatePreferences prefs;

    public KeyRotation() {
        prefs = new AppStatePreferences(WorkspaceApp.getInstance());
    }

    public byte[] getCurrentKeyBytes(Context context) {
        EncryptionKey key = getCurrentKeyStrategy(context);
        return key.getKeyBytes(context);
    }

    /**
     * The context is not used; the choice depends only on the stored key type.
     */
    public static EncryptionKey getCurrentKeyStrategy(Context context) {
        return KeyLookup.getCurrentKey();
    }

    public TaskFuture<Boolean> startKeyRetrieval() {
        return TaskQueueManager.getInstance().submit("key_retreival_q", new Runnable() {
            @Override
            public void run() {

                EncryptionKey oldKey = KeyLookup.getCurrentKey();
                // The new key type is the configured mode. For example, mode 2 with stored type 1
                // rotates from a CompatibleKey to the type-2 key.
                EncryptionKey newKey = KeyLookup.getKeyForType(KeyUtils.getSecurityAndSsoMode());
                initiateRotation(WorkspaceApp.getInstance(), oldKey, newKey);
            }
        });
    }


    /**
     * Returns null when no rotation is pending or when the mode equals the stored type, so callers
     * must check for null. Only a pending rotation whose mode still differs is retried.
     */
    public TaskFuture<Boolean> checkForRotation() {
        TaskFuture<Boolean> future = null;

        if (!isRotationPending(WorkspaceApp.getInstance())) {

            Logger.debug("KeyModule", "checkForKeyRotation-- Rotation is not pending !! ");
        } else {
            if (!isModeChanged()) {
                Logger.debug("KeyModule", "handleSettingChange Mode hasn't been changed so ignore!!");
            } else {
                Logger.debug("KeyModule", "checkForKeyRotation-- pending initiating rotation again");
                future = startKeyRetrieval();
            }
        }

        return future;
    }

    private void initiateRotation(Context context, EncryptionKey oldKey, EncryptionKey newKey) {
        // The mode may have been changed back after the rotation was queued. In that case there is
        // nothing to rotate, so the pending flag and the splash notification are cleared.
        if (!isModeChanged()) {
            Logger.debug("KeyModule", "handleSettingChange initiateRotation Mode hasn't been changed so ignore and reverting rotation flag!!");
            setRotationPending(context, false);
            NotificationHelper2.cancelSplashLaunchNotification();
        } else {
            Logger.debug("KeyModule", "initiateRotation -- " + oldKey.getKeyType() + "  new Key type " + newKey.getKeyType());
            SecurePinUtils.updateSdkHostGroupId();

            // An unavailable key is not asked for bytes and counts as having null bytes.
            byte[] oldKeyBytes = oldKey.isAvailable(context) ? oldKey.getKeyBytes(context) : null;
            byte[] newKeyBytes = newKey.isAvailable(context) ? newKey.getKeyBytes(context) : null;

            // If either key has no bytes, the rotation stays pending and only the key or keys
            // lacking bytes are told.
            if (ArrayUtils.isEmpty(oldKeyBytes) || ArrayUtils.isEmpty(newKeyBytes)) {
                Logger.debug("KeyModule", "Password key is not available for rotation, marking pending rotation ");
                setRotationPending(context, true);
                if (ArrayUtils.isEmpty(oldKeyBytes)) {
                    oldKey.onPasswordUnavailable(context);
                }
                if (ArrayUtils.isEmpty(newKeyBytes)) {
                    newKey.onPasswordUnavailable(context);
                }
            } else {
                Logger.debug("KeyModule", "starting Rotation ");
                WorkspaceKeyManager.rotateKey(oldKeyBytes, newKeyBytes, newKey.getKeyType());
                finishRotation(context, oldKey, newKey);
                Logger.debug("KeyModule", "onRotation exit");

            }
        }
    }

    private void finishRotation(Context context, EncryptionKey oldKey, EncryptionKey newKey) {
        // Acts only when the stored type now matches the mode. Otherwise the pending flag keeps
        // its earlier value and neither key is called.
        if (!isModeChanged()) {
            Logger.debug("KeyModule", "Rotation completed , marking pending rotation false!!");
            setRotationPending(context, false);
            oldKey.onReset(context);
            newKey.lockApp();
            newKey.onRotationComplete();
        }
    }

    /**
     * Both values default to 1, so when neither has been stored there is no change.
     */
    private boolean isModeChanged() {
        return prefs.getInt("encryption_key_type", 1) != KeyUtils.getSecurityAndSsoMode();
    }

    public void setRotationPending(Context context, boolean pending) {
        prefs.putBoolean2("rotation_pending", pending);
    }

    public boolean isRotationPending(Context context) {
        return prefs.getBoolean("rotation_pending", false);
    }
}
