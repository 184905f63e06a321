/*
 * Sends an HTTP GET to the discovery host for one email domain and keeps the enrollment URL and
 * group id from the reply. getServerAddress builds the lookup address and send issues the request.
 * onResponse refills the map that getResult returns.
 */
package com.lanrilor.workspace.enrollment;

import android.net.Uri;

import com.lanrilor.certpinning.service.ADPinnedPublicKeyMessage;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the enrollment server and group id for an email domain on the auto-discovery server
 * (the host of ADPinnedPublicKeyMessage.discoveryUrl), at
 * /autodiscovery/DomainLookup.aws?domain=DOMAIN.
 * Reply: {"EnrollmentUrl":"https://host","GroupId":"id"}; getResult holds both keys only when
 * both are non-empty.
 */
public class GetLocationGroupAndServerUrlMessage extends HttpGetMessage
{
    private final String domain;
    /**
     * getResult returns this same map, which each response clears and refills, so a caller holding
     * it sees later lookups.
     */
    private final Map<String, String> result = new HashMap<String, String>();

    public GetLocationGroupAndServerUrlMessage(String domain)
    {
        super(WorkspaceApp.getUserAgent());
        // A null domain becomes an empty one, so the query ends in "domain=".
        this.domain = (domain == null) ? "" : domain;
    }

    @Override
    public ServerAddress getServerAddress()
    {
        // Only the scheme and authority of the discovery URL are kept; its own path and query are
        // dropped. Uri.encode percent-escapes the domain, so characters such as a space or '&'
        // cannot break the query string.
        Uri discovery = Uri.parse(ADPinnedPublicKeyMessage.discoveryUrl);
        return ServerAddress.fromUrl(discovery.getScheme() + "://" + discovery.getAuthority()
                + "/autodiscovery/DomainLookup.aws?domain=" + Uri.encode(domain), true);
    }

    /**
     * Swallows MalformedURLException; the failure then shows as a status code other than 200.
     */
    @Override
    public void send()
    {
        try
        {
            super.send();
        }
        catch (MalformedURLException e)
        {
            Logger.error("Malformed domain lookup url.", e);
        }
    }

    @Override
    public void onResponse(byte[] data)
    {
        // The map is cleared first, so an empty, unparsable or incomplete reply leaves it empty
        // instead of keeping an earlier result.
        result.clear();
        if (data == null || data.length == 0)
        {
            return;
        }
        try
        {
            JSONObject json = new JSONObject(new String(data));
            String enrollmentUrl = json.optString("EnrollmentUrl", "");
            String groupId = json.optString("GroupId", "");
            // If either value is missing or empty, neither is stored.
            if (enrollmentUrl.length() > 0 && groupId.length() > 0)
            {
                result.put("EnrollmentUrl", enrollmentUrl);
                result.put("GroupId", groupId);
            }
        }
        catch (JSONException e)
        {
            // After a parse error the map stays empty, the same as an incomplete reply.
            Logger.error("Error parsing the domain lookup response.", e);
        }
    }

    public Map<String, String> getResult()
    {
        return result;
    }
}
