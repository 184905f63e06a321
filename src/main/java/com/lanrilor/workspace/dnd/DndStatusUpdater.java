package com.lanrilor.workspace.dnd;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.utility.HmacHeaders;

/**
 * Posts a new Do Not Disturb status to the endpoint and refreshes it.
 */
public class DndStatusUpdater {


    /**
     * Only 1 means on. The post and the fetch both run on the calling thread under the class lock.
     */
    synchronized public static void updateStatus(int newDNDStatus) {
        try{
            //Post the new status to the endpoint, then fetch the current status back
            DNDUpdatePostMessage postMessage = new DNDUpdatePostMessage(newDNDStatus);
            postMessage.setHMACHeader(HmacHeaders.createHmacHeader());
            postMessage.send();
            // Runs even when the post failed, because send() logs and swallows its own errors.
            DndStatusFetcher.sendStatusRequest();

        } catch (Exception ex) {
            Logger.error("Error retrieving user information. " + ex.getMessage());
        }
    }
}
