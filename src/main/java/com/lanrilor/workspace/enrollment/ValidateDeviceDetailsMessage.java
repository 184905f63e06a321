/*
 * Builds the request body for the device details step from values fixed at construction, adding
 * two fields on top of the inherited base request.
 */
package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the base request plus DeviceOwnership (an OwnerList value) and AssetNumber to the "validatedevicedetails" step.
 * Reply: {"Header":{"SessionId":s,"Mode":0},"Status":{"Code":1,"Notification":""},
 * "NextStep":{"Type":n, ...step data}} as read by parseResponse.
 */
public class ValidateDeviceDetailsMessage extends BaseEnrollmentMessage
{
    private final int ownershipId;
    private final String assetNumber;

    public ValidateDeviceDetailsMessage(String enrollUrl, String sessionId, int ownershipId, String assetNumber)
    {
        super(joinPath(enrollUrl, "validatedevicedetails"));
        this.sessionId = sessionId;
        this.ownershipId = ownershipId;
        // A null asset number is stored as an empty string, so the AssetNumber key is always
        // written to the body.
        this.assetNumber = (assetNumber == null) ? "" : assetNumber;
    }

    @Override
    public byte[] getPostData()
    {
        // Stays null if building the JSON throws; the error is only logged and null is returned.
        byte[] payload = null;
        try
        {
            JSONObject request = buildBaseRequest();
            // Sent as a JSON number, so an ownershipId of 2 becomes "DeviceOwnership":2.
            request.put("DeviceOwnership", ownershipId);
            request.put("AssetNumber", assetNumber);
            // Encoded with the platform's default charset.
            payload = request.toString().getBytes();
        }
        catch (JSONException e)
        {
            Logger.error("Error in building JSON Enrollment payload.", e);
        }
        return payload;
    }
}
