/*
 * Uploads the whole log file in one request and deletes the file after a successful upload or once
 * the file passes its size or age limit. run reads each stored line and joins the lines into one
 * JSON array. sendLogs then posts that array as an EventSendMessage built from the server URL and
 * HMAC header supplied by LogSendMessageData.
 */
package com.lanrilor.log.eventreporting;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.util.StreamUtils;
import com.lanrilor.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;

class SendTask implements Runnable {

    private LogConfig config;
    private LogSendMessageData messageData;
    private BufferedReader reader;

    public SendTask(LogConfig config, LogSendMessageData messageData) {
        this.config = config;
        this.messageData = messageData;
    }


    private boolean isOverLimit(File file) {
        // Age is measured from the stored creation date. With a 100-byte limit, a 101-byte file is
        // over; a file equal to the limit is not.
        return file.length() > config.getMaxFileSizeInB() || config.getMaxPersistPeriodInMs() < (System.currentTimeMillis() - config.getFileCreationDate());
    }

    private boolean sendLogs(String log) {
        Logger.debug(SendTask.class.getSimpleName(), "sendLogs() called with: " + log);
        boolean sent = false;
        try {
            HttpPostMessage postMessage = createMessage(new JSONArray(log));
            postMessage.send();
            Logger.debug(SendTask.class.getSimpleName(), "file send message status code = " + postMessage.getResponseStatusCode());
            // Only HTTP 201 counts as delivered; any other status leaves the file in place unless
            // a limit is exceeded.
            sent = postMessage.getResponseStatusCode() == 201;
        } catch (JSONException | MalformedURLException e) {
            Logger.error(SendTask.class.getSimpleName(), "error while sending the log file", e);
        }
        return sent;
    }

    HttpPostMessage createMessage(JSONArray log) {
        return new EventSendMessage(messageData.getServerUrl(), messageData.getHmacHeader(), log);
    }

    @Override
    public void run() {
        File file = config.getStorage();
        // An absent or empty file sends nothing, so the read below always sees at least one line.
        if (file == null || !file.exists() || file.length() == 0)
            return;
        StringBuilder logs = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            // For lines A and B the builder holds "[ A,B," and dropping the last character gives
            // "[ A,B]".
            logs.append("[ ");
            while ((line = reader.readLine()) != null) {
                logs.append(line).append(",");
            }
            // Remove the last comma
            logs.deleteCharAt(logs.length() - 1).append("]");
            // A failed send still deletes the file when a limit is exceeded, dropping those logs;
            // isOverLimit is evaluated only after a failed send.
            if (sendLogs(logs.toString()) || isOverLimit(file)) { // Cleanup logic
                boolean deleted = file.delete();
                if (!deleted)
                    Logger.warn(SendTask.class.getSimpleName(), "log file deletion failed");
                Logger.debug(SendTask.class.getSimpleName(), "logs sent successfully");
            }
        } catch (IOException e) {
            Logger.error(SendTask.class.getSimpleName(), "error while sending the log file", e);
        } finally {
            StreamUtils.closeQuietly(reader);
        }
    }
}
