package com.lanrilor.workspace.database;

/**
 * One application of the app catalog, as the server lists it and the AppCatalog table stores it.
 */
public class AppRecord
{
    /** Server type of an internal app, downloaded from the console. */
    public static final String TYPE_ENTERPRISE = "Internal";
    /** Server type of a public app, installed from the market. */
    public static final String TYPE_MARKET = "Public";
    /** Server type of a web clip. */
    public static final String TYPE_WEB = "WebApplication";
    public static final String PUBLIC_APP_TYPE = TYPE_MARKET;
    /** What AppCatalog.getAppType returns for a cataloged app that is not public. */
    public static final String OTHER_APP_TYPE = "Other";
    public static final String TYPE_MANAGED = OTHER_APP_TYPE;
    public static final String TYPE_UNMANAGED = "Unmanaged";

    private final String id;
    private final String label;
    private final String iconUrl;
    private final byte[] iconData;
    private final String pushMode;
    private final String version;
    private final String type;
    private final String webClipUrl;
    private final String addToHomeScreen;

    public AppRecord(String id, String label, String iconUrl, byte[] iconData, String pushMode, String version,
            String type, String webClipUrl, String addToHomeScreen)
    {
        this.id = id;
        this.label = label;
        this.iconUrl = iconUrl;
        this.iconData = iconData;
        this.pushMode = pushMode;
        this.version = version;
        this.type = type;
        this.webClipUrl = webClipUrl;
        this.addToHomeScreen = addToHomeScreen;
    }

    /** The package name, or the label for web clips stored under it. */
    public String getId()
    {
        return id;
    }

    public String getPackageName()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public String getName()
    {
        return label;
    }

    public String getTitle()
    {
        return label;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public byte[] getIconData()
    {
        return iconData;
    }

    public String getPushMode()
    {
        return pushMode;
    }

    public String getVersion()
    {
        return version;
    }

    public String getType()
    {
        return type;
    }

    public String getApplicationType()
    {
        return type;
    }

    public String getWebClipUrl()
    {
        return webClipUrl;
    }

    public String getUrl()
    {
        return webClipUrl;
    }

    public String getAddToHomeScreen()
    {
        return addToHomeScreen;
    }

    public String getAddToHome()
    {
        return addToHomeScreen;
    }
}
