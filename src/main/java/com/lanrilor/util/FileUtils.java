package com.lanrilor.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes everything inside the directory, keeping the directory itself. */
    public static void cleanDirectory(File directory) throws IOException {
        org.apache.commons.io.FileUtils.cleanDirectory(directory);
    }

    /** Overwrites the first {@code length} bytes of the file with zeros. Does nothing for a missing file. */
    public static void zeroizeFile(String path, long length) {
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rws")) {
            byte[] zeros = new byte[8192];
            long left = length;
            while (left > 0) {
                int n = (int) Math.min(zeros.length, left);
                out.write(zeros, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            Logger.error("FileUtils", "zeroizeFile failed", e);
        }
    }
}
