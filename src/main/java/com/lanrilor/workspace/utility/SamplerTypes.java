package com.lanrilor.workspace.utility;

import com.lanrilor.interrogator.SamplerType;
import com.lanrilor.workspace.WorkspacePreferences;

/**
 * Picks sample formats by the console's device services version. Consoles above 6.0 take the
 * newer application list and system records.
 */
public final class SamplerTypes
{
    private SamplerTypes()
    {
    }

    /**
     * The stored device services version as major.minor, e.g. "7.1.0.3" gives 7.1f; 0 when it is
     * unknown or unreadable.
     */
    public static float getDeviceServiceVersion()
    {
        String version = WorkspacePreferences.getInstance().getDeviceServiceVersion();
        if (version == null)
        {
            return 0f;
        }
        String[] parts = version.trim().split("\\.");
        try
        {
            String majorMinor = parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
            return Float.parseFloat(majorMinor);
        }
        catch (NumberFormatException e)
        {
            return 0f;
        }
    }

    public static SamplerType getApplicationListSamplerType()
    {
        return getDeviceServiceVersion() > 6.0f ? SamplerType.APPLICATION_LIST_V2 : SamplerType.APPLICATION_LIST;
    }

    public static SamplerType getSystemSamplerType()
    {
        return getDeviceServiceVersion() > 6.0f ? SamplerType.SYSTEM_V5 : SamplerType.SYSTEM;
    }
}
