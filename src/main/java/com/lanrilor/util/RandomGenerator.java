/*
 * Produces random bytes by reading a seed from the system random device and passing it, with the
 * requested length, to the shared OpenSSL manager. generateRandomBytesInit first initializes that
 * manager when no instance exists yet. A load failure there is only logged, and generation still
 * proceeds.
 */
package com.lanrilor.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSSLManager;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Class RandomGenerator. Generates random bytes of the passed length
 * with OpenSSL, seeded from /dev/urandom.
 */
public class RandomGenerator {
	@SuppressLint("TrulyRandom")
	public static byte[] generateRandomBytes(byte length) {
			byte[] generatedBytes = null;
			byte inputBytes[] = RandomGenerator.readUrandom(length);
			byte[] seedByts = inputBytes;
			generatedBytes = generateWithOpenSsl(length, seedByts);
		return generatedBytes;
	}

	@SuppressLint("TrulyRandom")
	public static byte[] generateWithOpenSsl(int length, byte[] seed) {
		// Precondition: OpenSSLManager must already be initialized; generateRandomBytesInit is the
		// entry point that arranges this.
		return OpenSSLManager.getInstance().generateRandomBytes(length, seed);
	}
	public static byte[] generateRandomBytesInit(Context context, byte l) {
		byte[] generated_bytes = null;

		if(OpenSSLManager.getInstance()==null)
		{
			try {
				OpenSSLManager.initialize(context);
			} catch (OpenSSLLoadException e) {
				Logger.error("RandomGenerator", "OpenSSLLoadException");
			}
		}
		generated_bytes=generateRandomBytes(l);
		return generated_bytes;
		
	}
	/**
	 * Reads bytes from /dev/urandom.
	 *
	 * @param l
	 *            the requested length; at least 32 bytes are read
	 * @return the bytes read
	 */
	public static byte[] readUrandom(byte l) {
		DataInputStream randomStream = null;
		// The byte parameter caps requests at 127, and any value below 32, including negatives,
		// gives a 32-byte seed; for example, 16 reads 32 bytes and 48 reads 48.
		byte[] b = new byte[l < 32 ? 32 : l]; 
		try {
			randomStream = new DataInputStream(new FileInputStream(new File(
					"/dev/urandom")));
			randomStream.readFully(b);
		} catch (FileNotFoundException e) {
			Logger.error("RandomGenerator", "random device file not found", e);
		} catch (IOException e) {
			Logger.error("RandomGenerator", "IO Exception during reading from random device file",
					e);
		} finally {
			// Closing in finally releases the file handle whether or not the read succeeded.
			StreamUtils.closeQuietly((Closeable) randomStream);
		}
		return b;
	}
}
