package com.lanrilor.bizlib.model;

/**
 * Each constant holds a readable event message first and an action identifier second.
 */
public enum SuspiciousEventType
{
    /**
     * Represents a USB device being connected
     */
    USB_HOST_CONNECTED("USB Device Connected", "USBConnected"),

    /**
     * Represents a bluetooth device being connected.
     */
    BLUETOOTH_CONNECTED("Bluetooth Device Connected", "BluetoothConnected");

    private final String eventMessage;
    private final String action;

    private SuspiciousEventType(String message, String action)
    {
        eventMessage = message;
        this.action = action;
    }
}
