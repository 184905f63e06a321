/*
 * Sends a sample payload to the interrogator server in two steps: a ready packet carrying the
 * device ID, then a data packet that echoes the 16-byte hash from the server's 'P' reply. send
 * makes the exchange as two secure HTTP posts built with SecureChannelFactory and
 * InterrogatorMessage. sendOverSocket makes it over two separate TCP connections to the configured
 * host and port. buildPacket frames each payload, and buildReadyPayload and buildDataPayload build
 * the payloads. SampleAggregator calls send first and falls back to sendOverSocket when send does
 * not return 200.
 */
package com.lanrilor.bizlib.interrogator;

import android.content.Context;

import com.lanrilor.bizlib.session.SecureChannelFactory;
import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.ConnectionInfo;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureMessage;
import com.lanrilor.util.ByteConverter;
import com.lanrilor.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.io.IOUtils;

public final class InterrogatorClient {

	/**
	 * Type bytes go in the second byte of each packet: the ready packet is sent first and the data
	 * packet second.
	 */
	private static final byte MTYPE_DATA = -128;
	private static final byte MTYPE_READY = 16;

	/**
	 * Written little-endian at the start of both payloads, so it goes out as the bytes 05 00.
	 */
	private static final short DTYPE_DATA = 5;

	/**
	 * Used only as the connect timeout of each socket connection.
	 */
	private static final int RESPONSE_TIMEOUT_MS = 15000;

	/**
	 * Returns true once the data packet has been written, without reading any reply to it.
	 * Failures inside the try are logged and give false.
	 */
	public boolean sendOverSocket(Context context, ConnectionInfo connectionInfo, byte[] content) throws UnknownHostException, IOException {
		boolean success = false;
		OutputStream oStream = null;
		InputStream iStream = null;
		Socket socket = null;
		DataInputStream dIStream = null;
		try {

			// Zeroed for the ready packet, then overwritten with the server's hash when the reply
			// is an ack.
			byte[] hash = new byte[16];
			// Compute RDY message packet
			byte[] payload = buildReadyPayload(context);
			byte[] rdyPacket = buildPacket( hash, payload, MTYPE_READY);

			// Connect the socket
			socket = new Socket();
			InetSocketAddress inetSocketAddress = new InetSocketAddress(connectionInfo.getHost(), connectionInfo.getPort());
			socket.connect(inetSocketAddress, RESPONSE_TIMEOUT_MS);
			oStream = socket.getOutputStream();
			iStream = socket.getInputStream();

			// Send R message
			Logger.debug("Sending Interrogator RDY message.");
			oStream.write(rdyPacket);
			oStream.flush();
			Logger.debug("Interrogator RDY message sent.");

			// Read RDY response
			dIStream = new DataInputStream(iStream);
			// The first reply byte is skipped, and the second decides whether the exchange goes
			// on.
			dIStream.readByte();
			byte messageType = dIStream.readByte();
			boolean ack = isAck(messageType);
			if (!ack) {
				Logger.warn("Interrogator unsuccessful.");

			} else {
				// Save hash for data message
				dIStream.read(hash, 0, hash.length);

				// Read data size
				int dataSize = dIStream.readInt();
				// readInt reads big-endian. A negative size throws, and the generic catch turns
				// that into false.
				if (dataSize < 0) {
					throw new IOException("Invalid data size: " + dataSize);
				}
				// The allocation is capped by available(), so a large advertised size cannot force
				// a large buffer.
				byte[] receivedData = new byte[Math.min(dataSize, dIStream.available())];
				dIStream.read(receivedData);

				// Close the first connection
				oStream.close();
				dIStream.close();
				// Nulling the streams keeps the finally block from closing the first connection's
				// streams a second time.
				iStream = null;
				dIStream = null;
				oStream = null;
				socket.close();

				// Reconnect the socket
				socket = new Socket();
				// The data packet goes over a fresh connection to the same address.
				socket.connect(inetSocketAddress, RESPONSE_TIMEOUT_MS);
				iStream = socket.getInputStream();
				oStream = socket.getOutputStream();

				payload = buildDataPayload(context, content);
				if (payload != null) {
					// The hash passes through ByteConverter.reverseBytes here and again inside
					// buildPacket.
					byte[] dataPacket = buildPacket(ByteConverter.reverseBytes(hash), payload, MTYPE_DATA);

					Logger.debug("Sending Interrogator DAT message.");
					oStream.write(dataPacket);
					oStream.flush();
					Logger.debug("Interrogator DAT message sent.");

					success = true;
				} else {
					Logger.warn("Interrogator unsuccessful.");
					oStream.close();
				}
			}
		} catch (EOFException e) {
			// readByte throws EOFException when the server closes without sending, for example
			// after an empty reply to the ready packet.
			Logger.error("An empty response was received from the server.", e);

		} catch (Exception e) {
			Logger.error("Error in Interrogator communication.", e);

		} finally {
			IOUtils.closeQuietly(dIStream);
			IOUtils.closeQuietly(oStream);
			IOUtils.closeQuietly(iStream);
			if (socket != null) {
				// An IOException from this close escapes the method, as the throws clause
				// declares.
				socket.close();
			}

		}

		return success;
	}

	/**
	 * Sends the content to the Interrogator endpoint.
	 *
	 * @param context Android app context
	 * @param settings Device configuration
	 * @param content The sample definitions
	 * @return 200, 500, etc. 0 if an Exception occurs.
	 */
	public int send(Context context, DeviceConfig settings, byte[] content) {
		int status = 0;

		// Prepare Ready packet
		byte[] hash = new byte[16];
		byte[] payload = buildReadyPayload(context);
		byte[] readyPacket = buildPacket(hash, payload, MTYPE_READY);
		SecureChannel session = SecureChannelFactory.createSession(context, settings);

		try {
			Logger.debug("Aggregator.sendInterrogator before send");
			InterrogatorMessage message = new InterrogatorMessage(session.getUserAgent(), settings.getServerUrl(), readyPacket);
			HttpPostMessage httpPostMessage = new SecureMessage(session, message);
			httpPostMessage.send();
			// A 200 here only leads on to the data post. The returned status is then the data
			// post's, so 200 means both posts returned 200.
			status = httpPostMessage.getResponseStatusCode();

			// Prepare Data packet
			if (200 == status) {
				payload = buildDataPayload(context, content);

				// getResponseData holds the hash that InterrogatorMessage parsed from the ready
				// reply.
				byte[] dataPacket = buildPacket(ByteConverter.reverseBytes(message.getResponseData()), payload, MTYPE_DATA);

				// Send Data packet
				message = new InterrogatorMessage(session.getUserAgent(), settings.getServerUrl(), dataPacket);
				httpPostMessage = new SecureMessage(session, message);
				httpPostMessage.send();
				status = httpPostMessage.getResponseStatusCode();
			} else if (status == 0) {
				Logger.warn("Unable to send to the Interrogator server. Check settings.");
			} else if (412 == status) {
				Logger.warn("There is an error with the secure channel configuration.");
			} else {
				Logger.warn("Interrogator server returned failure. Check server logs.");
			}

		} catch (Exception e) {
			Logger.debug("There was an error in Interrogator communication: " + e);
			return 0;
		}

		return status;

	}

	private boolean isAck(byte b) {
		// The ack is the character 'P'; any other type byte ends the exchange.
		return b == 'P';
	}

	/**
	 * Wraps the payload in a message protocol packet.
	 *
	 * @param hash the message hash
	 * @param payload the message payload
	 * @param messageType the message type
	 * @return byte[] null byte[] returned on failure.
	 */
	public byte[] buildPacket(byte[] hash, byte[] payload, byte messageType) {
		// Layout is a zero byte, the type byte, the hash, the payload length and the payload. For
		// example, a 16-byte hash and a 10-byte payload give a 32-byte packet.
		byte[] result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2200);
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.write(0);
			dos.writeByte(messageType);
			dos.write(ByteConverter.reverseBytes(hash));
			// Integer.reverseBytes before the big-endian writeInt puts the length on the wire
			// little-endian, so a length of 10 becomes 0A 00 00 00.
			dos.writeInt(Integer.reverseBytes(payload.length));
			dos.write(payload);
			result = baos.toByteArray();
		} catch (IOException e) {
			Logger.error("Error in forming the Contoso Message Protocol packet.", e);
		}

		return result;
	}

	public byte[] buildReadyPayload(Context context) {
		byte[] result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// UTF-16LE uses two bytes per BMP character, so an 8-character ID gives 16 bytes and a
			// 22-byte payload.
			byte[] UDIDBuffer = LanriLorDevice.getAwDeviceUid(context).getBytes("UTF-16LE");
			dos.writeShort(Short.reverseBytes(DTYPE_DATA));
			dos.writeInt(Integer.reverseBytes(UDIDBuffer.length));
			dos.write(UDIDBuffer);

			result = baos.toByteArray();
		} catch (IOException e) {
			Logger.error("Error in creating the Contoso Message Protocol Ready message payload.", e);
		}

		return result;
	}

	public byte[] buildDataPayload(Context context, byte[] content) {
		byte[] result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2200);
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			byte[] UDIDBuffer = LanriLorDevice.getAwDeviceUid(context).getBytes("UTF-16LE");
			dos.writeShort(Short.reverseBytes(DTYPE_DATA));
			dos.writeInt(Integer.reverseBytes(UDIDBuffer.length));
			// Both lengths come before both buffers: type, ID length, content length, ID bytes,
			// then content bytes.
			dos.writeInt(Integer.reverseBytes(content.length));
			dos.write(UDIDBuffer);
			dos.write(content);
			result = baos.toByteArray();
		} catch (IOException e) {
			Logger.error("Error in forming Contoso Message Protocol Data message.", e);
		}

		return result;
	}

}
