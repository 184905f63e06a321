package com.lanrilor.net;

/**
 * Asks the device services at the given URL for the status of a device; callers read only the
 * response code (reachable, pinning failure or unreachable).
 */
public class MDMStatusV2Message extends HttpGetMessage {

    private static final String STATUS_PATH = "/deviceservices/awmdmsdk/v2/platform/5/uid/%s/status";

    private final String awDeviceUid;
    private final String url;

    public MDMStatusV2Message(String userAgent, String awDeviceUid, String url, HMACHeader hmacHeader) {
        super(userAgent);
        this.awDeviceUid = awDeviceUid;
        this.url = url;
        setHMACHeader(hmacHeader);
    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress address = ServerAddress.create(url, true);
        address.setPath(String.format(STATUS_PATH, awDeviceUid));
        return address;
    }
}
