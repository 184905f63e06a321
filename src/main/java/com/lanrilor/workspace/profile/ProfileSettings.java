/*
 * Carries one profile's settings as plain fields read through getters. It has a generic set of
 * getter names and a second Wi-Fi set that reads the same fields under other meanings. Pairs of
 * Wi-Fi getters, such as getEapType and getEapMethod, return one shared field, so a value set
 * through either view shows in both. Three constructors and update fill the fields from generic
 * arguments, and updateSettings fills them from Wi-Fi arguments. selected and installed are
 * tracked apart from the settings.
 */
package com.lanrilor.workspace.profile;

/**
 * Holds the settings of one profile entry. After construction, only update, updateSettings,
 * setSelected and setInstalled change it.
 */
public class ProfileSettings {

    /**
     * These five, together with certificatePassword, are the only fields that every constructor
     * takes from its arguments.
     */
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

    /**
     * Shares its field with getCertificateUuid.
     */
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

    /**
     * Like realm and proxyUser, domain holds an empty string rather than null after the long
     * constructors or update. It is null after the short constructor, and updateSettings stores
     * whatever value it is given.
     */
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

    /**
     * Set only by the long constructors, update and updateSettings; get5RfBandChannel reads it
     * too.
     */
    private String macAddress;

    public String getMacAddress() {
        return macAddress;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The short constructor leaves description, ipAddress and ssid null and leaves the remaining
     * flags false.
     */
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
    /**
     * Reset to false by every constructor, by update and by updateSettings, so a new or refilled
     * object starts unselected.
     */
    private boolean selected;

    /**
     * Short form: only the identity fields, the security type and certificatePassword come from
     * arguments. The other fields are null or false, and domain, realm and proxyUser are null
     * rather than empty.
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
     * Takes no description, so description stays null; otherwise it fills the same fields as the
     * next constructor.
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
     * Same as the previous constructor plus description, which the Wi-Fi view reads through
     * getCaCertificateUuid.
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
     * Refills the same fields as the constructor without description. description and installed
     * keep their values, and selected is reset to false.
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
     * No constructor or update sets it, so it starts false and only setInstalled changes it.
     */
    private boolean installed;

    // Wi-Fi view of the fields. The Wi-Fi constructors pass their values in the order of the
    // fields above: username holds the key, password the client certificate uuid, description the
    // CA certificate uuid, serverUrl the EAP method, proxyHost the phase 2 method, proxyPort the
    // anonymous identity, domain the client certificate alias, realm the private key alias,
    // proxyUser the CA certificate alias, authType the identity, certificate the EAP password,
    // certificatePassword the group uuid, and the flags and strings after it the Fusion radio
    // settings.

    public String getKey() {
        return username;
    }

    public String getCertificateUuid() {
        return password;
    }

    public String getCaCertificateUuid() {
        return description;
    }

    public String getEapType() {
        return serverUrl;
    }

    /**
     * Reads the same field as getEapType.
     */
    public String getEapMethod() {
        return serverUrl;
    }

    public String getSecondPhaseAuth() {
        return proxyHost;
    }

    /**
     * Reads the same field as getSecondPhaseAuth.
     */
    public String getPhase2Method() {
        return proxyHost;
    }

    public String getAnonymousIdentity() {
        return proxyPort;
    }

    public String getCertificateName() {
        return domain;
    }

    /**
     * Reads the same field as getCertificateName.
     */
    public String getClientCertificateAlias() {
        return domain;
    }

    public String getPrivateKeyAlias() {
        return realm;
    }

    public String getCaCertificateName() {
        return proxyUser;
    }

    /**
     * Reads the same field as getCaCertificateName.
     */
    public String getCaCertificateAlias() {
        return proxyUser;
    }

    public String getIdentity() {
        return authType;
    }

    public String getEnterprisePassword() {
        return certificate;
    }

    /**
     * Reads the same field as getEnterprisePassword.
     */
    public String getEapPassword() {
        return certificate;
    }

    public String getIdentifier() {
        return certificatePassword;
    }

    /**
     * Radio restrictions are the Fusion settings, so they apply when those are enabled.
     */
    public boolean isRestrictionEnabled() {
        // Reads the same field as isSsl and isFusionSettingsEnabled.
        return ssl;
    }

    public boolean isFusionSettingsEnabled() {
        return ssl;
    }

    public boolean isFusion80211dSet() {
        return compressed;
    }

    public boolean isFusion80211dEnabled() {
        return autoJoin;
    }

    public boolean isCountryCodeSet() {
        return proxyEnabled;
    }

    /**
     * The country code is kept in ipAddress, while its flag, isCountryCodeSet, reads proxyEnabled.
     */
    public String getCountryCode() {
        return ipAddress;
    }

    public boolean isRfBandSet() {
        return dhcp;
    }

    public boolean is24RfBandSet() {
        return metered;
    }

    /**
     * The 2.4 GHz channel is kept in ssid, so getSsid returns the same value.
     */
    public String get24RfBandChannel() {
        return ssid;
    }

    public boolean is5RfBandSet() {
        return hiddenSsid;
    }

    public boolean is5RfBandEnabled() {
        return staticIp;
    }

    /**
     * The 5 GHz channel is kept in macAddress, so getMacAddress returns the same value.
     */
    public String get5RfBandChannel() {
        return macAddress;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    /**
     * Takes over the Wi-Fi settings of another profile. The private key alias and the 2.4 GHz
     * band flag are not passed and keep their values.
     */
    public void updateSettings(String name, String key, boolean enabled, boolean hidden, String securityType,
                               String password, String certificateUuid, String caCertificateUuid, String eapType,
                               String secondPhaseAuth, String anonymousIdentity, String certificateName,
                               String caCertificateName, String identity, String enterprisePassword,
                               boolean restrictionEnabled, boolean fusionSettingsEnabled, boolean fusion80211dSet,
                               boolean fusion80211dEnabled, String countryCode, boolean countryCodeSet,
                               boolean rfBandSet, boolean rfBand24Set, String rfBand24Channel,
                               boolean rfBand5Set, boolean rfBand5Enabled, String rfBand5Channel) {
        // realm and certificatePassword are not assigned here, so getPrivateKeyAlias and
        // getIdentifier keep their earlier values. Unlike update, this method does not turn null
        // into an empty string, so a null certificateName or caCertificateName is stored as null.
        this.name = name;
        this.username = key;
        this.enabled = enabled;
        this.hidden = hidden;
        this.securityType = securityType;
        this.password = password;
        this.description = caCertificateUuid;
        this.selected = false;
        this.serverUrl = eapType;
        this.proxyHost = secondPhaseAuth;
        this.proxyPort = anonymousIdentity;
        this.domain = certificateName;
        this.proxyUser = caCertificateName;
        this.authType = identity;
        this.certificate = enterprisePassword;
        // Both flags share ssl, so either one being true sets it. For example, restrictionEnabled
        // false with fusionSettingsEnabled true makes isRestrictionEnabled return true as well.
        this.ssl = restrictionEnabled || fusionSettingsEnabled;
        this.compressed = fusion80211dSet;
        this.autoJoin = fusion80211dEnabled;
        // The argument order differs from the field order here: countryCode goes to ipAddress
        // before countryCodeSet goes to proxyEnabled.
        this.ipAddress = countryCode;
        this.proxyEnabled = countryCodeSet;
        this.dhcp = rfBandSet;
        this.metered = rfBand24Set;
        this.ssid = rfBand24Channel;
        this.hiddenSsid = rfBand5Set;
        this.staticIp = rfBand5Enabled;
        this.macAddress = rfBand5Channel;
    }
}
