package com.lanrilor.log.eventreporting;

import app.codec.StringDecoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrilor.util.TimeUtils;
import com.lanrilor.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileLogConfig implements LogConfig {
    private static final int MAX_FILE_SIZE = 10 * 1024 * 1024; // 10 MB in bytes
    private static final long MAX_PERSIST_PERIOD = 60;
    private static final String FILE_NAME = "niap_logfile";
    private static final String DIR_NAME = "niap";
    private static final String FILE_CREATE_KEY = "awsdk_key_cd";
    private static final String TAG = "FileLogConfig";
    private Context context;

    public FileLogConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    private File getDir() {
        File dir = new File(context.getFilesDir(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    private File getLogFile(File dir) {
        try {
            File logFile = new File(dir, FILE_NAME);
            try {
                if (!logFile.exists()) {
                    logFile.createNewFile();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
                    Method method = SharedPreferences.class.getMethod(StringDecoder.decode("\u0012\u0012\u0018$", ',', '\u0004'));
                    SharedPreferences.Editor editor;
                    try {
                        editor = (SharedPreferences.Editor) method.invoke(sp, new Object[0]);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    editor.putLong(FILE_CREATE_KEY, System.currentTimeMillis()).commit();
                }
            } catch (IOException e) {
                Logger.error(TAG, "not able to create the log file");
                throw new RuntimeException("not able to create the log file");
            }
            return logFile;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public long getFileCreationDate() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        return sp.getLong(FILE_CREATE_KEY, System.currentTimeMillis());
    }

    @Override
    public int getMaxFileSizeInB() {
        return MAX_FILE_SIZE;
    }

    @Override
    public long getMaxPersistPeriodInMs() {
        return TimeUtils.toMillis(MAX_PERSIST_PERIOD);
    }

    @Override
    public File getStorage() {
        return getLogFile(getDir());
    }

    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
