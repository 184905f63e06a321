package com.lanrilor.bizlib.beacon;

/**
 * Outcome of a beacon check-in, as BeaconMessage reads it from the server's Status field.
 */
public enum BeaconResponseStatusCode
{
    SUCCESS,
    DEVICE_RECORD_INVALID,
    HTTP_PRECON_FAILED,
    UNKNOWN
}
