package com.lanrilor.workspace.notification;

import com.lanrilor.io.FileStore;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This class is the IO client for persisting 
 * notifications
 */
public class NotificationPersistence {

    /**
     * Loads the map stored under the given file name.
     * @param fileName name of the persisted file
     * @return the stored map, or null if nothing is stored or it is not a map
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> loadMap(String fileName) {

        // Returns null when nothing is stored or when the stored object is not a HashMap.
        Serializable oob = FileStore.load(fileName,WorkspaceApp.k());
        if (oob == null || !(oob instanceof HashMap)) {
            return null;
        }
        // Only the map type is checked. Key and value types are not checked.
        HashMap<String, String> map = (HashMap<String, String>) FileStore
                .load(fileName, WorkspaceApp.k());
        return map;
    }

    /**
     * When no map is stored, nothing is written. Otherwise the map is saved even if the key was
     * absent.
     */
    public static void removeFromPersistence(final String key,
            final String fileName) {
        Logger.enter("ProfileNotificationHelper removefromPersistence");
        HashMap<String, String> map = loadMap(fileName);
        if (map != null) {
            map.remove(key);
            FileStore.save(fileName, map, WorkspaceApp.k());
        }
    }
}
