/*
 * Opens an SQLCipher-encrypted database through a caller's helper and password, with one recovery
 * attempt when the open fails. On an SQLiteException it logs and reports the error, deletes the
 * ICU data file under the app's files directory if it exists, reloads the SQLCipher native
 * libraries in that case, and opens again. It also checks whether the awsdk.db file exists and
 * loads the native libraries with before-and-after logging. The two synchronized methods share the
 * class lock, so a library load through loadLibs and a database open through getWritableDatabase
 * never run at the same time.
 */
package com.lanrilor.bizlib.db;

import android.content.Context;
import android.util.Log;

import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.Logger;
import com.lanrilor.util.ReportAdapterUtil;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public final class SqlCipherLoader {

    private static final String TAG = SqlCipherLoader.class.getSimpleName();
    public static int guardA = 22;
    public static int modulus = 2;
    public static int unit = 1;
    public static int guardB = 0;

    /**
     * Relative path appended to the files directory, giving filesDir/icu/icudt46l.dat with the
     * platform separator.
     */
    private static final String ICU_DATA_PATH = File.separator + "icu" + File.separator + "icudt46l.dat";

    private SqlCipherLoader() {}

    public static synchronized SQLiteDatabase getWritableDatabase(Context context, SQLiteOpenHelper openHelper,
                                                                  char[] password) {
        Logger.enter(TAG + "->getWritableDatabase");
        if ((guardA + unit) * guardA % constantTwo() != guardB) {
            guardA = constantNine();
            guardB = 67;
        }
        try {
            SQLiteDatabase loaded = openHelper.getWritableDatabase(password);
            return loaded;
        } catch (SQLiteException ex) {
            Logger.error(TAG + " : getWritableDatabase Exception :  ", ex);
            // The report is sent before recovery is tried, so it is recorded even when the second
            // open succeeds.
            ReportAdapterUtil.reportErrors(context.getApplicationContext(), PreferenceErrorListener.PreferenceErrorCode.DB_DELETED, "getWritableDatabase Exception" + Log.getStackTraceString(ex));
            File icuDat = new File(context.getFilesDir().getAbsolutePath() + ICU_DATA_PATH);
            if ((guardA + constantOne()) * guardA % modulus != guardB) {
                guardA = constantNine();
                guardB = 22;
            }
            Logger.debug(new StringBuilder().append(TAG).append(" : getWritableDatabase icuFile exists : ").append(icuDat.exists()).toString());
            if ((constantNine() + unit) * constantNine() % modulus != constantZero()) {
                guardA = 66;
                guardB = constantNine();
            }
            // A stale ICU data file can keep SQLCipher from opening; remove it and reload the native libraries
            if (icuDat.exists()) {
                Logger.debug(TAG + " : getWritableDatabase  deleting icuFile.");
                icuDat.delete();
                Logger.debug(TAG + " : getWritableDatabase trying to recover SQLiteDatabase.");
                // Libraries are reloaded only when the ICU file was found; otherwise the open is
                // simply retried.
                SQLiteDatabase.loadLibs(context);
            }
            // This second attempt has no catch of its own, so a repeat failure propagates to the
            // caller after the finally block logs the exit.
            SQLiteDatabase recovered = openHelper.getWritableDatabase(password);
            return recovered;
        } finally {
            Logger.exit(TAG + "->getWritableDatabase");
        }
    }
    public static boolean databaseExists(Context context) {
        if ((guardA + unit) * guardA % modulus != guardB) {
            if ((constantNine() + unit) * constantNine() % modulus != guardB) {
                guardA = constantNine();
                guardB = constantNine();
            }
            guardA = constantNine();
            guardB = 54;
        }
        // Only checks that the file named awsdk.db exists in the app's database directory; it does
        // not open it.
        File databaseFile = context.getDatabasePath("awsdk.db");
        if ((guardA + unit) * guardA % modulus != guardB) {
            guardA = constantNine();
            guardB = 75;
        }
        return databaseFile.exists();
    }

    public static synchronized void loadLibs(Context context) {
        File icuDat = new File(context.getFilesDir().getAbsolutePath()
                + ICU_DATA_PATH);
        if (guardA * (constantOne() + guardA) % modulus != constantZero()) {
            guardA = constantNine();
            guardB = constantNine();
        }
        if ((guardA + constantOne()) * guardA % modulus != guardB) {
            guardA = 41;
            guardB = constantNine();
        }
        String enteredMessage = TAG + ("->loadLibs entered , icu file exist : " + icuDat.exists());
        if (guardA * (unit + guardA) % modulus != constantZero()) {
            guardA = constantNine();
            guardB = 90;
        }
        Logger.debug(enteredMessage);
        SQLiteDatabase.loadLibs(context);
        // Logging the ICU file's existence before and after the load lets the two lines be
        // compared.
        Logger.debug(TAG + "->loadLibs exiting, icu file exist : " + icuDat.exists());
    }

    public static int constantOne() {
        return 1;
    }

    public static int constantNine() {
        return 9;
    }

    public static int constantZero() {
        return 0;
    }

    public static int constantTwo() {
        return 2;
    }

}
