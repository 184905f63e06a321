/*
 * Sends one remote-view image for a package as a Runnable. A static lock makes runs across all
 * instances take turns, so only one image is sent at a time. Each run asks AppWrapperSettings
 * whether screens remain for the given count. It then builds an AppWrapperRemoteViewMessage from
 * the device uid, package id and image data, sends it, and logs the response status.
 */
package com.lanrilor.workspace.appwrapper;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteViewSender implements Runnable {
	
	String packageId;
	String imageData;
	int screenCount;
    /**
     * Shared by every instance, so concurrent senders wait for one another.
     */
    private static final Lock sendLock = new ReentrantLock();
	public RemoteViewSender(String packageId, String imageData, int screenCount) {
		this.packageId = packageId;
		this.imageData = imageData;
		this.screenCount = screenCount;
	}

	@Override
	public void run() {
        try {
            sendLock.lock();
            Logger.debug("Remote View Count :" + this.screenCount + "sending ... " + packageId );
            // When the count is not available for this package, the remote-view request flag is
            // cleared before sending, and the send is logged as the last one. Otherwise the same
            // message is sent without touching the flag.
            if (!AppWrapperSettings.isScreenCountAvailable(packageId,
                    this.screenCount)) {
                    AppWrapperSettings.setRemoteViewRequested(packageId, false);
                    AppWrapperRemoteViewMessage remoteViewMess = new AppWrapperRemoteViewMessage(
                            LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance()),
                            packageId, imageData);
                remoteViewMess.send();
                Logger.debug("Remote View Response Code : " + remoteViewMess.getResponseStatusCode() + "  last sent ... " + packageId );
            } else {
                AppWrapperRemoteViewMessage remoteViewMess = new AppWrapperRemoteViewMessage(
                        LanriLorDevice.getAwDeviceUid(WorkspaceApp.getInstance()),
                        packageId, imageData);
                remoteViewMess.send();
                Logger.debug("Remote View Response Code : " + remoteViewMess.getResponseStatusCode() + "  sent ... " + packageId );
            }
        } catch (Exception e) {
            Logger.warn("An error occurred while sending Remote view Images", e);
        } finally {
            sendLock.unlock();
        }
	}

}
