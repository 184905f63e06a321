package com.lanrilor.sdk.shareddevice;

/**
 * Reason codes for a clear, each with a fixed integer value.
 *
 */
public enum ClearReasonCode
{
    ANCHOR_APP(1),
    ANCHOR_APP_UN_INSTALLED(2),
    MAX_ATTEMPT_VIOLATION(3),
    USER_DELETE_ACCOUNT_AND_SERVICE(4),
    APP_STATUS_ENDPOINT(5),
    BREAK_MDM_COMMAND(6),

    COMPROMISE_DETECTED_AW(8),
    COMPROMISE_DETECTED_ENSURE_IT(9),
    COMPROMISE_DETECTED_GUARD_IT(10),
    REQUESTED_BY_APP(11),

    CTS_INCOMPATIBLE(12),
    UNKNOWN(13); // Keep this last UNKNOWN enum last

    /**
     * Fixed per constant; fromValue maps it back, so two constants must never share a value.
     */
    private int value;

    private ClearReasonCode(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Get the {@link ClearReasonCode} enum corresponding to the provided integer value
     *
     * @param value
     * @return {@link ClearReasonCode} matching either one of ClearReasonCode
     * If no matching ClearReasonCode found, UNKNOWN is returned
     */
    public static ClearReasonCode fromValue(int value)
    {
        // Linear scan over all constants. Any value without a constant, such as 0, 7 or a negative
        // number, falls through to UNKNOWN instead of throwing.
        for (ClearReasonCode curr : values())
        {
            if (value == curr.value)
            {
                return curr;
            }
        }
        return UNKNOWN;
    }
}
