/*
 * Static logging facade in which every overload ends in dispatchLog. dispatchLog passes level,
 * tag, text and an optional throwable to each registered appender in order, skipping any whose
 * shouldAppend() returns false. Formatted overloads build the text with String.format before
 * dispatch, and the deprecated tagless forms use an empty tag. The appender list and level filter
 * are static and shared by all callers. Audit events go to an optional sink and are echoed as
 * debug lines.
 */
package com.lanrilor.util;

import android.util.Log;

import com.lanrilor.log.LogAppender;
import com.lanrilor.log.LogLevelFilter;
import com.lanrilor.log.logcat.AndroidLogcatAppender;
import com.lanrilor.log.rolling.RollingLogs.RollingLogAdapter;
import com.lanrilor.log.eventreporting.LogEvent;

import java.util.ArrayList;
import java.util.List;

public class Logger {

    /**
     * Starts at DEBUG, and setLevel adjusts this filter in place; the logcat appender built below
     * holds this same instance.
     */
    private static LogLevelFilter logger = new LogLevelFilter(Log.DEBUG);
    private static final List<LogAppender> appenders = new ArrayList<>(1);
    private static AuditSink auditSink;

    static {
        // Registration order fixes dispatch order: logcat first, then the rolling log.
        appenders.add(new AndroidLogcatAppender(logger));
        appenders.add(new RollingLogAdapter());
    }

    public static void setLevel(int level) {
        logger.setLevel(level);
    }

    public interface AuditSink {
        void audit(LogEvent logEvent);
    }

    public static void audit(LogEvent auditEvent) {
        // Does nothing unless both the event and a sink are present. The sink runs before the
        // debug echo under tag LanriLorAudit.
        if (auditEvent != null && auditSink != null) {
            auditSink.audit(auditEvent);
            debug("LanriLorAudit", auditEvent.toString());
        }
    }

    @Deprecated
    public static void debug(String message) {
        // Calls logMessage directly rather than debug("", message), with the same result.
        logMessage("", Log.DEBUG, message);
    }

    @Deprecated
    public static void info(String message) {
        info("", message);
    }

    public static void verbose(String logTag, String message) {
        logMessage(logTag, Log.VERBOSE, message);
    }

    public static void info(String logTag, String message) {
        logMessage(logTag, Log.INFO, message);
    }

    public static void warn(String logTag, String message) {
        logMessage(logTag, Log.WARN, message);
    }

    /**
     * Formats message with argValue as the single String.format argument, e.g. warn(tag, "id=%s",
     * 7) logs "id=7".
     */
    public static void warn(String logTag, String message, Object argValue) {
        logFormatted(logTag, Log.WARN, message, argValue, null);
    }

    public static void warn(String logTag, String message, Object param1, Object param2) {
        logFormatted(logTag, Log.WARN, message, param1, param2);
    }

    public static void debug(String logTag, String message) {
        logMessage(logTag, Log.DEBUG, message);
    }

    public static void debug(String logTag, String message, Object argValue) {
        logFormatted(logTag, Log.DEBUG, message, argValue, null);
    }

    public static void debug(String logTag, String message, Object param1, Object param2) {
        logFormatted(logTag, Log.DEBUG, message, param1, param2);
    }

    public static void error(String logTag, String message) {
        logMessage(logTag, Log.ERROR, message);
    }

    /**
     * Overload choice follows the static argument type. An argument typed Throwable picks the
     * Throwable overload further down, where it is attached to the log line rather than formatted
     * into the text.
     */
    public static void error(String logTag, String message, Object param) {
        logFormatted(logTag, Log.ERROR, message, param, null);
    }

    public static void error(String logTag, String message, Object param1, Object param2) {
        logFormatted(logTag, Log.ERROR, message, param1, param2);
    }

    public static void info(String logTag, String message, Object argValue) {
        logFormatted(logTag, Log.INFO, message, argValue, null);
    }

    public static void info(String logTag, String message, Object param1, Object param2) {
        logFormatted(logTag, Log.INFO, message, param1, param2);
    }

    private static void logMessage(String logTag, int logLevel, String logMessage) {
        logMessage(logTag, logLevel, logMessage, null);
    }

    private static void logFormatted(String logTag, int logLevel, String logMessage, Object param1, Object param2) {
        // A null second argument is treated as absent, so the pattern is formatted with param1
        // only. A pattern with two placeholders then throws from String.format.
        if (param2 == null) {
            String formattedMessage = String.format(logMessage, param1);
            logMessage(logTag, logLevel, formattedMessage, null);
        } else {
            String formattedMessage = String.format(logMessage, param1, param2);
            logMessage(logTag, logLevel, formattedMessage, null);
        }
    }

    public static void error(String logTag, String message, Throwable error) {
        logMessage(logTag, Log.ERROR, message, error);
    }

    public static void warn(String logTag, String message, Throwable error) {
        logMessage(logTag, Log.WARN, message, error);
    }

    public static void info(String logTag, String message, Throwable error) {
        logMessage(logTag, Log.INFO, message, error);
    }

    public static void debug(String logTag, String message, Throwable error) {
        logMessage(logTag, Log.DEBUG, message, error);
    }

    public static void verbose(String logTag, String message, Throwable error) {
        logMessage(logTag, Log.VERBOSE, message, error);
    }

    @Deprecated
    public static void debug(String message, Throwable error) {
        debug("", message, error);
    }

    /**
     * Single funnel for every level. Formatting has already happened by now, so callers pay its
     * cost even when no appender accepts the line.
     */
    private static void logMessage(String logTag, int logLevel, String logMessage, Throwable error) {
        dispatchLog(logTag, logLevel, logMessage, error);
    }

    private static void dispatchLog(String logTag, int logLevel, String logMessage, Throwable error) {
        // Indexed loop over the fixed list. An appender that declines through shouldAppend() is
        // skipped for this message only.
        for (int i = 0; i < appenders.size(); i++) {
            LogAppender appender = appenders.get(i);
            if (appender.shouldAppend()) {
                appender.append(logLevel, logTag, logMessage, error);
            }
        }
    }

    @Deprecated
    public static void info(String message, Throwable error) {
        info("", message, error);
    }

    @Deprecated
    public static void verbose(String logMessage) {
        verbose("", logMessage);
    }

    /**
     * Not deprecated, yet tagless like the deprecated forms, so the line carries an empty tag.
     */
    public static void verbose(String logMessage, Throwable error) {
        logMessage("", Log.VERBOSE, logMessage, error);
    }

    @Deprecated
    public static void error(String logMessage) {
        error("", logMessage);
    }

    @Deprecated
    public static void warn(String logMessage, Throwable error) {
        warn("", logMessage, error);
    }

    @Deprecated
    public static void warn(String logMessage) {
        logMessage("", Log.WARN, logMessage);
    }

    @Deprecated
    public static void enter(String methodName) {
        // enter("load") logs "----- load  entered." at verbose with an empty tag. The double space
        // comes from the leading space in the third argument.
        verbose("", String.format("%s %s %s", "-----", methodName, " entered."));
    }

    @Deprecated
    public static void exit(String methodName) {
        verbose("", String.format("%s %s %s", "-----", methodName, " exited."));
    }

    @Deprecated
    public static void error(String logMessage, Throwable error) {
        error("", logMessage, error);
    }

    // Short forms that parts of the code call: d debug, i info, v verbose, e/severe/logException
    // error, warning warn, log debug.
    public static void d(String message) { debug(message); }
    public static void d(String logTag, String message) { debug(logTag, message); }
    public static void i(String message) { info(message); }
    public static void i(String logTag, String message) { info(logTag, message); }
    public static void v(String logTag, String message) { verbose(logTag, message); }
    public static void e(String logTag, String message) { error(logTag, message); }
    /**
     * Supplies an empty tag, matching the deprecated error(message, error).
     */
    public static void e(String message, Throwable error) { error("", message, error); }
    public static void e(String logTag, String message, Throwable error) { error(logTag, message, error); }
    public static void log(String logTag, String message) { debug(logTag, message); }
    public static void logException(String message, Exception error) { error("", message, error); }
    /**
     * Equivalent to error("", message), bypassing the deprecated overload.
     */
    public static void severe(String message) { logMessage("", Log.ERROR, message); }
    public static void severe(String message, Exception error) { error("", message, error); }
    /**
     * Routes to the deprecated tagless warn, so the line carries an empty tag.
     */
    public static void warning(String message) { warn(message); }
}
