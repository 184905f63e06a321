/*
 * Wraps one interrogator packet as a secure HTTP post and parses the server's reply.
 * InterrogatorClient.send builds one message per packet. After the ready post it reads
 * getResponseData to get the hash the data packet must carry.
 */
package com.lanrilor.bizlib.interrogator;

import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecurableMessage;
import com.lanrilor.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class InterrogatorMessage extends HttpPostMessage
	implements SecurableMessage
{
	private final ServerAddress connection;
	/**
	 * Stays null until a reply with type 'P' is parsed.
	 */
	private byte[] responseData;
	private byte[] postData;

	public InterrogatorMessage(final String userAgent, final ServerAddress connection,
			final byte[] data)
	{
		super(userAgent);
		this.postData = data;
		this.connection = connection;
	}

	@Override
	public void onResponse(final byte[] data)
	{
		ArgumentChecks.checkNotNull(data);
		/*
		get the response as such
		if response isn't zero length perform this
		*/
		if(!"".equals(new String(data)))
		{
			// Only a reply that decodes to a non-empty string is parsed; a zero-length reply
			// leaves responseData unchanged.
			DataInputStream dis = null;
			Logger.debug("Interrogator response received from server");
			dis = new DataInputStream(
					new ByteArrayInputStream(data));
	
			try {
				// The first byte is read but not checked.
				byte protocolVersion = dis.readByte();
				byte messageType = dis.readByte();
				if ('P' == messageType)
				{
					byte[] hash =  new byte[16];
					dis.read(hash,0,hash.length);
					// Stored before the size check, so it survives a bad size. With a two-byte
					// reply of 0 and 'P', read returns -1, the hash stays all zeros, and readInt
					// then throws.
					this.responseData = hash;
					
					// Read data size
					int dataSize = dis.readInt();
					// The size must fit within what remains in the buffer. If it does not, the
					// IOException is only logged at debug level.
					if (dataSize < 0 || dataSize > dis.available())
					{
						throw new IOException("Invalid data size: " + dataSize);
					}
					byte[] receivedData = new byte[dataSize];
					dis.read(receivedData);
				}
			} catch (IOException e) {
				Logger.debug(e.getMessage());
				}
			finally
			{
				IOUtils.closeQuietly(dis);
			}
			
		}
	}

	@Override
	public String getContentType()
	{
		return "application/byteArray";
	}

	@Override
	public byte[] getPostData()
	{
		return this.postData;
	}

	@Override
	public String getMessageType()
	{
		return "interrogator";
	}

	@Override
	public ServerAddress getServerAddress()
	{
		return this.connection;
	}

	public byte[] getResponseData()
	{
		return responseData;
	}
}
