/*
 * Sends a GET to the device's v1 status endpoint on the console host read from the SDK's secure
 * preferences, and parses the JSON reply into a Response. Until a reply is parsed, or when parsing
 * fails, getResponse returns a default Response whose enums are Unknown and whose account is null.
 * Enum fields are matched by name without regard to case. An unexpected value falls back to
 * Unknown instead of throwing.
 */
package com.lanrilor.net;

import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.util.StringPair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the console (the host stored in the SDK preferences) for the enrollment status of a
 * device. {@link #getResponse()} holds the parsed reply; without one its status is Unknown.
 */
public class MDMStatusV1Message extends HttpGetMessage {

    /**
     * Formatted with the device uid; for example, uid abc gives
     * /deviceservices/awmdmsdk/v1/platform/5/uid/abc/status.
     */
    private static final String STATUS_PATH = "/deviceservices/awmdmsdk/v1/platform/5/uid/%s/status";

    private final String awDeviceUid;
    /**
     * onResponse replaces this with a new instance rather than updating it, so a caller holding an
     * earlier Response keeps its old values.
     */
    private Response response = new Response();

    /**
     * @param keyCredentials the device identity; the status endpoint needs none, it is taken for
     *                       the callers' form only
     */
    public MDMStatusV1Message(String userAgent, String awDeviceUid, StringPair keyCredentials) {
        super(userAgent);
        this.awDeviceUid = awDeviceUid;
    }

    public Response getResponse() {
        return response;
    }

    @Override
    public ServerAddress getServerAddress() {
        String host = SDKContextHolder.getInstance().getSecurePreferences().getString("host", "");
        // Pinning is off for this address. setPath replaces any path stored with the host rather
        // than appending to it.
        ServerAddress address = ServerAddress.create(host, false);
        address.setPath(String.format(STATUS_PATH, awDeviceUid));
        return address;
    }

    @Override
    public void onResponse(byte[] data) {
        try {
            // If the reply is not valid JSON, the previous response is kept.
            response = new Response(new JSONObject(new String(data)));
        } catch (JSONException e) {
            Logger.error("MDMStatusV1Message: could not parse the status response.", e);
        }
    }

    /** The console's view of the device. */
    public static class Response {

        public enum EnrollmentStatus {
            Unknown, Enrolled, UnEnrolled, DeviceNotFound, EnterpriseWipePending, DeviceWipePending, Retired
        }

        public enum ManagedBy {
            Unknown, Device, User
        }

        /** The account the device is enrolled under. */
        public static class Account {
            private final String name;

            Account(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }

        public EnrollmentStatus enrollmentStatus = EnrollmentStatus.Unknown;
        public ManagedBy managedBy = ManagedBy.Unknown;
        public Account account;
        public FetchEulaMessage.EulaContent eulaMessage;

        Response() {
        }

        Response(JSONObject json) {
            // optString returns an empty string for a missing key. That matches no constant and
            // yields Unknown.
            enrollmentStatus = valueOf(EnrollmentStatus.class, json.optString("EnrollmentStatus"), EnrollmentStatus.Unknown);
            managedBy = valueOf(ManagedBy.class, json.optString("ManagedBy"), ManagedBy.Unknown);
            String accountName = json.optString("AccountName", "");
            // account stays null when no name is given, so callers must check it before calling
            // getName.
            if (!accountName.isEmpty()) {
                account = new Account(accountName);
            }
        }

        /**
         * A linear scan is used instead of Enum.valueOf so that names match regardless of case and
         * an unknown name returns the fallback instead of throwing. For example,
         * "enterprisewipepending" gives EnterpriseWipePending, while "" gives the fallback.
         */
        private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E fallback) {
            for (E value : type.getEnumConstants()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
            return fallback;
        }
    }
}
