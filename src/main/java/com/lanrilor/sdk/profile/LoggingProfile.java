/*
 * Three logging settings, each with a getter and a setter; fields left unset keep Java's defaults
 * of false and 0.
 */
package com.lanrilor.sdk.profile;

/**
 * Logging settings of an SDK app, sent by the anchor app as JSON.
 */
public class LoggingProfile {

    private boolean loggingEnabled;
    private boolean sendLogsOverWifi;
    private int loggingLevel;

    /**
     * The getter name does not match the field; the field name loggingEnabled is what a by-name
     * JSON mapping would see.
     */
    public boolean isEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public boolean isSendLogsOverWifi() {
        return sendLogsOverWifi;
    }

    public void setSendLogsOverWifi(boolean sendLogsOverWifi) {
        this.sendLogsOverWifi = sendLogsOverWifi;
    }

    /**
     * Returns the loggingLevel field; the meaning of its values is not defined here.
     */
    public int getLogLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(int loggingLevel) {
        this.loggingLevel = loggingLevel;
    }
}
