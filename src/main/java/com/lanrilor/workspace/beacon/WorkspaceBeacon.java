/*
 * Fills the workspace-specific sections of a beacon payload that BeaconPayloadBuilder builds,
 * using the app context, workspace preferences and a newly created enterprise manager. The device
 * section sets the inherited friendlyName from the model and telephony device id, and the user
 * section adds nothing. The custom section adds the package id and, when present, the device uid
 * as a push token. The platform section adds one entry per compliance check, and no location is
 * reported.
 */
package com.lanrilor.workspace.beacon;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lanrilor.bizlib.beacon.BeaconPayloadBuilder;
import com.lanrilor.core.compliance.ComplianceManager;
import com.lanrilor.compliance.PolicyCheck;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkspaceBeacon extends BeaconPayloadBuilder
{
    public WorkspaceBeacon()
    {
        super(WorkspaceApp.getAppContext(), WorkspacePreferences.getInstance(), EnterpriseManagerFactory.create());
    }

    @Override
    protected void addDeviceFields(JSONObject json) throws JSONException
    {
        TelephonyManager manager =
                (TelephonyManager) WorkspaceApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Writes the inherited friendlyName and leaves json untouched; e.g. model Pixel with no
        // device id gives "Android_Pixel_NA".
        if (manager != null && manager.getDeviceId() != null)
            friendlyName = "Android_" + Build.MODEL + "_" + manager.getDeviceId();
        else
            friendlyName = "Android_" + Build.MODEL + "_" + "NA";
    }

    @Override
    protected void addUserFields(JSONObject json) throws JSONException
    {
        // no user section on Beacon in workspace
    }

    @Override
    protected void addCustomFields(JSONObject json) throws JSONException
    {
        json.put("BundleId", WorkspaceApp.getPackageId());

        WorkspacePreferences prefs = WorkspacePreferences.getInstance();
        String token = prefs.getDeviceUid();
        // An empty device uid leaves C2dmToken out of the payload.
        if (token.length() != 0)
        {
            json.put("C2dmToken", token);
        }
    }

    @Override
    protected Location getLocation()
    {
        return null;
    }

    @Override
    protected void addPlatformFields(JSONObject json) throws JSONException
    {
        JSONArray jsonArray = new JSONArray();
        // Adds one JSON entry per check, in the order getChecks returns them.
        for(PolicyCheck policyCheck : ComplianceManager.getInstance().getChecks())
        {
            jsonArray.put(policyCheck.toJson());
        }

        json.put("ComplianceData", jsonArray);
    }

    @Override
    protected String getAppName()
    {
        // Supplies the app version from WorkspacePreferences as this value.
        return WorkspacePreferences.getAppVersion();
    }
}
