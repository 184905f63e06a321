package com.lanrilor.net;

/**
 * Base of the messages sent to the server with an HTTP GET: there is no body, so the HMAC header
 * signs no content.
 */
public abstract class HttpGetMessage extends BaseMessage {

    public HttpGetMessage(String userAgent) {
        super(userAgent);
    }

    @Override
    protected String getRequestMethod() {
        return "GET";
    }

    @Override
    protected boolean onPreSend() {
        return true;
    }

    @Override
    protected void setHMACRequestBody() {
        mHMACHeader.setContent(null, getContentType());
    }
}
