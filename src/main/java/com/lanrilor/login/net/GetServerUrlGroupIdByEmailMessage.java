package com.lanrilor.login.net;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.Pair;

import com.lanrilor.certpinning.service.ADPinnedPublicKeyMessage;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the server and group id for an email domain on the auto-discovery server (the host of
 * ADPinnedPublicKeyMessage.discoveryUrl), at /autodiscovery/DomainLookup.aws?domain=DOMAIN.
 * Reply: {"EnrollmentUrl":"https://host","GroupId":"id"}.
 */
public class GetServerUrlGroupIdByEmailMessage extends HttpGetMessage
{
    private static final String TAG = "GetServerUrlGroupIdByEmailMessage";

    private final String domain;
    private Pair<String, String> result;

    public GetServerUrlGroupIdByEmailMessage(String userAgent, String domain, Context context)
    {
        super(userAgent);
        this.domain = domain == null ? "" : domain;
    }

    @Override
    public ServerAddress getServerAddress()
    {
        Uri discovery = Uri.parse(ADPinnedPublicKeyMessage.discoveryUrl);
        return ServerAddress.fromUrl(discovery.getScheme() + "://" + discovery.getAuthority()
                + "/autodiscovery/DomainLookup.aws?domain=" + Uri.encode(domain), true);
    }

    @Override
    public void onResponse(byte[] data)
    {
        result = null;
        if (data == null || data.length == 0)
        {
            return;
        }
        try
        {
            JSONObject json = new JSONObject(new String(data));
            result = new Pair<>(json.optString("EnrollmentUrl", ""), json.optString("GroupId", ""));
        }
        catch (JSONException e)
        {
            Logger.error(TAG, "Error parsing the domain lookup response.", e);
        }
    }

    /**
     * @return the server URL and the group id found for the domain, or null
     */
    public Pair<String, String> getResult()
    {
        return result;
    }
}
