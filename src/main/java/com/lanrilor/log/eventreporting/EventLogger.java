package com.lanrilor.log.eventreporting;

import android.content.Context;

import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.util.Logger;

/**
 * Class used to log audit events; the default implementation stores them in a file
 */
public final class EventLogger {
    /**
     * Shared by every static method. It stays null until an init call, so log, send and
     * setLogLevel do nothing before then.
     */
    static LogDispatcher delegate;

    private EventLogger() {
    }

    /**
     * Initialize the logger
     * @param context application context
     * @return AuditSink attached to the logger
     */
    public synchronized static Logger.AuditSink init(Context context) {
        ArgumentChecks.check(context);
        // Only the first init creates the dispatcher. Later calls to either overload return the
        // existing one and ignore their arguments.
        if (EventLogger.delegate == null) {
            EventLogger.delegate = new LogDispatcher(new FileLogConfig(context), new SecurePrefMessageData(context));
        }
        return EventLogger.delegate;
    }

    /**
     * Initialize the logger with provided user configuration
     * @param config to define the storage and limits for the log file
     * @param data has server data required for sending the logs
     * @return AuditSink attached to the logger
     */
    public synchronized static Logger.AuditSink init(LogConfig config, LogSendMessageData data) {
        // Same first-call-wins rule as the context overload. Neither config nor data is checked
        // for null here.
        if (EventLogger.delegate == null) {
            EventLogger.delegate = new LogDispatcher(config, data);
        }
        return EventLogger.delegate;
    }


    /**
     * Method to check if logger is initialized
     * @return true if init is already called
     */
    public static boolean isInitialized() {
        // True once either init overload has run.
        return EventLogger.delegate != null;
    }

    /**
     * Method to log the event
     * @param event to be logged
     */
    public static void log(LogEvent event) {
        if (EventLogger.delegate != null) {
            EventLogger.delegate.audit(event);
        }
    }

    /**
     * Method to send pending logs
     */
    public static void send() {
        if (EventLogger.delegate != null) {
            EventLogger.delegate.send();
        }
    }

    /**
     * Method used to set the minimum log level. anything below logLevel will be discarded
     *
     * @param logLevel minimum severity of events to keep
     */
    public static void setLogLevel(EventSeverity logLevel) {
        if (EventLogger.delegate != null) {
            EventLogger.delegate.setLogLevel(logLevel);
        }
    }
}
