package com.lanrilor.net;

/**
 * Base of the messages sent to the server with an HTTP POST: the body is {@link #getPostData()},
 * sent with {@link #getContentType()}, and is what the HMAC header signs.
 */
public abstract class HttpPostMessage extends BaseMessage {

    public HttpPostMessage(String userAgent) {
        super(userAgent);
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }

    @Override
    protected boolean onPreSend() {
        return true;
    }

    @Override
    protected void setHMACRequestBody() {
        mHMACHeader.setContent(getPostData(), getContentType());
    }
}
