package com.lanrilor.log.eventreporting;

/**
 * The severity of an audit event, sent as its level; events below the dispatcher's level are
 * dropped, so a higher level is more severe.
 */
public enum EventSeverity {
    Debug(1),
    Information(2),
    Notice(3);

    private final int level;

    EventSeverity(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
