package com.lanrilor.core;

/**
 * Enumerations shared by the device and enterprise code.
 */
public final class LanriLorEnum {

    private LanriLorEnum() {
    }

    /** The OEM enterprise service the device offers; NotDefined where there is none. */
    public enum OemId {
        NotDefined
    }

    /** Outcome of an install through an enterprise manager; NotDefined where it cannot install. */
    public enum InstallStatus {
        NotDefined,
        installFail,
        installSuccess
    }
}
