/*
 * Filters audit events by severity, queues them, and hands file writing and uploading to
 * background tasks. The queue, both futures and the minimum level are static, so every instance
 * shares them; the config and message data come from the instance that submits a task.
 */
package com.lanrilor.log.eventreporting;

import com.lanrilor.task.BackgroundTaskSubmitter;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.util.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class LogDispatcher implements Logger.AuditSink {

    static Queue<LogEvent> queue = new ConcurrentLinkedQueue<>();
    static TaskFuture<Boolean> sendFuture;
    static TaskFuture<Boolean> persistFuture;
    private LogConfig config;
    private LogSendMessageData messageData;
    static int logLevel = EventSeverity.Information.getLevel();

    public LogDispatcher(LogConfig config, LogSendMessageData messageData) {
        this.config = config;
        this.messageData = messageData;
    }

    public void send() {
        // A new SendTask is submitted only when none is pending, so calls made while one is
        // running are dropped, not queued.
        if(sendFuture == null || sendFuture.isDone())
            sendFuture = BackgroundTaskSubmitter.submit(new SendTask(this.config, this.messageData));
    }

    public void setLogLevel(EventSeverity severity) {
        if(severity != null)
            this.logLevel = severity.getLevel();
    }

    @Override
    public void audit(LogEvent event) {
        // A null event is also discarded; under the default Information level, a Debug event is
        // dropped here.
        if (event == null || event.getLogLevel() < logLevel)
            return; // Discard event if event level is below defined logging level

        queue.add(event);
        // The event is queued first, so a still-running PersistTask can drain it; a new task
        // starts only if none is pending.
        if(persistFuture == null || persistFuture.isDone())
            persistFuture = BackgroundTaskSubmitter.submit(new PersistTask(this.config, queue));
    }
}
