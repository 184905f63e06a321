package com.lanrilor.crypto;

/** A failure of the hardware-backed (Android) key store. */
public class HardwareBackedKeystoreException extends Exception {
    public HardwareBackedKeystoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
