package com.lanrilor.log.rolling;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//Interprets any rolling log configuration settings
    public class RollingLogConfig {
    private int maxFileSize;
    private int maxBackupFiles;
    private int logLevel;
    private long startTime;
    private int logDuration;
    private boolean rollingStarted;
    protected final SharedPreferences prefs;
    private int logAction;
    private int logType;
    private boolean compatibilityMode;

    public RollingLogConfig(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        maxFileSize = prefs.getInt("max_rolling_file_size", 350000);
        maxBackupFiles = prefs.getInt("max_backup_log_files", 10);
        rollingStarted = prefs.getBoolean("start_rolling", false);
        startTime = prefs.getLong("start_logging_time", 0L);
        logAction = prefs.getInt("log_action", 2);
        logType = prefs.getInt("log_type", 0);
        logLevel = prefs.getInt("log_level", 3);
        logDuration = prefs.getInt("log_duration", 240);
        compatibilityMode = prefs.getBoolean("log_compatibility_mode", true);
    }

    public int getMaxBackupFiles() {
        return maxBackupFiles;
    }

    public RollingLogConfig setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public RollingLogConfig setRollingStarted(boolean rollingStarted) {
        this.rollingStarted = rollingStarted;
        return this;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return logDuration;
    }

    public int getLogLevel() {
    	return logLevel;
    }

    public boolean isRolling() {
        return rollingStarted;
    }

    public void save() {
        try {
            if (prefs != null) {
                // The editor is obtained through reflection
                Method editMethod = SharedPreferences.class.getMethod(StringDecoder.decode("kimw", '\u00c2', '\u00b5', '\u0001'));
                SharedPreferences.Editor editor;
                try {
                    editor = (SharedPreferences.Editor) editMethod.invoke(prefs);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (logAction != prefs.getInt("log_action", 1))
                    editor.putInt("log_action", logAction);
                if (logType != prefs.getInt("log_type", 0))
                    editor.putInt("log_type", logType);
                if (logLevel != prefs.getInt("log_level", 3))
                    editor.putInt("log_level", logLevel);
                if (maxBackupFiles != prefs.getInt("max_backup_log_files", 10))
                    editor.putInt("max_backup_log_files", maxBackupFiles);
                if (maxFileSize != prefs.getInt("max_rolling_file_size", 350000))
                    editor.putInt("max_rolling_file_size", maxFileSize);
                if (logDuration != prefs.getInt("log_duration", 240))
                    editor.putInt("log_duration", logDuration);
                if (startTime != prefs.getLong("start_logging_time", 0L))
                    editor.putLong("start_logging_time", startTime);
                if (compatibilityMode != prefs.getBoolean("log_compatibility_mode", true))
                    editor.putBoolean("log_compatibility_mode", compatibilityMode);
                editor.putBoolean("start_rolling", rollingStarted);
                editor.commit();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class ConfigFactory {
        public static RollingLogConfig create(Context context) {
            return new RollingLogConfig(context);
        }
    }
}
