/*
 * Collects device facts for SystemSerializer. The static block fixes per-process values once:
 * version numbers parsed from the release string, a brand-and-model name, a labelled Android
 * version, manufacturer and model. collect, run per sample, fills deviceId and phoneType from the
 * telephony service and refreshes enterpriseId.
 */
package com.lanrilor.workspace.system;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lanrilor.bizlib.interrogator.BaseSampler;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.interrogator.SampleSource;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.utility.DeviceUtility;
import com.lanrilor.workspace.utility.SamplerTypes;

public final class SystemSampler extends BaseSampler {

    public static final String deviceName;
    public static final String androidVersion;
    public static String manufacturer;
    public static String model;
    public static int major = 0;
    public static int minor = 0;
    public static int patch = 0;
    private static String enterpriseId;

    static {
        String version = LanriLorDevice.getReleaseVersion();
        if (version != null) {
            // Splitting on non-digits turns "10.2.1" into 10, 2, 1 and "8.1" into 8, 1 with patch
            // 0; "11" or a null version leaves all three at 0, and a leading non-digit gives an
            // empty first part that Integer.parseInt rejects, failing class initialization.
            String[] versionParts = version.split("\\D");
            if (versionParts != null && versionParts.length >= 2) {
                major = Integer.parseInt(versionParts[0]);
                minor = Integer.parseInt(versionParts[1]);

                if (versionParts.length > 2) {
                    patch = Integer.parseInt(versionParts[2]);
                }
            }
        }

        deviceName = Build.BRAND + " " + Build.MODEL;

        Resources resources = WorkspaceApp.getAppContext().getResources();
        // A null version is concatenated as the text null.
        androidVersion = resources.getString(R.string.android) + " " + version;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        enterpriseId = EnterpriseManagerFactory.create().getEnterpriseId();
    }

    /**
     * Written by SystemSerializer as three byte-reversed shorts.
     */
    public short flagsA = 0;
    public short flagsB = 0;
    public short flagsC = 0;

    public int phoneType;

    public short capabilities = 0;

    public String deviceId = "";

    public SystemSampler() {
        super(SamplerTypes.getSystemSamplerType());
    }

    @Override
    protected SampleSource createSource() {
        return new SystemSerializer(this);
    }

    @Override
    protected void collect() {
        TelephonyManager phoneManager = (TelephonyManager) WorkspaceApp.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the id becomes the localized unknown string and phoneType
        // keeps its previous value.
        if (phoneManager == null) {
            Resources resources = WorkspaceApp.getAppContext().getResources();
            deviceId = resources.getString(R.string.unknown);
        } else {
            // A null device id keeps whatever deviceId held before, initially the empty string.
            if (phoneManager.getDeviceId() != null) {
                deviceId = DeviceUtility.correctImei(phoneManager.getDeviceId());
            }
            phoneType = phoneManager.getPhoneType();
        }

        // Replaces a null id with an empty string before the serializer encodes it.
        if (deviceId == null) {
            deviceId = "";
        }
        enterpriseId = EnterpriseManagerFactory.create().getEnterpriseId();
    }

}
