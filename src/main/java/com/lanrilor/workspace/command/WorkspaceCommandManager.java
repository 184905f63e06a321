/*
 * Sends signed command messages to the server, reacts to failure status codes, and fetches and
 * runs commands under the inherited lock. Both constructors build the base sender from a
 * secure-channel session, a command processor, the shared CommandFactory and a fresh
 * WorkspaceCommandMessage, then prepare an HMACHeader. sendCommandMessage stamps the requestor,
 * signs the body, sends it and turns the HTTP status into success or failure. Non-200 results go
 * to onServerFailure, which may show a login dialog on 403 or rebuild the secure channel on 412.
 * The forbidden flag links the two steps: a 403 that triggered performBreakMdm keeps the dialog
 * from appearing.
 */
package com.lanrilor.workspace.command;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.bizlib.command.Command;
import com.lanrilor.bizlib.command.CommandMessage;
import com.lanrilor.bizlib.command.CommandSendThread;
import com.lanrilor.bizlib.session.SecureChannelFactory;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.debug.DebugMode;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.AppStateManager;
import com.lanrilor.workspace.WorkspacePreferences;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class WorkspaceCommandManager extends CommandSendThread
{
    private String packageId = "";
    private String appId = null;
    /**
     * Null when no key was available; every send is then refused.
     */
    private final HMACHeader hmacHeader;
    /**
     * Only ever set to true, after a 403 that led to performBreakMdm; nothing in this class sets
     * it back, so the 403 dialog stays off for this manager from then on.
     */
    private boolean forbidden = false;

    /**
     * Used for the workspace itself: the package id comes from the app, the HMAC key is the stored
     * user name and the third header value is the device uid, while appId stays null and shows as
     * null in the debug log.
     */
    public WorkspaceCommandManager()
    {
        super(WorkspaceApp.getAppContext(),
                SecureChannelFactory.createSession(WorkspaceApp.getAppContext(), WorkspacePreferences.getInstance()),
                WorkspaceCommandProcessor.getInstance(),
                CommandFactory.getInstance(),
                new WorkspaceCommandMessage());

        packageId = WorkspaceApp.getPackageId();
        String hmacKey = WorkspacePreferences.getInstance().getUserName();
        if (hmacKey != null)
        {
            hmacHeader = new HMACHeader(hmacKey, packageId, LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext()));
        }
        else
        {
            hmacHeader = null;
        }
    }

    /**
     * Used to send for a given package: the caller supplies the key and processor, and appId takes
     * the place of the device uid in the header.
     */
    public WorkspaceCommandManager(final String packageId, final String appId, final String hmacKey,
                                   final WorkspaceCommandProcessor processor)
    {
        super(WorkspaceApp.getAppContext(),
                SecureChannelFactory.createSession(WorkspaceApp.getAppContext(), WorkspacePreferences.getInstance()),
                processor,
                CommandFactory.getInstance(),
                new WorkspaceCommandMessage());

        this.packageId = packageId;
        this.appId = appId;
        if (hmacKey != null)
        {
            hmacHeader = new HMACHeader(hmacKey, this.packageId, this.appId);
        }
        else
        {
            hmacHeader = null;
        }
    }

    @Override
    protected boolean sendCommandMessage(CommandMessage message) throws MalformedURLException
    {
        // Without a header nothing is sent and the call reports failure.
        if (hmacHeader == null)
        {
            return false;
        }
        else if (message == null)
        {
            return false;
        }
        else
        {
            // The requestor is overwritten with this manager's package id, so the body names the
            // package being served rather than the message's default.
            if (message instanceof WorkspaceCommandMessage)
            {
                ((WorkspaceCommandMessage)message).setRequestor(packageId);
            }

            // The header is given the exact body and content type before it is attached, so what
            // it covers matches what send posts.
            hmacHeader.setContent(message.getPostData(), message.getContentType());
            if (DebugMode.isDebuggable())
            {
                Logger.debug("Command Message: PackageId:" + packageId + ", App Id:" + appId);
            }

            hmacHeader.getKey();
            message.setHMACHeader(hmacHeader);
            message.send();

            // Only 200 counts as success; every other code, 401 and 403 included, also reaches
            // onServerFailure below.
            int responseCode = message.getResponseStatusCode();
            boolean status = responseCode == HttpURLConnection.HTTP_OK;

            // Both 401 and 403 call performBreakMdm only when isStatusEndpointUnavailable agrees;
            // only the 403 branch sets forbidden.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                if (isStatusEndpointUnavailable(message))
                {
                    performBreakMdm();
                }
            }
            else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
            {
                if (isStatusEndpointUnavailable(message))
                {
                    performBreakMdm();
                    // forbidden is set before onServerFailure runs, so this same 403 does not also
                    // show the date/time dialog.
                    forbidden = true;
                }
            }
            if (!status)
            {
                onServerFailure(responseCode);
            }
            return status;
        }
    }

    @Override
    protected void onServerFailure(int responseCode)
    {
        super.onServerFailure(responseCode);

        // All of these must hold: a 403, this manager serves the workspace package
        // (case-insensitive match), the app has run once, and no break was triggered by the
        // response; the dialog then also needs the app to be active.
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN
                && packageId.equalsIgnoreCase(WorkspaceApp.getPackageId())
                && WorkspacePreferences.getInstance().hasRunOnce()
                && !forbidden) // Make sure it's the Workspace causing the 403
        {
            Logger.debug("handleFailure: 403");
            if (WorkspaceApp.isActive())
            {
                Logger.info("Received 403 response from server. Displaying the toast message to check the date/time settings.");
                Context context = WorkspaceApp.getAppContext();
                Intent intent = new Intent("com.lanrilor.workspace.sso.ui.SSOLoginActivity.action.DISPLAY_SSO_LOGIN_ACTIVITY");
                intent.putExtra("dialog_type", 14);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        else if (responseCode == 412)
        {
            // Reconnecting runs on a new thread so the failure callback does not wait for it; a
            // failed reconnect is only logged.
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    if (!SecureChannelFactory.connectSecureChannel(WorkspaceApp.getAppContext(), WorkspacePreferences.getInstance()).isConnected())
                    {
                        Logger.warn("Error setting up secure channel");
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onSyncComplete()
    {
        super.onSyncComplete();
    }

    @Override
    public void processCommands(List<Command> commands) throws SAXException
    {
        // Always takes the lock, so processing never overlaps a fetch made through this manager.
        checkCommandsLocked(commands, true);
    }

    private void checkCommandsLocked(List<Command> commands, boolean useCommandLock)
            throws SAXException
    {
        // Any exception from the base processing is logged and swallowed, so callers never see it;
        // the finally block releases the lock in every case.
        try
        {
            if (useCommandLock)
            {
                commandLock.lock();
            }
            super.processCommands(commands);
        }
        catch (Exception e)
        {
            Logger.error("An error occurred while checking for commands.", e);
        }
        finally
        {
            if (useCommandLock)
            {
                commandLock.unlock();
            }
        }
    }

    @Override
    public List<Command> checkForCommands() throws SAXException, MalformedURLException
    {
        // Also always takes the lock.
        return fetchCommandsLocked(true);
    }

    private List<Command> fetchCommandsLocked(boolean useCommandLock) throws SAXException, MalformedURLException
    {
        List<Command> commands;
        try
        {
            if (useCommandLock)
            {
                commandLock.lock();
            }
            commands = super.checkForCommands();
        }
        catch (Exception e)
        {
            Logger.error("An error occurred while checking for commands.", e);
            // On any failure an empty list is returned instead of an exception, so callers can
            // iterate the result without a null check.
            commands = new ArrayList<Command>();
        }
        finally
        {
            if (useCommandLock)
            {
                commandLock.unlock();
            }
        }
        return commands;
    }

    @Override
    protected void onCommandsFinished() {
        // Order matters here: the current session is ended first, then a new one is begun.
        AppStateManager.getInstance().stopSession();
        AppStateManager.getInstance().startSession();
    }
}
