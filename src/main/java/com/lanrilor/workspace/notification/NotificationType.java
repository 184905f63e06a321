package com.lanrilor.workspace.notification;

public enum NotificationType
{
    /** Notifies the agent that an update is available. **/
    AGENT_UPDATE_AVAILABLE(1),

    /** Notifies the agent that an update is available for one or more of the APK's. */
    UPDATE_APPLICATION(2),

    /** Notifies the agent that an email configuration profile is available for them to apply **/
    EMAIL_CONFIGURATION_READY(3),

    /** Notifies the agent that there is a message that they should read. **/
    MESSAGE_RECEIVED(4),

    /** Notifies the encryption service. **/
    ENCRYPTION_NOTIFICATION(5),

    /** Notifies the agent that an wi-fi profile is available for them to apply. **/
    WIFI_CONFIGURATION_READY(6),

    /** Install application notification. **/
    INSTALL_APPLICATION(7),

    /** Uninstall application notification. **/
    UNINSTALL_APPLICATION(8),

    /** Install market application notification. **/
    MARKET_INSTALL_APP(9),

    /** Install VPN certificate notification. **/
    INSTALL_VPN_CERTIFICATE(10),

    /** Install Wifi certificate notification. **/
    INSTALL_WIFI_CERTIFICATE(11),

    /** Install Credentials certificate notification. **/
    INSTALL_CERTIFICATE(12),

    /** After Application silently install the notification. **/
    INSTALLED_APPLICATION(13),

    /** Notification to enable the user to enable the GPS. **/
    GPS_ENABLE_NOTIFICATION(14),

    /** Reset the EAS password notification. **/
    EAS_PWD_NOTIFICATION(15),

    /** The E-Mail Password Expiry Notification. **/
    EMAIL_PWD_NOTIFICATION(16),

    /** The Credential Storage Notification. **/
    CRED_STORAGE_NOTIFICATION(17),

    /** Passwd Expire Notification. **/
    PASSWD_EXPIRE_NOTIFICATION(18),

    /** Passwd Grace Period Notification. **/
    PASSWD_GRACE_PERIOD_NOTIFICATION(19),

    /** Junos VPN Notification. **/
    JUNOS_VPN_CONFIGURATION(20),

    /** Junos VPN Market Application notification. **/
    MARKET_INSTALL_JUNOS_VPN_APP(21),

    /** Cisco VPN Market Application notification. **/
    MARKET_INSTALL_CISCO_VPN_APP(22),

    /** User is asked if they want the managed email to be their native email. **/
    NATIVE_EMAIL_OVERRIDE(23),

    /** Native installed certs. **/
    NATIVE_INSTALL_CERTIFICATE(24),

    /** Wi-Fi Password Notification. **/
    WIFI_PWD_NOTIFICATION(25),

    /** F5 VPN Market Application notification. **/
    MARKET_INSTALL_F5_VPN_APP(26),

    /** Credential storage reset notification. **/
    CRED_STORAGE_RESET_NOTIFICATION(27),

    /** Notifies the agent that an email client configuration profile is available for them to apply **/
    EMAIL_LOTOUS_CONFIGURATION_READY(28),

    /** Notifies the agent that the email client needs to be installed **/
    EMAIL_LOTOUS_INSTALL(29),

    /**Email Password Expired Notification**/
    AWEMAIL_PWD_NOTIFICATION(30),

    /**Email client Install Notification**/
    AWEMAIL_INSTALL_NOTIFICATION(31),

    /**Email Container Setup - User Input required for configuration**/
    AWEMAIL_CONTAINER_CONFIGURATION_READY(32),

    /**User is asked if they want the container email to be their native email. **/
    AWEMAIL_CONTAINER_OVERRIDE(33),

    /**F5 password notification**/
    F5_PWD__NOTIFICATION(34),

    /**Notification for secondary account user password**/
    MAG_USER_PWD_NOTIFICATION(35),

    /**Notification for download complete**/
    DOWNLOAD_COMPLETE_NOTIFICATION(36),

    /**Apps update available notification for All Apps Screen**/
    APPS_UPDATE_AVAILABLE_NOTIFICATION(37),

    /**App download failed due to network issues**/
    DOWNLOAD_FAILED_NETWORK_ERROR(38),

    /**New Application Download notification for All Apps Screen**/
    NEW_APPLICATION_DOWNLOAD(39),

    /**Notifies the agent that an email client configuration profile is failed, and user to key in authentication credentials**/
    EMAIL_LOTOUS_CONFIGURATION_PROFILE_REAPPLY(40),

    /**App Icon update failed due to READ_EXTERNAL_STORAGE permission denied**/
    APPLICATION_ICON_UPDATE_FAILED_STORAGE_PERMISSION(41),

    /**Notification Type not known**/
    UNKNOWN(0);

    public final int value;

    private NotificationType(int value)
    {
        this.value = value;
    }

    /**
     * Maps an <code>int</code> constant value to a notification type.
     *
     * @param value : Notification Type
     * @return The notification type associated with the value.
     */
    public static NotificationType fromCode(int value)
    {
        NotificationType type;

        switch (value)
        {
        case 1:
            type = AGENT_UPDATE_AVAILABLE;
            break;
        case 2:
            type = UPDATE_APPLICATION;
            break;
        case 3:
            type = EMAIL_CONFIGURATION_READY;
            break;
        case 4:
            type = MESSAGE_RECEIVED;
            break;
        case 5:
            type = ENCRYPTION_NOTIFICATION;
            break;
        case 6:
            type = WIFI_CONFIGURATION_READY;
            break;
        case 7:
            type = INSTALL_APPLICATION;
            break;
        case 8:
            type = UNINSTALL_APPLICATION;
            break;
        case 9:
            type = MARKET_INSTALL_APP;
            break;
        case 10:
            type = INSTALL_VPN_CERTIFICATE;
            break;
        case 11:
            type = INSTALL_WIFI_CERTIFICATE;
            break;
        case 12:
            type = INSTALL_CERTIFICATE;
            break;
        case 13:
            type = INSTALLED_APPLICATION;
            break;
        case 14:
            type = GPS_ENABLE_NOTIFICATION;
            break;
        case 15:
            type = EAS_PWD_NOTIFICATION;
            break;
        case 16:
            type = EMAIL_PWD_NOTIFICATION;
            break;
        case 17:
            type = CRED_STORAGE_NOTIFICATION;
            break;
        case 18:
            type = PASSWD_EXPIRE_NOTIFICATION;
            break;
        case 19:
            type = PASSWD_GRACE_PERIOD_NOTIFICATION;
            break;
        case 20:
            type = JUNOS_VPN_CONFIGURATION;
            break;
        case 21:
            type = MARKET_INSTALL_JUNOS_VPN_APP;
            break;
        case 22:
            type = MARKET_INSTALL_CISCO_VPN_APP;
            break;
        case 23:
            type = NATIVE_EMAIL_OVERRIDE;
            break;
        case 24:
            type = NATIVE_INSTALL_CERTIFICATE;
            break;
        case 25:
            type = WIFI_PWD_NOTIFICATION;
            break;
        case 26:
            type = MARKET_INSTALL_F5_VPN_APP;
            break;
        case 27:
            type = CRED_STORAGE_RESET_NOTIFICATION;
            break;
        case 28:
            type = EMAIL_LOTOUS_CONFIGURATION_READY;
            break;
        case 29:
            type = EMAIL_LOTOUS_INSTALL;
            break;
        case 30:
            type = AWEMAIL_PWD_NOTIFICATION;
            break;
        case 31:
            type = AWEMAIL_INSTALL_NOTIFICATION;
            break;
        case 32:
            type =  AWEMAIL_CONTAINER_CONFIGURATION_READY;
            break;
        case 33:
            type = AWEMAIL_CONTAINER_OVERRIDE;
            break;
        case 34:
            type = F5_PWD__NOTIFICATION;
            break;
        case 35:
            type = MAG_USER_PWD_NOTIFICATION;
            break;
        case 36:
            type = DOWNLOAD_COMPLETE_NOTIFICATION;
            break;
        case 37:
            type = APPS_UPDATE_AVAILABLE_NOTIFICATION;
            break;
        case 38:
            type = DOWNLOAD_FAILED_NETWORK_ERROR;
            break;
        case 39:
            type = NEW_APPLICATION_DOWNLOAD;
            break;
        case 40:
            type = EMAIL_LOTOUS_CONFIGURATION_PROFILE_REAPPLY;
            break;
        case 41:
            type = APPLICATION_ICON_UPDATE_FAILED_STORAGE_PERMISSION;
            break;
        default:
            type = UNKNOWN;
            break;
        }

        return type;
    }
}
