/*
 * Base for background log jobs, giving them one log location, RollingLogs.txt in a Logs folder
 * under the app files directory; each constructor overwrites the static context.
 */
package com.lanrilor.log.rolling;

import android.content.Context;

import java.io.File;

public abstract class LogTask implements Runnable {

    protected static Context appContext = null;

    public LogTask(Context context) {
        LogTask.appContext = context;
    }

    public File getLogDir() {
        return new File(appContext.getFilesDir(), "Logs");
    }

    //full File path
    public String getLogFilePath() {
        return getLogDir() + File.separator + "RollingLogs.txt";
    }

}
