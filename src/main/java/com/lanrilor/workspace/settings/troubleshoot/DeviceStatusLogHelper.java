/*
 * Appends one HTML row per call to a log file in the app's external Downloads directory, but only
 * while the app state reports the device as compromised. It also builds the email intent that
 * attaches that file. A new, reset or empty file first gets a bold header row. Each row then holds
 * the date and time, whether compromised protection is enabled, and the device status codes.
 * Columns are spaced with non-breaking spaces and rows end with br tags, because the file is shown
 * as HTML and sent as text/html.
 */
package com.lanrilor.workspace.settings.troubleshoot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeviceStatusLogHelper
{
    /**
     * 100 * 1024 * 1000 is 102,400,000 bytes. A larger file is deleted and recreated empty before
     * the next row, which drops all earlier rows.
     */
    private static final long FILE_MAX_SIZE = 100 * 1024 * 1000;
    static final String DEVICE_STATUS_FILENAME = "device_status_logs.html";

    public static void logCompromisedStatus() {
        Context context = WorkspaceApp.getInstance();
        if (WorkspaceApp.getInstance().getAppState().isDeviceCompromised()) {
            Logger.info("Logging compromised status");
            try {
                File sdCard = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DEVICE_STATUS_FILENAME);
                 if (!sdCard.exists()) {
                    sdCard.createNewFile();
                } else {
                    Logger.info("Device status log's file size " + sdCard.length());
                    if (sdCard.length() > FILE_MAX_SIZE) {
                        sdCard.delete();
                        sdCard.createNewFile();
                        Logger.info("Deleting device status log file");
                    }
                }

                // Append mode keeps earlier rows. The writer uses the platform default charset,
                // the same one the viewer uses when it decodes the bytes it reads.
                FileOutputStream fos = new FileOutputStream(sdCard, true);
                OutputStreamWriter out = new OutputStreamWriter(fos);
                // Nothing has been written through the writer yet, so a length of 0 means the file
                // was just created, reset or already empty; only then is the header written.
                if (sdCard.length() == 0) {
                    String header = "<b>" + context.getString(R.string.time_stamp) + "</b>";
                    out.append(header);
                    for (int i = 0; i < 5; i++) {
                        out.append(getSpacer());
                    }
                    header = "<b>" + context.getString(R.string.protection) + "</b>";
                    out.append(header);
                    out.append(getSpacer());
                    header = "<b>" + context.getString(R.string.code) + "</b>";
                    out.append(header);
                    out.append("<br>");
                }

                out.append(getDate());
                out.append("&nbsp;");
                out.append(getTime());
                out.append(getSpacer());

                WorkspacePreferences settings = WorkspacePreferences.getInstance();
                if (settings.isCompromisedProtection()) {
                    out.append(context.getString(R.string.enabled));
                } else {
                    out.append(context.getString(R.string.disabled));
                }
                out.append(getSpacer());

                // Codes are written with commas between them and none trailing, so {3, 7} gives
                // "3,7", and an empty array writes nothing before the br.
                int[] statusCodes = LanriLorDevice.getDeviceStatusCodes();
                for (int i = 0; i < statusCodes.length; i++) {
                    out.append(statusCodes[i] + "");
                    if (i < statusCodes.length - 1) {
                        out.append(",");
                    }
                }
                out.append("<br>");
                out.close();
            } catch (IOException e) {
                Logger.error("Exception while logging the device compromised status");
            }

        } else {
            Logger.info("Device not compromised");
        }

    }

    public static String getSpacer() {
        return "&nbsp;&nbsp;&nbsp;&nbsp;";
    }

    public static String getTime() {
        Calendar cal = Calendar.getInstance();
        // A new formatter is built on each call, using the default locale and time zone; HH gives
        // a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    public static String getDate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(cal.getTime());
    }

    public static Intent createEmailIntent() {
        Context context = WorkspaceApp.getInstance();
        File sdCard = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DEVICE_STATUS_FILENAME);
        Intent emailIntent = new Intent();
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        // The file is attached by a file Uri whether or not it exists, since no check is made
        // here.
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sdCard));

        WorkspacePreferences settings = WorkspacePreferences.getInstance();
        // The recipient is read from preferences, so it reflects whatever was saved just before
        // this call.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { settings.getDeviceLogsEmailId() });

        // The body has three lines: the message text, the enroll-token label with the customer
        // group code, and the username label with the stored encrypted user name.
        String emailBody = context.getString(R.string.email_message) + "\n";
        String enrollToken = context.getString(R.string.enter_optional_enroll_token) + ":"
                + settings.getBeaconCustomerGroupCode();
        emailBody += enrollToken + "\n";
        String username = context.getString(R.string.username) + ":" + settings.getEncryptedUserName();
        emailBody += username;

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.device_status_logs));
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        return emailIntent;
    }

    public static boolean logFileExists() {
        // Only existence is checked, so an empty file also counts as present.
        return new File(WorkspaceApp.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                DEVICE_STATUS_FILENAME).exists();
    }
}
