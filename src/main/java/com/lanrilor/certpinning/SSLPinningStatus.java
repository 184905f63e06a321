package com.lanrilor.certpinning;

/** Reachability of one pinned host, as the pinning status check found it. */
public class SSLPinningStatus {
    public enum HostType { AUTO_DISCOVERY, DEVICE_SERVICES }

    public enum Reachability { UNREACHABLE, REACHABLE_VALID, REACHABLE_INVALID, REACHABLE_NA, CAPTIVE }

    public final String host;
    public final HostType hostType;
    public final Reachability reachability;

    public SSLPinningStatus(String host, HostType hostType, Reachability reachability) {
        this.host = host;
        this.hostType = hostType;
        this.reachability = reachability;
    }
}
