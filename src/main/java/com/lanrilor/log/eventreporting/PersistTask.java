/*
 * Drains the shared event queue into the log file, appending each event as one line of JSON.
 * LogDispatcher submits it to a background thread, and it stops once the queue is empty.
 */
package com.lanrilor.log.eventreporting;

import android.text.TextUtils;

import com.lanrilor.util.StreamUtils;
import com.lanrilor.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Queue;

class PersistTask implements Runnable {
    private final LogConfig config;
    private final Queue<LogEvent> queue;
    private BufferedWriter writer;

    public PersistTask(LogConfig config, Queue<LogEvent> queue) {
        this.config = config;
        this.queue = queue;
    }

    @Override
    public void run() {
        File file = this.config.getStorage();
        // Without an existing regular file the task returns early, and the events stay queued for
        // a later run.
        if (file == null || !(file.exists() && file.isFile())) {
            Logger.warn(PersistTask.class.getSimpleName(), "unable to store data due to storage not available");
            return;
        }
        try {
            // Append mode keeps the earlier lines, so SendTask can later read all of them.
            writer = new BufferedWriter(new FileWriter(file, true));
            while (true) {
                LogEvent event = queue.poll();
                if (event == null) {
                    break;
                }
                final String eventLog = event.toString();
                // An empty string means serialization failed; the loop stops, and that event has
                // already been removed from the queue.
                if (TextUtils.isEmpty(eventLog))
                    break;
                writer.append(eventLog);
                writer.newLine();
            }
        } catch (IOException e) {
            Logger.error(PersistTask.class.getSimpleName(), "unable to write to file", e);
        } finally {
            // Closing flushes the buffer, so buffered lines reach the file here.
            StreamUtils.closeQuietly(writer);
        }
    }
}
