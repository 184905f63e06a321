package com.lanrilor.util;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Miscellaneous stream utility methods.
 *
 */
public final class StreamUtils {
    private static final int STREAM_BUFFER_SIZE = 4096;

    /**
     * Copies the bytes from the input stream to the output stream.
     *
     * @param in  The stream to read from.
     * @param out The stream to write to.
     * @return The value that is returned by {@link #copyStreamFully copyStreamFully}, or
     * <code>-1</code> if that value is greater than {@link Integer#MAX_VALUE}.
     * @throws IOException
     */
    public static int copyStream(InputStream in, OutputStream out) throws IOException {
        long result = copyStreamFully(in, out);
        // Byte counts above Integer.MAX_VALUE are reported as -1, but the data has still been
        // copied in full.
        if (result > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) result;
    }

    /**
     * Copies the bytes from the input stream to the output stream.
     * <p>
     * No buffered streams are created, so for optimal performance,
     * <code>in</code> should be a
     * {@link java.io.BufferedInputStream BufferedInputStream} and <code>out</code> should be a
     * {@link java.io.BufferedOutputStream BufferedOutputStream}.
     *
     * @param in  The stream to read from.
     * @param out The stream to write to.
     */
    public static long copyStreamFully(InputStream in, OutputStream out) throws IOException {
        // A new 4096-byte buffer per call means concurrent copies never share one.
        final byte[] buffer = new byte[STREAM_BUFFER_SIZE];
        return copyStreamWithBuffer(in, out, buffer);
    }

    /**
     * Copies the bytes from the input stream to the output stream, using the specified buffer.
     * <p>
     * This method is used by the {@link #copyStream copyStream} and
     * {@link #copyStreamFully copyStreamFully} methods. No buffered streams are created,
     * so for optimal performance, <code>in</code> should be a
     * {@link java.io.BufferedInputStream BufferedInputStream} and <code>out</code> should be a
     * {@link java.io.BufferedOutputStream BufferedOutputStream}.
     *
     * @param in  The stream to read from.
     * @param out The stream to write to.
     * @param buf The buffer to use.
     * @return The number of bytes that have been read and written.
     * @throws IOException
     */
    public static long copyStreamWithBuffer(InputStream in, OutputStream out, byte[] buf) throws IOException {
        // A long total avoids overflow on streams larger than 2 GB.
        long result = 0;

        while (true) {
            // A read may return fewer bytes than the buffer holds, even zero. Only -1 ends the
            // loop.
            int bytesRead = in.read(buf);
            if (-1 == bytesRead) {
                break;
            }
            // Writing only bytesRead bytes keeps stale data from earlier reads out of the output.
            out.write(buf, 0, bytesRead);
            result += bytesRead;
        }

        return result;
    }


    /**
     * Closes the cursor if it is not null.
     *
     * @param cursor
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Closes the specified stream.
     *
     * @param stream The stream to close.
     */
    public static void closeQuietly(Closeable stream) {
        // Close failures are swallowed, so this can sit in a finally block without replacing an
        // exception already in flight.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Reads to end of stream into memory. The input stream is not closed here; the caller still
     * owns it.
     */
    public static byte[] readStreamToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            // The return value is ignored, so the -1 overflow result has no effect here.
            StreamUtils.copyStream(in, output);
            return output.toByteArray();
        } finally {
            closeQuietly(output);
        }
    }
}
