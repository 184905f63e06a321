/*
 * Drains a PipedOutputStream, connected in the constructor, into the write end of a
 * ParcelFileDescriptor, then closes both, so whoever reads the descriptor sees end of stream once
 * the source is closed. It should run on another thread than the writer, because one thread using
 * both ends of a Java pipe can deadlock.
 */
package com.lanrilor.credentialext.spi;

import android.os.ParcelFileDescriptor;

import com.lanrilor.credentialext.logging.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/** Copies what is written to a piped stream into the write end of a file descriptor pipe. */
public class PipeWriter implements Runnable {
    private final PipedInputStream input;
    private final ParcelFileDescriptor sink;

    public PipeWriter(PipedOutputStream source, ParcelFileDescriptor sink) throws IOException {
        this.input = new PipedInputStream(source);
        this.sink = sink;
    }

    @Override
    public void run() {
        try (InputStream in = input;
             OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(sink)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Failures are only logged; try-with-resources still closes the descriptor.
            AppLogger.errorTaggedWithCause("PipeWriter", "could not copy to pipe", e);
        }
    }
}
