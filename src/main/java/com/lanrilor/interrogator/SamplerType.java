/*
 * Lists the kinds of sampler, each tagged with a short numeric code that identifies the type when
 * samplers are compared, hashed or removed.
 */
package com.lanrilor.interrogator;

/**
 * Defines the type of sampler to be used.
 */
public enum SamplerType
{
    /**
     * Each code is given explicitly and declaration order does not follow code order, so ordinal()
     * does not match the code and reordering constants leaves the codes unchanged.
     */
    GPS((short) 10),
    WIFISTATE((short) 13),
    WIFICONFIGLIST((short) 14),
    ACCOUNTS((short) 15),
    CONTACTS((short) 16),
    MOBILEDATAUSAGE((short) 17),
    POWER((short) 20),
    MEMORY((short) 21),
    SYSTEM((short) 25),
    CELL_SIGNAL_QUALITY((short) 32),
    CELL_TOWER_INFORMATION((short) 33),
    CELL_INFORMATION((short) 34),
    NETWORK_ADAPTER((short) 40),
    NETWORK_WLAN((short) 41),
    CALL_LOGS((short) 50),
    CALL_LOGS_V2((short) 102),
    SMS_LOGS((short) 55),
    SMS_LOGS_V2((short) 103),
    BLUETOOTHBASIC((short) 60),
    BLUETOOTHPEERLIST((short) 61),
    BLUETOOTHSTATE((short) 62),
    CERTIFICATE_LIST((short) 70),
    APPLICATION_LIST((short) 75),
    MANAGED_APP_LIST((short) 76),
    PROFILE_LIST((short) 80),
    JOB_LIST((short) 119),
    FILE_ACTION_LIST((short) 120),
    ATTRIBUTE_LIST((short) 122),
    DATA_COLLECTION_LIST((short)123),
    SECURITY((short) 90),
    BROWSER_HISTORY((short) 91),
    NETWORK_WLANV2((short) 101),
    TELECOM((short) 110),
    APPLICATION_LIST_V2((short) 106),
    SYSTEM_V5((short) 111),
    DEVICECAPABILITY((short) 114),
    PASSWORDPOLICY_PRE_API11((short) 115),
    PASSWORDPOLICY((short) 116),
    ANALYTICS((short) 112),
    CELL_INFORMATIONV2((short) 123),
    CONTAINER((short) 117),
    APPLICATION_LIST_V4((short) 124),
    SYSTEM_V6((short) 127),
    HARDWARE((short) 130),
    EFOTA_SAMPLE((short) 131),
    SYSTEM_V7((short) 132),
    POWER_V2((short) 133),
    EVENT_ACTION_LIST((short)128);



    /**
     * Sampler.equals, Sampler.hashCode and SampleTask.removeSampler compare this value rather than
     * the constant itself, so two constants with the same code are treated as one sampler type.
     */
    public final short code;

    SamplerType(short code)
    {
        this.code = code;
    }

}
