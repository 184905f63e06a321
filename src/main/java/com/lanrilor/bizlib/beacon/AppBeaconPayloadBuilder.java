/*
 * Supplies the app-specific hooks that the base builder calls while it builds a beacon payload.
 * Device, user and platform fields are left empty, and no location is sent. The caller's extra
 * fields are copied in, and the app's package name is added as BundleId.
 */
package com.lanrilor.bizlib.beacon;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.lanrilor.util.AppUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON payload for App beacons.
 *
 */
public class AppBeaconPayloadBuilder extends BeaconPayloadBuilder {

    private Map<String, String> extraFields;
    /**
     * Constructor
     * @param context Application Context
     * @param extraFields Map of extra fields to add to the beacon
     */
    public AppBeaconPayloadBuilder(final Context context, final Map<String, String> extraFields) {
        super(context);
        this.extraFields = extraFields;
    }

    @Override
    protected void addDeviceFields(final JSONObject payLoad) throws JSONException {
    }

    @Override
    protected void addUserFields(final JSONObject payLoad) throws JSONException {
    }

    @Override
    protected void addPlatformFields(JSONObject payLoad) throws JSONException {

    }

    @Override
    protected void addCustomFields(final JSONObject payLoad) throws JSONException {
        // A null map adds nothing, and any entry whose key or value is null or empty is skipped,
        // so {"a": ""} adds nothing.
        if (extraFields != null) {
            for (Map.Entry<String,String> extraField : extraFields.entrySet()) {
                String key = extraField.getKey();
                String value = extraField.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    payLoad.put(key,value);
                }
            }
        }
    }

    @Override
    protected Location getLocation() {
        return null;
    }

    @Override
    protected void addExtras(final JSONObject payLoad) throws JSONException {
        payLoad.put("BundleId", context.getPackageName());
    }

    /**
     * The base constructor calls this before this class's constructor body runs, so it may use
     * only the context, which is already set; an empty result becomes "Unknown".
     */
    @Override
    protected String getAppName() {
        String appName = AppUtils.getAppVersion(context, context.getPackageName());
        return TextUtils.isEmpty(appName) ? "Unknown" : appName;
    }
}
