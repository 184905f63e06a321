/*
 * Reacts to C2DM push broadcasts. A received message refreshes app services when the device is
 * enrolled and set up for push, and a registration result stores the token, sends a beacon and
 * announces completion locally. While the app is secured, a received message instead queues a
 * check that polls the server for enrollment status. That check runs BREAK_MDM when the device is
 * pending a wipe, retired, unenrolled or not found by the server.
 */
package com.lanrilor.workspace;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.command.WorkspaceCommandProcessor;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.state.receiver.CacheableBroadcastReceiver;

import java.net.MalformedURLException;

public class C2DMReceiver extends CacheableBroadcastReceiver {

    private static final String C2DM_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String C2DM_REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public void handleIntent(Context context, Intent paramIntent) {
        Logger.debug("C2DMReceiver.onReceive: start; " + paramIntent + "; tid=" + Thread.currentThread().getId());

        if (paramIntent == null) {
            Logger.error("Receiver.onReceive: start; intent is null");
            return;
        }

        String strAction = paramIntent.getAction();
        Logger.debug("Receiver Action Received: " + strAction);

        if (C2DM_RECEIVE_ACTION.equals(strAction)) {
            final WorkspacePreferences preferences=WorkspacePreferences.getInstance();
            boolean isCloudMessagingRegistered=preferences.isCloudMessagingRegistered();

            // Requires enrollment plus either a completed push registration or a non-empty device
            // services host.
            if ((isCloudMessagingRegistered || preferences.getDeviceServicesHost().length() != 0) &&
                    preferences.isDeviceEnrolled())
                WorkspaceNotifier.refreshAppServices(context, null);
        } else if (C2DM_REGISTER_ACTION.equals(strAction)) {
            handleC2dmRegistration(context, paramIntent);
        }
    }

    /**
     * Handles a C2DM receive while the app is in the secured (locked) state.
     */

    @Override
    protected void onLockedReceive(Context context, Intent intent) {
        // Only a RECEIVE action in the secured state starts the check; every other case does no
        // work beyond an optional debug log.
        if (intent != null && ApplicationStateManager.getInstance().isSecured() ) {
            String action = intent.getAction();
            if (C2DM_RECEIVE_ACTION.equals(action)) {
                Logger.debug("C2DM Receiver Action Received: " + "handlePreProcessingInLockState "  );
                // The wipe check may poll the network up to three times, so it is handed to the
                // AgentSchedulerWork queue rather than run inside the receiver callback.
                TaskQueueManager.getInstance().submit("AgentSchedulerWork", new Runnable() {
                    @Override
                    public void run() {
                       checkEnterpriseWipe();
                    }
                });

            }
        } else {
            Logger.debug("C2DM Receiver Action Received: " + "handlePreProcessingInLockState returning not in locked state  " );
        }

    }

    private void handleC2dmRegistration(Context context, Intent paramIntent) {
        Logger.enter("Receiver.handleC2dmRegistration");

        // The extras are checked in this order and only the first one present is acted on; only a
        // registration_id changes any state.
        if (paramIntent.getStringExtra("error") != null) {
            Logger.error("Error in registering.");
        } else if (paramIntent.getStringExtra("unregistered") != null) {
            Logger.info("Unregistered C2DM State");
        } else if (paramIntent.getStringExtra("registration_id") != null) {
            String token = paramIntent.getStringExtra("registration_id");
            Logger.info("Successfully registered C2DM Token.");

            WorkspacePreferences.getInstance().setRegistrationId(token);
            WorkspacePreferences.getInstance().setCloudMessagingRegistered(true);

            AWService.newIntent().withBeacon().start();

            // LocalBroadcastManager delivers this broadcast only to receivers registered within
            // this app's process.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent intentBroadcast = new Intent("com.lanrilor.agent.action.GCM_REGISTRATION_DONE");
            localBroadcastManager.sendBroadcast(intentBroadcast);
        }

        Logger.exit("Receiver.handleC2dmRegistration");
    }
    /**
     * Asks the server for the enrollment status while the app is locked; if an
     * enterprise wipe, device wipe, unenrollment or retirement is reported, or
     * the device is not found, BREAK_MDM is executed.
     */
    private void checkEnterpriseWipe() {
        // When the queued task runs, it re-checks the secured state tested in onLockedReceive,
        // together with enrollment and PIN mode.
        if (!isEligibleForWipeCheck()) {
            Logger.debug("CheckEnterpriseWipeInitiatedTask " + "not eligible to proceed ");
            return;
        }

        final MDMStatusV1Message.Response.EnrollmentStatus enrollmentStatus =  pollEnrollmentStatus(3);
        Logger.debug("CheckEnterpriseWipeInitiatedTask  " + enrollmentStatus);

        // The five removal statuses fall through to default, which only breaks; Unknown and any
        // other status do nothing.
        switch (enrollmentStatus) {
            case EnterpriseWipePending:
            case DeviceNotFound:
            case UnEnrolled:
            case Retired:
            case DeviceWipePending:
               // BREAK_MDM is queued as a further AgentSchedulerWork task with an empty argument.
               TaskQueueManager.getInstance().submit("AgentSchedulerWork", new Runnable() {
                   @Override
                   public void run() {
                       Logger.debug("CheckEnterpriseWipeInitiatedTask BREAK_MDM initiated :  " + String.valueOf(enrollmentStatus));
                       WorkspaceCommandProcessor.getInstance().execute(
                               CommandType.BREAK_MDM, "");
                   }
               });
            default:
                break;
        }

    }


    /**
     * Poll using the MDM status message API.
     *
     * @return enrollment status
     */
    private MDMStatusV1Message.Response.EnrollmentStatus pollEnrollmentStatus(int maxAttempts) {
        // Unknown is returned if every attempt throws MalformedURLException.
        MDMStatusV1Message.Response.EnrollmentStatus enrollmentStatus = MDMStatusV1Message.Response.EnrollmentStatus.Unknown;

        for (int nPoll = 0; nPoll < maxAttempts; ++nPoll) {

            MDMStatusV1Message message = new MDMStatusV1Message(
                    WorkspaceApp.getUserAgent(),
                    LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext()),
                    WorkspacePreferences.getInstance().getKeyCredentials());

            try {
                message.send();
                MDMStatusV1Message.Response response = message.getResponse();

                enrollmentStatus = response.enrollmentStatus;

                Logger.debug("CheckEnterpriseWipeInitiatedTask  " + enrollmentStatus + " attempt " + nPoll);

                // A removal status only breaks the switch, so the loop polls again, while any
                // other status returns at once. With three attempts, Retired followed by a
                // non-removal status returns the latter, so BREAK_MDM needs every successful poll
                // to report a removal status.
                switch (enrollmentStatus) {
                    case EnterpriseWipePending:
                    case DeviceNotFound:
                    case UnEnrolled:
                    case Retired:
                    case DeviceWipePending:
                        break;
                    default: return enrollmentStatus;
                }

            } catch (MalformedURLException e) {
                // A failed attempt keeps the previous status and still counts toward maxAttempts.
                Logger.error("CheckEnterpriseWipeInitiatedTask "  + "exception ");
            }
        }

        return enrollmentStatus;
    }


    /**
     * True only when the device is enrolled, secured and in secure user PIN mode; the method is
     * protected, so subclasses may change the rule.
     */
    protected boolean isEligibleForWipeCheck() {
        boolean isAgentScheduled = false;
        if (WorkspacePreferences.getInstance().isDeviceEnrolled()) {
            if (ApplicationStateManager.getInstance().isSecured()) {
                if (KeyUtils.isSecureUserPinMode()) {
                    isAgentScheduled = true;
                }
            }
        }
        return isAgentScheduled;
    }
}
