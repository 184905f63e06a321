/*
 * Builds the chain of handlers that server commands are dispatched through. Each handler checks
 * the command type, acts on a match and otherwise hands the command to its successor, in this
 * order: install profile, remove profile, break MDM, clear passcode, clear SSO passcode, lock, SSO
 * lock, remote view, send message, wipe app data, update OG. The last handler has a null
 * successor.
 */
package com.lanrilor.workspace.command;

import com.lanrilor.bizlib.command.dispatch.CommandDispatcher;
import com.lanrilor.workspace.command.handlers.BreakMdmHandler;
import com.lanrilor.workspace.command.handlers.ClearPasscodeHandler;
import com.lanrilor.workspace.command.handlers.ClearSsoPasscodeHandler;
import com.lanrilor.workspace.command.handlers.InstallProfileHandler;
import com.lanrilor.workspace.command.handlers.LockHandler;
import com.lanrilor.workspace.command.handlers.LockSsoHandler;
import com.lanrilor.workspace.command.handlers.RemoteViewHandler;
import com.lanrilor.workspace.command.handlers.RemoveProfileHandler;
import com.lanrilor.workspace.command.handlers.SendMessageHandler;
import com.lanrilor.workspace.command.handlers.UpdateOgHandler;
import com.lanrilor.workspace.command.handlers.WipeAppDataHandler;

public class WorkspaceCommandProcessor extends CommandDispatcher
{
    private static final String LOG_PREFIX = "%s Command received - XML Params : \n";

    private WorkspaceCommandProcessor()
    {
        super(new InstallProfileHandler(
                new RemoveProfileHandler(
                          new BreakMdmHandler(
                            new ClearPasscodeHandler(
                                new ClearSsoPasscodeHandler(
                                  new LockHandler(
                                      new LockSsoHandler(
                                        new RemoteViewHandler(
                                          new SendMessageHandler(
                                            new WipeAppDataHandler(
                                              new UpdateOgHandler(null))))))))))));
    }

    public static WorkspaceCommandProcessor getInstance()
    {
        // A new chain is built on every call, so each caller gets its own handler objects.
        return new WorkspaceCommandProcessor();
    }
}
