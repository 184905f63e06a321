package com.lanrilor.certpinning.service;

import android.text.TextUtils;

import com.lanrilor.certpinning.TrustType;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks DeviceServices for its trust service settings; the response is a JSON
 * object that contains a trust service URL. This message is responsible for
 * pulling that information out.
 */
class TrustServiceUriMessage extends HttpGetMessage {
    /**
     * False until a 200 response arrives, so a request that never reaches onResponse reads as not
     * ok.
     */
    private boolean responseOk;
    private String host;
    private String uri;

    TrustServiceUriMessage(String url) {
        super("");
        ArgumentChecks.checkNotNull(url);
        this.host = url;
    }

    private void parseUri(String data) {
        try {
            JSONObject dataJson = new JSONObject(data);
            // getString throws when "Uri" is absent, which leaves uri null. A JSON null may come
            // back as the text "null", and TrustServiceHandler rejects that value.
            uri = dataJson.getString("Uri");
        } catch (JSONException e) {
            Logger.error("TrustServiceDSMessage", "error parsing response", e);
        }
    }

    /**
     * Get the trust service uri that was discovered from this host.
     *
     * @return String - trust service uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * If the response was okay and the server responded with a uri that
     * means the server is now known as the trust service host
     *
     * @return boolean - response code was 200
     */
    public boolean isResponseOk() {
        return responseOk;
    }

    @Override
    public ServerAddress getServerAddress() {
        if (!host.startsWith("http") && !host.startsWith("https"))
            host = "https://" + host;
        ServerAddress trustHostUri = ServerAddress.of(host, true);
        trustHostUri.appendPath("/deviceservices/TrustServiceSettings");

        return trustHostUri;
    }

    @Override
    protected TrustType getTrustType() {
        return TrustType.PINNED_HOST_KEYS;
    }

    @Override
    public void onResponse(byte[] data) {
        super.onResponse(data);

        // Only a 200 body is parsed; any other status leaves uri unset and responseOk false.
        if (getResponseStatusCode() == 200) {
            responseOk = true;
            String json = new String(data);
            Logger.debug("TrustServiceDSMessage", "response :" + json);
            // An empty body keeps uri null; the handler treats that as no trust service.
            if (!TextUtils.isEmpty(json))
                parseUri(json);
        } else {
            responseOk = false;
        }
    }


}
