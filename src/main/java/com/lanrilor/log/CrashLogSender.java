/*
 * Gathers crash stack trace files from the app's files directory, joins their text into one
 * payload and posts it once through LogPostMessage. Nothing happens without a network connection,
 * and a file is deleted only after it was read completely.
 */
package com.lanrilor.log;

import android.content.Context;

import com.lanrilor.core.NetworkUtils;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Collects stored crash stack traces and sends them to the server.
 */
public class CrashLogSender {
	public static String getCrashLogDirectory(Context appContext) {
		return appContext.getApplicationContext().getFilesDir().toString();
	}

	/**
	 * Send crash logs to the server.
	 * 
	 * @param appContext the context
	 * @param settings the device configuration
	 */
	public static void sendCrashLogs(
			final Context appContext,
			com.lanrilor.bizlib.settings.DeviceConfig settings) {
		
		
		if (!NetworkUtils.isNetworkAvailable(appContext)) {
			Logger.warn("Error sending crash log. Network not available!!");
			return;
		}

		String crashReportDir = getCrashLogDirectory(appContext);
		File dir = new File(crashReportDir);
		String result = null;
		if (dir.isDirectory()) {
			StringBuilder sb = new StringBuilder();
			final String[] crashLogs = dir.list();
			for (String fname : crashLogs) {
				File stackTraceFile = new File(dir+"/"+fname);
				// Only names like AW-123.stacktrace match; AW-.stacktrace and AW-123.txt are
				// skipped.
				if (fname.matches("AW-[0-9]+\\.stacktrace")) {
					if (!stackTraceFile.isDirectory()) {
						try {
							BufferedReader bis = new BufferedReader(new FileReader(stackTraceFile));
							String line = "";
							while ((line = bis.readLine()) != null) {
								sb.append(line);
								// Lines are joined with CRLF, and the files follow one another in
								// the order dir.list returns them.
								sb.append("\r\n");
							}
							bis.close();
							// A read failure skips this delete, so that file stays on disk for a
							// later call.
							stackTraceFile.delete();
						}
						catch (FileNotFoundException fnfe) {}
						catch (IOException ioe) {}
					}
				}
			}
			result = sb.toString();
			// An empty result, from no matching files, sends nothing.
			if (result.length() > 0) {
				HttpPostMessage message = new LogPostMessage(appContext, settings, 
						appContext.getPackageName(), (byte)2, (byte)3, result);
				
				try {
					message.send();
				} catch (MalformedURLException e) {
					Logger.warn("Error sending crash log. "+e.getMessage());
				}
			}
		}
	}
}
