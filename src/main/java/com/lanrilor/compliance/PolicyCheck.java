package com.lanrilor.compliance;

import org.json.JSONException;
import org.json.JSONObject;

/** One compliance policy of the device, reported with the beacon. */
public abstract class PolicyCheck {
    public static final int STATUS_COMPLIANT = 0;
    public static final int STATUS_VIOLATION = 1;

    /** The policy's name in the beacon. */
    protected abstract String getName();

    public abstract int getStatus();

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("Policy", getName()).put("Status", getStatus());
    }
}
