/*
 * Runs the device enrollment handshake on whatever thread executes it. run() saves the server
 * address parsed from enrollUrl and starts a separate thread to open the secure channel. enroll()
 * then posts the group-identifier message and an acknowledgement message in sequence. A 403 on
 * either request ends with a failure broadcast flagged with restrictions; any other non-200
 * status, or an empty ack body, ends with a plain failure broadcast. On success it records the
 * console version, initialises policy signing from the stored preferences, marks the device
 * enrolled, notifies each pre-populated app package, broadcasts success and finally fetches the
 * group code.
 */
package com.lanrilor.workspace.enrollment;

import android.content.Intent;
import android.os.Build;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.bizlib.appmanagement.AppManager;
import com.lanrilor.bizlib.session.SecureChannelFactory;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.command.handlers.BreakMdmHandler;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Enrolls against enrollUrl with the group identifier and reports the outcome through
 * "com.lanrilor.intent.action.enrollcomplete" broadcasts.
 */
public final class EnrollmentSendThread implements Runnable 
{
    
    private final String enrollUrl;
    private final String groupIdentifier;
    /**
     * The preferences instance is shared by the secure-channel thread and enroll(), which read and
     * write it at the same time.
     */
    private final WorkspacePreferences settings = WorkspacePreferences.getInstance();
                       
	
    public EnrollmentSendThread(String enrollUrl, String groupIdentifier)
    {
        super();
        this.enrollUrl = enrollUrl;
        this.groupIdentifier = groupIdentifier;
    }

    @Override
    public void run()
    {
        Logger.enter("EnrollmentSendThread.run");
               
        ServerAddress sa = ServerAddress.fromUrl(enrollUrl,true);
        // The host is saved before the channel thread starts so that thread and the later steps
        // can read it from settings.
        settings.setHostConfig(sa);

        Runnable runnable = new Runnable(){
        	public void run()
        	{
        		try 
        		{
        			SecureChannelFactory.connectSecureChannel(WorkspaceApp.getAppContext(), settings);
        		}
        		catch (Exception e) 
        		{
        			Logger.error("Unable to establish secure channel.", e);
        		}
        	}
        };

        Thread thread = new Thread(runnable);
        // The channel thread is never joined. Enrollment proceeds in parallel, and a channel
        // failure is only logged.
        thread.start();

        try 
        {
        	enroll();
        	// This runs every time enroll() returns, whether enrollment succeeded or not, because
        	// enroll() handles its failures by returning and catches its own exceptions.
        	BreakMdmHandler.setBreakMdmEnabled(false);
        }
        catch (Exception e)
        {
            Logger.error("Error in enrollment.", e);
        }
        
        Logger.exit("EnrollmentSendThread.run");
    }

    private void enroll()
    {
    	Logger.enter("EnrollmentSendThread.enroll");
    	try
    	{
            EnrollmentMessage sendMessage = new EnrollmentMessage(enrollUrl, groupIdentifier);
            sendMessage.send();
            
            // A 403 is handled separately from other errors so that receivers see
            // restrictions=true.
            if (sendMessage.getResponseStatusCode() == HttpURLConnection.HTTP_FORBIDDEN)
            {
            	handleForbidden();
                return;
            }
            else if (sendMessage.getResponseStatusCode() != HttpURLConnection.HTTP_OK)
            {
            	handleFailure();
                return;
            }
            
            // The acknowledgement uses the constructor without a group identifier. It is sent only
            // after the first request returned 200.
            EnrollmentMessage ackMessage = new EnrollmentMessage(enrollUrl);
            ackMessage.send();
            
            if (ackMessage.getResponseStatusCode() == HttpURLConnection.HTTP_FORBIDDEN)
            {
            	handleForbidden();
            	return;
            }
            else if (ackMessage.getResponseStatusCode() != HttpURLConnection.HTTP_OK)
            {
            	handleFailure();
            	return;
            }
            
            String responseStr = ackMessage.getResponseString();
            
            // A 200 status with a null or empty body is still treated as a failed enrollment.
            if (responseStr == null || "".equals(responseStr)) 
            {
            	handleEmptyResponse();
            	return;
            }
            
            // Store the console version reported by the server once the ack succeeded.
            String consoleversion = ackMessage.getServerVersion();
            // If the server reports no version, the previously stored one is kept and is what
            // policy signing receives below.
            if(consoleversion != null && consoleversion.length() > 0)
            {
            	this.settings.setConsoleVersion(consoleversion);
            }
            
      
            com.lanrilor.bizlib.policysigning.PolicySigningManager.initialize(this.settings.getUserName(), this.settings.getGroupId(),
                        LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext()),WorkspaceApp.getAppPackageName(), this.settings.getConsoleVersion(),
                        this.settings.getServerAddress().getHost());
                    
            // The enrolled flag is set before any broadcast is sent, so a receiver that reads the
            // preferences already sees the device as enrolled.
            this.settings.setDeviceEnrolled(true);
                     
            sendEnrollmentCompleteBroadcasts();
            sendEnrollSucceededBroadcast();
            
            EnrollmentGroupCodeMessage groupCodeMsg = new EnrollmentGroupCodeMessage();
            groupCodeMsg.send();
            // A non-200 reply leaves the stored group code unchanged, and the success broadcasts
            // have already been sent.
            if (groupCodeMsg.getResponseStatusCode() == HttpURLConnection.HTTP_OK)
            {
            	settings.setBeaconCustomerGroupCode(groupCodeMsg.getGroupCode());
            }
    	}
        catch (Exception e)
        {
            Logger.error("Error in sending the enrollment message.", e);
            // Any exception during the sequence ends with the plain failure broadcast, without the
            // restrictions extra.
            sendEnrollFailedBroadcast();
        }
        
        Logger.exit("EnrollmentSendThread.enroll");
        
    }

    private void sendEnrollmentCompleteBroadcasts()
    {
        // Copying into a HashSet drops duplicate package names, so each package is notified once.
        // The order in which packages are notified is not defined.
        Set<String> appPrePopulateList = new HashSet<String>(Arrays.asList(AppManager.getPackageNames()));
        Logger.debug("sendEnrollmentCompleteBroadcast(). Fetched the PrePopulated Apps List. Count is "
					+ appPrePopulateList.size());

        for(String packageName : appPrePopulateList)
        {
        	sendCompleteBroadcastToPackage(packageName);
            
        }		
	}

	private void sendCompleteBroadcastToPackage(String packageName) {
		// The action is the target package name followed by a fixed suffix, so each app listens on
		// its own action name.
		final String mAction = packageName + ".airwatchsdk.BROADCAST";
		
		Intent intent = new Intent(mAction);
		intent.putExtra("message_type", "enrollment_complete");
		intent.putExtra("broadcast_from", "com.lanrilor.workspace");
		
		// The flag is set only on HONEYCOMB_MR1 or later; on older releases the intent is sent
		// without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			intent.setFlags(0x00000020);
		}
		
		WorkspaceApp.getAppContext().sendBroadcast(intent);
		
	}

	/**
	 * This is the only failure broadcast that also carries restrictions=true.
	 */
	private void handleForbidden()
    {
        Logger.error("HTTP return code indicated forbidden while enrolling. Cannot proceed with enrollment");
        
        //set up and send broadcast
        Intent resultIntent = new Intent("com.lanrilor.intent.action.enrollcomplete");
        resultIntent.putExtra("succeeded", false);
        resultIntent.putExtra("restrictions", true);
        WorkspaceApp.getAppContext().sendBroadcast(resultIntent);
    }
    
    /**
     * handleFailure and handleEmptyResponse send the same broadcast and differ only in their log
     * text.
     */
    private void handleFailure() 
    {
        Logger.error("HTTP return code or an exception indicated failure while enrolling. Cannot proceed with enrollment");
        
        //set up and send broadcast
        sendEnrollFailedBroadcast();
    }
    
    private void handleEmptyResponse()
    {
        Logger.error("An empty response is received while enrolling. Cannot proceed with enrollment");
        
        //set up and send broadcast
        sendEnrollFailedBroadcast();
    }
    
    private void sendEnrollFailedBroadcast() 
    {
        final Intent resultIntent = new Intent("com.lanrilor.intent.action.enrollcomplete");
        resultIntent.putExtra("succeeded", false);
        WorkspaceApp.getAppContext().sendBroadcast(resultIntent);
    }
    
    /**
     * The success broadcast carries only succeeded=true.
     */
    private void sendEnrollSucceededBroadcast()
    {
        final Intent resultIntent = new Intent("com.lanrilor.intent.action.enrollcomplete");
        resultIntent.putExtra("succeeded", true);
        WorkspaceApp.getAppContext().sendBroadcast(resultIntent);
        Logger.debug("Device successfully enrolled!");
    }
}
