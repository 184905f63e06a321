package com.lanrilor.workspace.database;

/**
 * One row of the RegisteredApp table: the package, its unique app id and its decrypted key.
 */
public class RegisteredApp
{
    private final String packageName;
    private final String appUniqueId;
    private final String appKey;

    public RegisteredApp(String packageName, String appUniqueId, String appKey)
    {
        this.packageName = packageName;
        this.appUniqueId = appUniqueId;
        this.appKey = appKey;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String getAppUniqueId()
    {
        return appUniqueId;
    }

    public String getAppKey()
    {
        return appKey;
    }
}
