package com.lanrilor.bizlib.command;

import android.content.Context;

import com.lanrilor.bizlib.command.dispatch.CommandDispatcher;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureMessage;
import com.lanrilor.sdk.configuration.StatusEndpointChecker;
import com.lanrilor.util.Logger;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xml.sax.SAXException;

/**
 * Thread that sends the command message to the server and processes the commands
 * returned by it.
 *
 */
public class CommandSendThread implements Runnable
{
    /**
     * The static lock for the thread execution locations
     */
    protected static final Lock commandLock = new ReentrantLock();

    /**
     * the context
     */
    protected final Context context;

    /**
     * The secure channel for this thread
     */
    protected final SecureChannel channel;

    /**
     * The executor for all commands
     */
    private final CommandDispatcher commandExecutor;

    /**
     * The command message, not created here
     */
    protected final CommandMessage commandMessage;

    private final CommandFactory commandFactory;

    /**
     * Constructor to build the Thread
     *
     * @param context the context
     * @param channel the secure channel
     * @param executor the Executor for this thread
     * @param factory the factory to create the commands
     * @param message the command message for this thread, not created here
     */
    public CommandSendThread(Context context, SecureChannel channel, CommandDispatcher executor,
                                CommandFactory factory, CommandMessage message)
    {
        this.context = context;
        this.channel = channel;
        commandExecutor = executor;
        commandFactory = factory;
        commandMessage = message;
    }

    /**
     * executes ths command
     *
     * @param commandType The command type
     * @param response The xml response
     * @return -1 if it is not an application command, 0 if the execution failed, otherwise 1
     * @throws SAXException if an error occurred
     * @throws MalformedURLException If a malformed url is provided.
     */
    private int executeCommand(CommandType commandType, String response) throws SAXException, MalformedURLException {
        // Only application installs and updates run during polling; every other type waits for
        // processCommands.
        if(!isApplicationCommand(commandType)) {
            return -1; //ignore all other command

        } else {
            CommandStatusType statusType = commandExecutor.execute(commandType,response);
            if(statusType  == CommandStatusType.FAILURE) {
                Logger.error("CommandSendThread : Failed to execute command of type " + commandType);
                return 0;
            } else
                return 1;
        }
    }

    private boolean isApplicationCommand(CommandType commandType) {

        return commandType == CommandType.UPDATE_APPLICATION ||
                commandType == CommandType.INSTALL_APPLICATION;
    }

    /**
     * Checks to see if there is a command, and processes it
     *
     * @return a list of Commands received
     * @throws SAXException if a parsing error occurred
     * @throws MalformedURLException If a malformed url is provided.
     */
    protected List<Command> checkForCommands() throws SAXException, MalformedURLException
    {
        Logger.info("Checking for commands");

        // The first request reports IDLE with an empty id, so no cmdId is sent.
        String previousId = "";
        CommandStatusType statusType = CommandStatusType.IDLE;

        List<Command> commands = new ArrayList<Command>();

        // Each round reports the last command's id and status, and the server answers with the
        // next command, until it returns an empty body or the send fails.
        while (true)
        {
            commandMessage.setStatus(statusType);
            commandMessage.setCommandId(previousId);
            // Clears the last reply; otherwise an empty reply would leave it in place and the loop
            // would not end.
            commandMessage.resetResponse();

            //if the send fails, we exit
            if (!sendCommandMessage(commandMessage))
            {
                break;
            }

            String response = commandMessage.getResponse();
            if (response == null)
            {
                Logger.error("checkForCommands: null response; exit");
                break;
            }

            String id = previousId;
            if (response.length() > 0)
            {
                logSyncState(true);

                CommandMessageParser parser = new CommandMessageParser(response);
                parser.parse();

                Command curCommand = commandFactory.create(parser.commandType, parser.target, response);
                Logger.info("checkForCommands: Command received from console = " + curCommand.type);

                // An equal id means the server sent the same command again, so it is not added a
                // second time.
                id = parser.commandId;
                if (!previousId.contentEquals(id ))
                {
                    commands.add(curCommand);
                    statusType = CommandStatusType.SUCCESS;
                }

                logStateChange(curCommand.type);

                // 1 and 0 come only from application commands, -1 from all others.
                switch (executeCommand(curCommand.type, curCommand.response))
                {
                    case 0:
                        //error exit
                    {
                        // Emptying the response ends the loop after this round.
                        response = "";
                        break;
                    }
                    case 1:
                        //app command, report command ID and continue
                    {
                        statusType = CommandStatusType.SUCCESS;
                        break;
                    }
                    case -1:
                        //normal command, process during commit and report back
                    {
                        onCommandReceived(curCommand);
                        break;
                    }
                }
            }
            if (response.length() <= 0)
            {
                break;
            }
            //we have processed 1, so continue
            previousId = id;
        }
        logSyncState(false);

        return commands;
    }

    /**
     * Response a failure sync
     *
     * @param code the response code from the server
     */
    protected void onServerFailure(int code)
    {
        Logger.warn("Command server returned failure. Check server logs. Response code: " + code);
    }

    /**
     * Logs the OG state change
     *
     * @param commandType the type of command executing
     */
    public void logStateChange(CommandType commandType)
    {
        Logger.debug("CommandSendThread : OG ChangeState " + commandType);
    }

    /**
     * when the command is received. Override in subclasses to get control
     *
     * @param command the command that was received
     */
    protected void onCommandReceived(Command command)
    {}

    /**
     * Process the commands list
     * @param commands commands to be processed
     * @throws SAXException if the underlying parser failed
     */
    protected void processCommands(List<Command> commands) throws SAXException
    {
        // A null or empty list runs only onCommandsFinished, never onSyncComplete.
        if (commands == null || commands.size() == 0)
        {
            onCommandsFinished();
        }
        else
        {
            //order the commands
            Collections.sort(commands, new CommandComparator());
            // Collections.sort is stable, so commands of equal priority keep the order the server
            // sent them.
            for (Command curCommand : commands)
            {
                // Application commands already ran while polling, so they are skipped here.
                if (!isApplicationCommand(curCommand.type)) {
                    onCommandExecuting(curCommand);
                    commandExecutor.execute(curCommand.type, curCommand.response);
                }
            }
            onCommandsFinished();
            onSyncComplete();
        }
    }

    /**
     * Logs the sync state
     * @param start is the sync starting
     */
    public void logSyncState(boolean start)
    {
        Logger.debug("CommandSendThread : sync in progress State " + start);
    }

    /**
     * Send the given command message and return the result.
     *
     * @param message the command message to send
     * @return true if the send was successful
     * @throws MalformedURLException If a malformed URL is provided
     */
    protected boolean sendCommandMessage(CommandMessage message) throws MalformedURLException
    {
        HttpPostMessage securableMessage = new SecureMessage(channel, message);
        securableMessage.send();

        int responseStatus = securableMessage.getResponseStatusCode();
        // Only HTTP 200 counts as success.
        boolean result = responseStatus == 200;

        // A 401 triggers Break MDM only when the status endpoint is also unavailable; the send is
        // still reported as failed.
        if (responseStatus == 401 && isStatusEndpointUnavailable(message))
        {
            performBreakMdm();
        }

        if (!result)
        {
            onServerFailure(responseStatus);
        }

        return result;
    }

    /**
     * when the commands have finished
     */
    protected void onCommandsFinished()
    {

    }

    /**
     * when the single command is executing
     *
     * @param command the command
     */
    protected void onCommandExecuting(Command command)
    {

    }

    protected boolean isStatusEndpointUnavailable(CommandMessage message)
    {
        Logger.info("SDKClearApp", "checking command endpoint 401 response with status end point");
        return !StatusEndpointChecker.isStatusEndpointAvailable(channel.getConfiguration(), message.getServerAddress().getUrl(), context);
    }

    /**
     * When the sync has completed
     */
    protected void onSyncComplete()
    {

    }

    protected void performBreakMdm()
    {
        Logger.debug("Received 401: performing Break MDM!!");
        commandExecutor.execute(CommandType.BREAK_MDM, "");
    }

    @Override
    public void run()
    {
        try
        {
            // The lock is static, so only one CommandSendThread in the process polls and processes
            // at a time.
            commandLock.lock();
            List<Command> commands = checkForCommands();
            processCommands(commands);
        }
        catch (Exception ex)
        {
            // Any failure, a parse error included, ends this run; commands collected so far are
            // not processed.
            Logger.error("An error occurred while checking for commands.", ex);
        }
        finally
        {
            commandLock.unlock();
        }
    }

    /**
     * Comparator to compare commands
     */
    private class CommandComparator implements Comparator
    {
        /**
         * Sorts by the declaration order of CommandPriority, earliest first.
         */
        public int compareCommands(Command firstCommand, Command secondCommand)
        {
            return firstCommand.getPriority().compareTo(secondCommand.getPriority());
        }

        @Override
        public int compare(Object first, Object second)
        {
            return compareCommands((Command) first, (Command) second);
        }
    }
}
