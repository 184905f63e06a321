package com.lanrilor.log.eventreporting;

import com.lanrilor.net.HMACHeader;

/**
 * The server and the HMAC header with which the kept audit events are sent.
 */
public interface LogSendMessageData {

    HMACHeader getHmacHeader();

    String getServerUrl();
}
