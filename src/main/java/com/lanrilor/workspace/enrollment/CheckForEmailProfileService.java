/*
 * Background service that fetches pending device commands, runs them, then records whether an
 * email profile is configured and broadcasts completion. onHandleIntent splits off DefaultCommand
 * instances so they run after all other commands. It then stores the active profile group in a
 * field and calls notifyCommandCheckComplete, which reads that field. The completion flag and
 * broadcast happen even when command handling throws.
 */
package com.lanrilor.workspace.enrollment;

import android.app.IntentService;
import android.content.Intent;

import com.lanrilor.bizlib.command.Command;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.command.DefaultCommand;
import com.lanrilor.workspace.command.WorkspaceCommandManager;
import com.lanrilor.workspace.profile.group.PostWizardProfileGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CheckForEmailProfileService extends IntentService
{
    PostWizardProfileGroup profileGroup;

    public CheckForEmailProfileService()
    {
        super("CheckForEmailProfileService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Logger.error("starting check for command");
        WorkspaceCommandManager commandManager;
        commandManager = new WorkspaceCommandManager();
        try
        {
            // If fetching or processing throws, the catch below logs it and both processing passes
            // after the failure point are skipped.
            List commands = commandManager.checkForCommands();
            Logger.debug("DeviceAdmin Actual Commands " + commands.size());
            List pendingAsyncCommands = new ArrayList<Command>();
            // Removes DefaultCommand entries from the fetched list through the iterator, so they
            // are processed in a second pass after the rest.
            Iterator commandIterator = commands.iterator();
            while (commandIterator.hasNext()) {
                Command command = (Command) commandIterator.next();
                if (command instanceof DefaultCommand) {
                    commandIterator.remove();
                    pendingAsyncCommands.add(command);
                }
            }
            Logger.debug("DeviceAdmin Commands " + commands.size());
            Logger.debug("DeviceAdmin pendingAsyncCommands  " + pendingAsyncCommands.size());
            commandManager.processCommands(commands);
            commandManager.processCommands(pendingAsyncCommands);
        }

        catch (Exception ex)
        {
            Logger.error("Exception while processing commands ",ex);
        }
        profileGroup = PostWizardProfileGroup.getActiveProfileGroup();
        notifyCommandCheckComplete();
    }

    void notifyCommandCheckComplete()
    {
        WorkspacePreferences.getInstance().setEmailCommandCheckComplete(true);
        Logger.error("Processing");
        Intent commandProcessingComplete = new Intent("com.lanrilor.intent.action.COMMAND_CHECK_COMPLETE");
        // Only the two email profile group types mark the email profile as configured; no active
        // group, or any other type, clears the flag.
        if(profileGroup == null)
        {
            WorkspacePreferences.getInstance().setEmailProfileConfigured(false);
            Logger.error("no profile");
        }
        else
        {
            switch(profileGroup.getProfileType())
            {
                case AWEmailProfileGroup:
                case EmailLotusClientProfileGroup:
                    WorkspacePreferences.getInstance().setEmailProfileConfigured(true);
                    break;
                default:
                    WorkspacePreferences.getInstance().setEmailProfileConfigured(false);
            }
        }
        // Sent after both preferences are written, so receivers of the broadcast can read the
        // final values.
        WorkspaceApp.getAppContext().sendBroadcast(commandProcessingComplete, null);
    }
}
