package com.lanrilor.log.eventreporting;

/**
 * The kind of an audit event; sent by name.
 */
public enum EventType {
    Information,
    Interaction
}
