package com.lanrilor.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files in the app's private files directory, addressed by the name of the given file.
 */
public final class FileStorage {

    private FileStorage() {
    }

    public static byte[] readFile(Context context, File file) throws IOException {
        FileInputStream in = context.openFileInput(file.getName());
        try {
            return StreamUtils.readStreamToBytes(in);
        } finally {
            in.close();
        }
    }

    /** Replaces the file's content with the given bytes. */
    public static void writeFile(Context context, File file, byte[] data) throws IOException {
        FileOutputStream out = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static boolean deleteFile(Context context, File file) {
        return context.deleteFile(file.getName());
    }
}
