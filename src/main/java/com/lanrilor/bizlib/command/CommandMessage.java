/*
 * Builds the XML POST body sent to the command endpoint and keeps the server's trimmed reply.
 * getPostData writes a cmd root holding the device uid, the numeric status and, when present, the
 * command id, then calls appendXmlBody so subclasses can add tags before the root closes.
 * onResponse stores the reply for getResponse. In CommandSendThread each poll calls setStatus,
 * setCommandId and resetResponse on one shared instance before sending, then reads getResponse.
 */
package com.lanrilor.bizlib.command;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.debug.DebugMode;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecurableMessage;
import com.lanrilor.util.Logger;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class CommandMessage extends HttpPostMessage implements SecurableMessage
{
    private CommandStatusType status;
    private String commandId;
    /**
     * An empty response means no command came back, and CommandSendThread stops polling on it.
     */
    private String response = "";
    private final Context context;
    private final ServerAddress serverAddress;

    public CommandMessage(Context startingApp, CommandStatusType commandStatus, String id, String m_URL, ServerAddress commandServer)
    {
    	
        super(m_URL);
         
        status = commandStatus;
        commandId = id;
        
        context = startingApp;
        serverAddress = commandServer;
    }

    /**
     * Needed before each send because onResponse keeps the old value when the reply is null or
     * blank, so a stale command would otherwise be seen again.
     */
    public void resetResponse()
    {
        response = "";
    }

    public void setStatus(CommandStatusType commandStatus)
    {
        status = commandStatus;
    }

    public void setCommandId(String m_id)
    {
        commandId = m_id;
    }

    /**
     * Hook that writes nothing by default; it runs after the optional cmdId tag and before the
     * closing cmd tag.
     */
    protected void appendXmlBody(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
    {

    }
        
	public String getResponse()
    {
        return response;
    }

	@Override
	public String getMessageType() {

		return "commandProcessor";
	}


	@Override
	protected int getConnectionTimeout()
	{
		// The connection timeout and the socket timeout in getSoTimeout both return the same 60000
		// value.
		return 60000;
	}

    @Override
    public String getContentType() {

        return "text/xml";
    }

    @Override
    public byte[] getPostData()
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        byte[] xmlBody;
        try
        {
            serializer.setOutput(writer);
            // The second argument writes standalone="yes" into the XML declaration.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "cmd");
            serializer.startTag("", "uid");
            String uid = LanriLorDevice.getAwDeviceUid(context);
            serializer.text(uid);
            serializer.endTag("", "uid");
            serializer.startTag("", "status");
            serializer.text(String.valueOf(status.value));
            serializer.endTag("", "status");
            
            // The id is left out when it is null or empty, so the first poll, which sends an empty
            // id, has no cmdId tag.
            if (!TextUtils.isEmpty(commandId))
            {
                serializer.startTag("", "cmdId");
                serializer.text(commandId);
                serializer.endTag("", "cmdId");
            }
            appendXmlBody(serializer);
            
            serializer.endTag("", "cmd");
            serializer.endDocument();
            String documentString = writer.toString();
            if (DebugMode.isDebuggable()) {
                Logger.debug("Command Message:" + documentString);
            }
            // getBytes() uses the platform default charset, which is UTF-8 on Android and matches
            // the declared encoding.
            xmlBody = documentString.getBytes();
        }
        catch (Exception ex)
        {
            Logger.error("Error in forming the Xml document to send to the command endpoint.", ex);
            // Any serialization failure is logged and an empty body is posted instead of the
            // exception being passed on.
            xmlBody = new byte[0];
        }

        return xmlBody;
    }

    @Override
    public ServerAddress getServerAddress()
    {
    	return this.serverAddress;
    }
	
	@Override
	protected int getSoTimeout()
	{
		return 60000;
	}

    @Override
    public void onResponse(byte[] responseBytes)
    {
        // Only a non-null reply that is not blank after trimming replaces the stored response.
        if (responseBytes != null)
        {
            String serverPayload = new String(responseBytes).trim();
            if (!TextUtils.isEmpty (serverPayload))
            {
                response = serverPayload;
            }
        }
    }
}
