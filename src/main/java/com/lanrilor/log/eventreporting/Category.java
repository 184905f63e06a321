package com.lanrilor.log.eventreporting;

/**
 * The area of the app an audit event belongs to; sent by name.
 */
public enum Category {
    ActiveSync,
    EULA
}
