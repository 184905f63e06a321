package com.lanrilor.bizlib.beacon;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.bizlib.settings.ServerConfig;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.debug.DebugMode;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BeaconPayloadBuilder {

    private static final String TAG = BeaconPayloadBuilder.class.getSimpleName();
    protected final String deviceUid;
    protected final String deviceName;
    protected final String siteId;
    protected String friendlyName = "";
    protected final Context context;
    private final String awVersion;
    private final boolean locationEnabled;
    private String ipAddress;
    private final String serialNumber;
    protected String isCompromised;
    private List<Integer> compromisedCodes;
    private boolean ipChanged;


    /**
     * Builds the JSON payload.
     * @return JSON payload
     */
    public String buildPayload() {

        JSONObject payLoad = null;
        String jsonPayload = null;
        try {
            payLoad = new JSONObject();

            addDeviceFields(payLoad);

            payLoad.put("FriendlyName", friendlyName);
            payLoad.put("Name", Build.BRAND + " " + Build.MODEL);
            payLoad.put("DeviceType", 5);
            payLoad.put("DeviceIdentifier", LanriLorDevice.getAwDeviceUid(context));

            // the UUID factory method is looked up by its encoded name
            UUID transactionId;
            try {
                Method uuidFactory = UUID.class.getMethod(StringDecoder.decode("", '\t', '\u009a', '\u0003'));
                try {
                    transactionId = (UUID) uuidFactory.invoke(null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
            payLoad.put("TransactionIdentifier", transactionId.toString());

            addUserFields(payLoad);

            addPlatformFields(payLoad);

            addCustomFields(payLoad);

            payLoad.put("Model", Build.MODEL);
            payLoad.put("OsVersion", LanriLorDevice.getReleaseVersion());

            addCompromisedStatus(payLoad);

            if (ipChanged) {
                ipAddress = NetworkUtility.getCurrentIpAddress2(this.context);
            }

            payLoad.put("IpAddress", this.ipAddress);
            payLoad.put("AWVersion", awVersion);

            addExtras(payLoad);

            Location location = getLocation();
            addLocation(location, payLoad);

            if (this.serialNumber != null) {
                payLoad.put("SerialNumber", this.serialNumber);
            }

            JSONObject json = new JSONObject();
            json.put("payLoad", payLoad);
            jsonPayload = json.toString();

            if (DebugMode.isDebuggable()) {
                Logger.debug(TAG, "Beacon Message:" + jsonPayload);
            }

            ipChanged = false;
        } catch (JSONException e) {
            Logger.error(TAG, "Error in building beacon payload.", e);
        }

        return jsonPayload;
    }

    /**
     * Constructor
     * @param context Application Context
     * @param config Device Configuration interface which holds all the device data needed for the beacon
     * @param serverConfig Server config
     */
    protected BeaconPayloadBuilder(final Context context, final DeviceConfig config, final ServerConfig serverConfig) {
        this.context = context;
        this.siteId = config.getSiteId();
        this.deviceUid = config.getDeviceUid();
        this.deviceName = config.getDeviceName();
        this.awVersion = getAppName();
        this.locationEnabled = config.isLocationEnabled();
        isCompromised = serverConfig.isCompromised() ? "true" : "false";
        this.serialNumber = serverConfig.getBeaconPath();
        this.ipAddress = NetworkUtility.getCurrentIpAddress2(this.context);
    }

    private void checkRootStatus() {
        compromisedCodes = LanriLorDevice.rootCheckErrorCodes();
        isCompromised = compromisedCodes.isEmpty() ? "false" : "true";
    }

    protected void addCompromisedStatus(final JSONObject payLoad) throws JSONException {
        payLoad.put("IsCompromised", isCompromised);
        payLoad.put("CompromisedStatusCodes", new JSONArray(compromisedCodes));
    }

    /**
     * Constructor
     * @param context Application Context
     */
    protected BeaconPayloadBuilder(final Context context) {
        this.context = context;
        this.siteId = null;
        this.deviceUid = null;
        this.deviceName = null;
        this.awVersion = getAppName();
        this.locationEnabled = false;
        checkRootStatus();
        this.serialNumber = null;
        this.ipAddress = NetworkUtility.getCurrentIpAddress2(this.context);
    }


    protected abstract String getAppName();


    /**
     * Adds a JSONObject for the location information.
     * @param location location to add
     * @param container JSON Object to add the location information to
     */
    protected void addLocation(final Location location, final JSONObject container) {
        if (locationEnabled && location != null) {
            JSONObject jsonLocation = new JSONObject();
            try {
                jsonLocation.put("Latitude", location.getLatitude());
                jsonLocation.put("Longitude", location.getLongitude());
                jsonLocation.put("SampleTime", location.getTime());
                jsonLocation.put("Altitude", location.getAltitude());
                jsonLocation.put("Speed", location.getSpeed());
                jsonLocation.put("Heading", location.getBearing());
                jsonLocation.put("MagneticVariation", 0);
                jsonLocation.put("FixQuality", location.getAccuracy());
                jsonLocation.put("FixType", 1);
                jsonLocation.put("SelectionType", 1);
                container.put("", jsonLocation);
            } catch (JSONException exception) {
                Logger.error("Exception", exception);
            }
        }
    }

    /**
     * Returns the Location object to add to the beacon
     * @return The Location object to add to the beacon
     */
    protected abstract Location getLocation();

    protected abstract void addUserFields(JSONObject payLoad) throws JSONException;
    protected abstract void addDeviceFields(JSONObject payLoad) throws JSONException;
    protected abstract void addPlatformFields(JSONObject payLoad) throws JSONException;
    protected abstract void addCustomFields(JSONObject payLoad) throws JSONException;

    //Empty by default
    protected void addExtras(JSONObject payLoad) throws JSONException {}

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
