/*
 * Turns on rolling logs through the preference keys that DebugMode.initAndLog reads, then checks
 * what reaches Logs/RollingLogs.txt under the app's files directory. startRolling writes the
 * level, size limit and backup count, clears the singleton, and initialises again so a fresh
 * RollingLogs picks up the settings. persist advances the rolling_logs_queue looper so queued
 * lines are written. The tests cover level filtering, rolling over past the size limit, and
 * shifting of numbered backups.
 */
package com.lanrilor.log.rolling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;
import android.preference.PreferenceManager;
import com.lanrilor.debug.DebugMode;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RollingLogsTest {
    private static final String TAG = "RollingLogsTest";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File logFile = new File(app.getFilesDir(), "Logs/RollingLogs.txt");

    @After
    public void dropInstance() {
        // Clears the static singleton after each test so the next one builds its own.
        RollingLogs.instance = null;
    }

    private void startRolling(int level, int maxFileSize, int backups) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_rolling", true)
                .putLong("start_logging_time", System.currentTimeMillis())
                .putInt("log_level", level).putInt("max_rolling_file_size", maxFileSize).putInt("max_backup_log_files", backups).commit();
        // Cleared before initialising, so an instance left by an earlier call is not reused with
        // old settings.
        RollingLogs.instance = null;
        DebugMode.initAndLog(app, WorkspacePreferences.getInstance());
    }

    private void persist() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only a live thread with that name counts. Loopers of threads that have already ended
            // are skipped.
            if ("rolling_logs_queue".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                // idleFor advances that looper's clock by 61 seconds and runs every message due by
                // then, delayed ones included.
                shadowOf(looper).idleFor(Duration.ofSeconds(61));
            }
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void appLogLineAtOrAboveTheLevelIsWrittenToTheLogFile() throws Exception {
        startRolling(Log.DEBUG, 350000, 10);
        assertTrue(RollingLogs.isEnabled());
        Logger.verbose(TAG, "below the level");
        Logger.info(TAG, "written through the app");
        persist();
        String text = read(logFile);
        // A written line has the form "-I-", then the tag, then the message with no separator,
        // ending in CRLF. The verbose line falls below DEBUG and is absent.
        assertTrue(text, text.contains("-I-" + TAG + "written through the app\r\n"));
        assertFalse(text, text.contains("below the level"));
    }

    @Test
    public void rollsToANewFilePastTheConfiguredSize() throws Exception {
        // The limit is 100 bytes. The first line alone passes it, so the next write moves that
        // content to RollingLogs.txt.1.
        startRolling(Log.WARN, 100, 10);
        Logger.warn(TAG, "first line, long enough to pass the hundred bytes that the settings allow a file");
        persist();
        Logger.warn(TAG, "second line");
        persist();
        String rolled = read(new File(logFile.getPath() + ".1"));
        assertTrue(rolled, rolled.contains("first line"));
        String live = read(logFile);
        assertTrue(live, live.contains("second line") && !live.contains("first line"));
    }

    @Test
    public void backupsShiftUpAndTheOldestPastTheLimitIsDropped() throws Exception {
        // With a 10-byte limit, every line passes the size, so each persist rolls. After lines a,
        // b and c, .1 holds c and .2 holds b. No .3 is kept past the two-backup limit, and the
        // live file does not exist.
        startRolling(Log.WARN, 10, 2);
        for (String line : new String[]{"line a", "line b", "line c"}) {
            Logger.warn(TAG, line);
            persist();
        }
        assertTrue(read(new File(logFile.getPath() + ".1")).contains("line c"));
        assertTrue(read(new File(logFile.getPath() + ".2")).contains("line b"));
        assertFalse(new File(logFile.getPath() + ".3").exists());
        assertFalse(logFile.exists());
    }
}
