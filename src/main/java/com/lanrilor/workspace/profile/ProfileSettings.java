package com.lanrilor.workspace.profile;

/**
 * Holds the settings of one profile entry. After construction, only update and setSelected change
 * it.
 */
public class ProfileSettings {

    private String name;
    private String username;
    private boolean enabled;
    private boolean hidden;
    private String securityType;

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getPassword() {
        return password;
    }

    public String getDescription() {
        return description;
    }

    public String getSecurityType() {
        return securityType;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getDomain() {
        return domain;
    }

    public String getRealm() {
        return realm;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getAuthType() {
        return authType;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isAutoJoin() {
        return autoJoin;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public boolean isMetered() {
        return metered;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isHiddenSsid() {
        return hiddenSsid;
    }

    public boolean isStaticIp() {
        return staticIp;
    }

    private String macAddress;

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Every constructor and update reset this flag to false.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private String password;
    private String description;
    private String serverUrl;
    private String domain;
    private String realm;
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String authType;
    private String certificate;
    private String certificatePassword;
    private boolean ssl;
    private boolean compressed;
    private boolean autoJoin;
    private boolean proxyEnabled;
    private String ipAddress;
    private boolean dhcp;
    private boolean metered;
    private boolean persistent;
    private String ssid;
    private boolean hiddenSsid;
    private boolean staticIp;
    private boolean selected;

    /**
     * Short form that sets only identity, security type and certificate password. Password and
     * connection strings stay null, including domain, realm and proxy user, which the other
     * constructors turn into "". Description, SSID, IP and MAC address stay null, and every
     * boolean except the given ones is false.
     */
    public ProfileSettings(String name, String username, boolean enabled,
                           boolean hidden, String securityType, String certificatePassword) {
        super();

        this.name = name;
        this.username = username;
        this.enabled = enabled;
        this.hidden = hidden;
        this.securityType = securityType;
        this.selected = false;
        this.certificatePassword = certificatePassword;
        password = null;
        serverUrl = null;
        domain = null;
        realm = null;
        proxyHost = null;
        proxyPort = null;
        proxyUser = null;
        authType = null;
        certificate = null;

        ssl = false;
    }

    /**
     * Full form without description, so description stays null. Only domain, realm and proxy user
     * are normalised.
     */
    public ProfileSettings(String name, String username, boolean enabled,
                           boolean hidden, String securityType, String password, String serverUrl,
                           String proxyHost, String proxyPort, String domain, String realm,
                           String proxyUser, String authType, String certificate,
                           String certificatePassword, boolean ssl, boolean compressed, boolean autoJoin,
                           boolean proxyEnabled, String ipAddress, boolean dhcp, boolean metered,
                           boolean persistent, String ssid, boolean hiddenSsid, boolean staticIp, String macAddress) {
        super();

        this.name = name;
        this.username = username;
        this.enabled = enabled;
        this.hidden = hidden;
        this.securityType = securityType;
        this.password = password;
        this.selected = false;
        this.serverUrl = serverUrl;

        // missing values are stored as empty strings instead of null
        this.domain = (domain == null || domain.length() <= 0) ? "" : domain;
        this.realm = (realm == null || realm.length() <= 0) ? "" : realm;
        this.proxyUser = (proxyUser == null || proxyUser.length() <= 0) ? "" : proxyUser;

        // These are stored as passed, so they can still be null or empty, unlike domain, realm and
        // proxy user.
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.authType = authType;
        this.certificate = certificate;
        this.certificatePassword = certificatePassword;
        this.ssl = ssl;
        this.compressed = compressed;
        this.autoJoin = autoJoin;
        this.proxyEnabled = proxyEnabled;
        this.ipAddress = ipAddress;
        this.dhcp = dhcp;
        this.metered = metered;
        this.persistent = persistent;
        this.ssid = ssid;
        this.hiddenSsid = hiddenSsid;
        this.staticIp = staticIp;
        this.macAddress = macAddress;
    }

    /**
     * Same as the previous constructor, plus description, which is stored as passed.
     */
    public ProfileSettings(String name, String username, boolean enabled,
                           boolean hidden, String securityType, String password, String description,
                           String serverUrl, String proxyHost, String proxyPort, String domain, String realm,
                           String proxyUser, String authType, String certificate,
                           String certificatePassword, boolean ssl, boolean compressed, boolean autoJoin,
                           boolean proxyEnabled, String ipAddress, boolean dhcp, boolean metered,
                           boolean persistent, String ssid, boolean hiddenSsid, boolean staticIp, String macAddress) {
        super();

        this.name = name;
        this.username = username;
        this.enabled = enabled;
        this.hidden = hidden;
        this.securityType = securityType;
        this.password = password;
        this.description = description;
        this.selected = false;
        this.serverUrl = serverUrl;

        // missing values are stored as empty strings instead of null
        this.domain = (domain == null || domain.length() <= 0) ? "" : domain;
        this.realm = (realm == null || realm.length() <= 0) ? "" : realm;
        this.proxyUser = (proxyUser == null || proxyUser.length() <= 0) ? "" : proxyUser;

        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.authType = authType;
        this.certificate = certificate;
        this.certificatePassword = certificatePassword;
        this.ssl = ssl;
        this.compressed = compressed;
        this.autoJoin = autoJoin;
        this.proxyEnabled = proxyEnabled;
        this.ipAddress = ipAddress;
        this.dhcp = dhcp;
        this.metered = metered;
        this.persistent = persistent;
        this.ssid = ssid;
        this.hiddenSsid = hiddenSsid;
        this.staticIp = staticIp;
        this.macAddress = macAddress;
    }

    /**
     * Replaces every field except description, which keeps its previous value. Domain, realm and
     * proxy user get the same null-to-"" rule as the constructors.
     */
    public void update(String name, String username, boolean enabled,
                       boolean hidden, String securityType, String password, String serverUrl,
                       String proxyHost, String proxyPort, String domain, String realm,
                       String proxyUser, String authType, String certificate,
                       String certificatePassword, boolean ssl, boolean compressed, boolean autoJoin,
                       boolean proxyEnabled, String ipAddress, boolean dhcp, boolean metered,
                       boolean persistent, String ssid, boolean hiddenSsid, boolean staticIp, String macAddress) {

        this.name = name;
        this.username = username;
        this.enabled = enabled;
        this.hidden = hidden;
        this.securityType = securityType;
        this.password = password;
        // Updating clears any earlier selection.
        this.selected = false;
        this.serverUrl = serverUrl;

        // missing values are stored as empty strings instead of null
        this.domain = (domain == null || domain.length() <= 0) ? "" : domain;
        this.realm = (realm == null || realm.length() <= 0) ? "" : realm;
        this.proxyUser = (proxyUser == null || proxyUser.length() <= 0) ? "" : proxyUser;

        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.authType = authType;
        this.certificate = certificate;
        this.certificatePassword = certificatePassword;
        this.ssl = ssl;
        this.compressed = compressed;
        this.autoJoin = autoJoin;
        this.proxyEnabled = proxyEnabled;
        this.ipAddress = ipAddress;
        this.dhcp = dhcp;
        this.metered = metered;
        this.persistent = persistent;
        this.ssid = ssid;
        this.hiddenSsid = hiddenSsid;
        this.staticIp = staticIp;
        this.macAddress = macAddress;
    }
}
