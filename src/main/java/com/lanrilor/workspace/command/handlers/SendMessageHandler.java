/*
 * Handles SEND_MESSAGE_TO_DEVICE by parsing the parameter XML for a message and posting it as a
 * received-message notification with a short preview. A SAXException from parsing becomes FAILURE.
 * A missing or blank message posts nothing but still reports SUCCESS.
 */
package com.lanrilor.workspace.command.handlers;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.bizlib.command.dispatch.CommandHandler;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.notification.ClassXmlParser;
import com.lanrilor.workspace.notification.NotificationFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationType;

import java.util.Date;
import java.util.UUID;

import org.xml.sax.SAXException;

public class SendMessageHandler extends CommandHandler
{
    public static final String TAG = SendMessageHandler.class.getSimpleName();

    public SendMessageHandler(CommandHandler next)
    {
        super(next);
    }

    @Override
    public CommandStatusType handle(CommandType commandType, String params)
    {
        CommandStatusType status;

        if (commandType == CommandType.SEND_MESSAGE_TO_DEVICE)
        {
            try
            {
                sendMessage(params);
                status = CommandStatusType.SUCCESS;
            }
            catch(SAXException sexp)
            {
                Logger.error(TAG, "sax error", sexp);
                status = CommandStatusType.FAILURE;
            }
        }
        else
        {
            status = handleNext(commandType, params);
        }

        return status;
    }

    private static void sendMessage(String responseString) throws SAXException
    {
        ClassXmlParser helper = new ClassXmlParser(responseString);
        helper.parse();
        String message = helper.getMessage();

        // If there is any message at all, notify user.
        if((message != null) && (message.trim().length() > 0))
        {
            // Preview rule: take at most 25 characters, keep only their first line, and add "..."
            // whenever the result is shorter than the full message. "Hi\nthere" gives "Hi...", a
            // 38-character single line gives its first 25 characters plus "...", and "Hello" stays
            // "Hello".
            String text = (message.length()>25) ? message.substring(0, 25) : message;
            String sub_text = text.split("\n")[0];
            sub_text = (sub_text.length()<message.length()) ? sub_text + "..." : sub_text;
            String subject = WorkspaceApp.getAppContext().getResources().getString(R.string.admin_message);

            // Each notification gets a random UUID and the current time, and carries the full
            // message alongside the preview.
            NotificationHelper.add(NotificationFactory.create(
                    NotificationType.MESSAGE_RECEIVED,
                    subject,
                    sub_text,
                    new Date(),
                    UUID.randomUUID().toString(),
                    message,
                    0));
        }
    }// end sendMessage method.
}
