/*
 * Sends a GET for a user's record on the console at the given URL, signed with the supplied HMAC
 * header. The reply's Salt is kept in a UserInfo, which getUserInfo returns.
 */
package com.lanrilor.net;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the console's information on a user, of which callers read the salt.
 */
public class UserInformationMessage extends HttpGetMessage {

    private static final String USER_PATH = "/deviceservices/awmdmsdk/v1/users/%s";

    private final long userId;
    private final String serverUrl;
    /**
     * Starts with an empty salt, so getUserInfo never returns null. The salt stays empty if no
     * reply arrives or parsing fails.
     */
    private UserInfo userInfo = new UserInfo("");

    public UserInformationMessage(long userId, String serverUrl, HMACHeader hmacHeader) {
        super("");
        this.userId = userId;
        this.serverUrl = serverUrl;
        setHMACHeader(hmacHeader);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public ServerAddress getServerAddress() {
        // Pinning is on. setPath replaces any path in serverUrl; for example, user 42 gives
        // /deviceservices/awmdmsdk/v1/users/42.
        ServerAddress address = ServerAddress.create(serverUrl, true);
        address.setPath(String.format(USER_PATH, userId));
        return address;
    }

    @Override
    public void onResponse(byte[] data) {
        try {
            // A reply without Salt also yields an empty salt, which looks the same as having no
            // reply.
            userInfo = new UserInfo(new JSONObject(new String(data)).optString("Salt", ""));
        } catch (JSONException e) {
            Logger.error("UserInformationMessage: could not parse the user information.", e);
        }
    }

    /** The user information the console returns. */
    public static class UserInfo {
        public final String salt;

        UserInfo(String salt) {
            this.salt = salt;
        }
    }
}
