/*
 * Installs, checks and removes Exchange email profile groups through the shared
 * EmailConfigurationClient singleton. On install, groups are either deferred with status 4 until
 * the EmailSetup wizard stage is reached or, when the inbox is supported, turned into
 * EmailContainerConfiguration objects. Those configurations come from buildConfigurations, which
 * maps each stored setting name onto an EnterpriseSettings field and attaches certificate data
 * found by UUID among the stored certificate groups. The first configuration then either creates
 * the account at once or is saved with a notification, depending on whether the workspace is
 * active. The matches override clears email-related notifications and asks the client to check the
 * account, and canUpgradeTo deletes the account.
 */
package com.lanrilor.workspace.profile.group;

import android.text.TextUtils;

import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.model.CertificateDefinitionAnchorApp;
import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.email.configuration.EmailConfigurationClient;
import com.lanrilor.email.configuration.EmailConfigurationHelper;
import com.lanrilor.email.configuration.EmailContainerConfiguration;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.easclientinfo.ClientInfoProvider;
import com.lanrilor.workspace.easclientinfo.EmailClientInfo;
import com.lanrilor.workspace.enterprise.model.EnterpriseSettings;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.notification.NotificationStore;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.ui.wizard.WizardStage;
import com.lanrilor.workspace.utility.EasInboxUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class EmailExchangeProfileGroup extends PostWizardProfileGroup {

    /**
     * Constructor for the Exchange Email Profile Group
     */
    public EmailExchangeProfileGroup() {
        // Each constructor calls getInstance so the client singleton is obtained up front. Any
        // exception from it is swallowed, so constructing the group never fails for that reason.
        super("AWEmailExchange", "com.lanrilor.android.eas.lanrilor");
        try {
            EmailConfigurationClient.getInstance();
        } catch (Exception e) {
        }

    }

    public EmailExchangeProfileGroup(String identifier, int status, String uuid) {
        super("AWEmailExchange", "com.lanrilor.android.eas.lanrilor", identifier, status, uuid);
        try {
            EmailConfigurationClient.getInstance();
        } catch (Exception e) {
        }


    }

    @Override
    public CharSequence getSummary() {
        return getDescription();
    }

    @Override
    public boolean isInstallable() {
        // There are three outcomes. Before the EmailSetup stage, every stored email group gets
        // status 4 and the result is true. With inbox support, configuration proceeds and the
        // result is true. Otherwise the result stays false.
        boolean isSuccess = false;
        ProfileAdapter adapter = ProfileDatabaseManager.getInstance();


        if (!super.isStageReached(WizardStage.EmailSetup)) {
            Vector<ProfileGroup> emailGroups = ProfileDatabaseManager.getInstance().getGroupsByProfile("com.lanrilor.android.eas.lanrilor");
            for (ProfileGroup emailGroup : emailGroups) {
                // Every stored group of this type is marked with status 4, not only this instance.
                adapter.updateGroupStatus(emailGroup.getUuid(), 4);
            }
            isSuccess = true;
        } else if (EasInboxUtility.isLanriLorInboxSupported()) {

            EmailConfigurationClient emailConfigurationClient = EmailConfigurationClient.getInstance();

            NotificationHelper2.cancelNotification894();


            if (EmailConfigurationHelper.isEmailInstalled()) {
                // Only the first configuration is used, even when several email groups are stored.
                // Status 1 is written for this group before the account is created or saved.
                List<EmailContainerConfiguration> configs = getConfigurations(false);
                Logger.error("Configs size" + configs.size());
                if (configs != null && configs.size() > 0) {
                    adapter.updateGroupStatus(this.getUuid(), 1);
                    EmailContainerConfiguration awEmailConfiguration = configs.get(0);
                    // When the workspace is active, the account is created now. Otherwise the user
                    // is notified that a configuration is ready and the configuration is saved.
                    boolean isWorkspace = WorkspaceApp.isActive();
                    if (isWorkspace) {
                        emailConfigurationClient.createAccount(awEmailConfiguration);
                        Logger.error("visible");
                    } else {
                        EmailConfigurationHelper.notifyConfigurationReady(awEmailConfiguration.userName);

                        emailConfigurationClient.saveConfiguration(awEmailConfiguration);
                        Logger.error("invisible");
                    }

                }
            } else {
                // When the email app is missing, an install notification is raised and no group
                // status changes.
                EmailConfigurationHelper.notifyInstallRequired();
            }

            // Client info for the "com.lanrilor.email" package is resolved asynchronously on both
            // branches, before true is returned.
            ClientInfoProvider.resolveAsync(new EmailClientInfo(WorkspaceApp.getAppContext(), "com.lanrilor.email"));
            isSuccess = true;
        }
        return isSuccess;

    }

    @Override
    public boolean matches(ProfileGroup existingProfileGroup) {
        // Settings that are absent stay as empty strings and are passed on to checkAccount as
        // such.
        String emailAddress = "";
        String host = "";
        String domain = "";

        // The returned instance is discarded here. The later calls fetch the singleton again.
        EmailConfigurationClient.getInstance();
        // All email-related notifications, including the pending install notification for the
        // email package, are cleared before the account check.
        NotificationHelper2.cancelNotification894();
        NotificationHelper2.cancelNotification896();
        NotificationHelper2.cancelNotification895();
        NotificationHelper2.cancelNotification893();
        NotificationHelper.removeByType(NotificationType.AWEMAIL_PWD_NOTIFICATION);
        NotificationHelper.removeByType(NotificationType.AWEMAIL_CONTAINER_CONFIGURATION_READY);
        NotificationHelper.removeByType(NotificationType.AWEMAIL_CONTAINER_OVERRIDE);
        NotificationStore.deleteByTypeAndPayload(NotificationType.INSTALL_APPLICATION, "com.lanrilor.email");
        EmailConfigurationHelper.clearInstallNotifications();

        // The address comes from the "UserName" setting, not "EmailAddress". The three names read
        // here are the same keys returned by getRequiredSettingKeys.
        for (ProfileSetting setting : existingProfileGroup.getSettings()) {
            if (setting.getName().equalsIgnoreCase("UserName")) {
                emailAddress = setting.getValue();
            } else if (setting.getName().equalsIgnoreCase("Host")) {
                host = setting.getValue();
            } else if (setting.getName().equalsIgnoreCase("Domain")) {
                domain = setting.getValue();
            }
        }

        // When no client instance is available, the group is reported as matching.
        if (EmailConfigurationClient.getInstance() != null)
            return EmailConfigurationClient.getInstance().checkAccount(emailAddress, host, domain);
        return true;
    }

    @Override
    public boolean isAlreadyAssigned(ProfileConfig updatedProfile, ProfileGroup existingProfileGroup) {
        boolean isAssigned = false;
        // Types are compared case-insensitively. A single payload of the same type counts as
        // already assigned, and only otherwise is the inherited check used.
        for (ProfileGroup profileGroup : updatedProfile.getPayloads()) {
            // The updated profile still carries a group of the existing group's type
            if (existingProfileGroup.getType().equalsIgnoreCase(profileGroup.getType())) {
                isAssigned =true;
                break;
            }
        }

        if (!isAssigned){
            return super.isAlreadyAssigned(updatedProfile, existingProfileGroup);
        }

        return  true;
    }

    /**
     * Deletes the email account and returns whether that succeeded.
     */
    @Override
    public boolean canUpgradeTo(ProfileGroup otherProfile) {
        // The wizard notification is cancelled before the account is deleted. The deletion result
        // alone decides the upgrade.
        NotificationHelper2.cancelNotification894();
        EmailConfigurationClient emailClient = EmailConfigurationClient.getInstance();
        boolean isAccountDeleted = emailClient.deleteAccount();
        return isAccountDeleted;
    }

    /**
     * Returns a list of {@link EmailContainerConfiguration}s built from all stored
     * Exchange email profile groups.
     */
    public static Vector<EmailContainerConfiguration> getConfigurations(boolean includeReplacements) {
        // The boolean is passed through unchanged as buildConfigurations' isOriginalPush argument.
        Vector<ProfileGroup> emailGroups = ProfileDatabaseManager.getInstance().getGroupsByProfile("com.lanrilor.android.eas.lanrilor");
        return EmailExchangeProfileGroup.buildConfigurations(emailGroups, includeReplacements);
    }

    private static Vector<EmailContainerConfiguration> buildConfigurations(Vector<ProfileGroup> profileGroups, boolean isOriginalPush) {
        EmailContainerConfiguration configuration;
        EnterpriseSettings settings;
        List<ProfileSetting> profileSettings;


        // The certificate groups are loaded once, and all of them are searched for every email
        // group.
        Vector<ProfileGroup> clientCertificates = ProfileDatabaseManager.getInstance().getGroupsByProfile("com.lanrilor.android.certificate");


        Vector<EmailContainerConfiguration> emailConfigs = new Vector<EmailContainerConfiguration>();

        for (ProfileGroup group : profileGroups) {
            settings = new EnterpriseSettings();
            profileSettings = group.getSettings();

            // Names are matched case-insensitively, and unknown names are ignored. A repeated name
            // overwrites the earlier value. Integer.parseInt throws NumberFormatException on a
            // non-numeric value, and nothing here catches it, so one bad numeric setting aborts
            // the whole build and reaches the caller.
            for (ProfileSetting setting : profileSettings) {
                if (setting.getName().equalsIgnoreCase("EmailAddress")) {
                    settings.emailAddress = setting.getValue();
                } else if (setting.getName().equalsIgnoreCase("Host")) {
                    settings.host = setting.getValue();
                } else if (setting.getName().equalsIgnoreCase("Domain")) {
                    settings.domain = setting.getValue();
                } else if (setting.getName().equalsIgnoreCase("UserName")) {
                    settings.userName = setting.getValue();
                } else if (setting.getName().equalsIgnoreCase("Password")) {
                    settings.password = setting.getValue();
                } else if (setting.getName().equalsIgnoreCase("allowanyservercert")) {
                    settings.allowAnyServerCert = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("AwEmailClientMaxEmailAgeFilter")) {
                    settings.maxEmailAgeFilter = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("MaxCalendarAgeFilter")) {
                    settings.maxCalendarAgeFilter = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("AllowAttachments")) {
                    // Several flags are stored as int 1 or 0 rather than as boolean, including
                    // attachments, passcode, calendar and contacts sync, and domain restriction.
                    settings.allowAttachments = Boolean.parseBoolean(setting.getValue()) ? 1 : 0;
                } else if (setting.getName().equalsIgnoreCase("MaxAttachmentSize")) {
                    // For example, 10 MB becomes 10 × 1024 × 1024 = 10485760 bytes. The product is
                    // computed in int arithmetic, so 2047 is the largest value that fits, and 2048
                    // or more wraps around.
                    settings.maxAttachmentSize = Integer.parseInt(setting.getValue()) * 1024 * 1024; // Convert from MB to Bytes.
                } else if (setting.getName().equalsIgnoreCase("EnableHtmlEmail")) {
                    settings.enableHtmlEmail = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("MaxEmailSize")) {
                    settings.maxEmailSize = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("EmailSignature")) {
                    settings.emailSignature = setting.getValue();
                } else if (setting.getName().equalsIgnoreCase("PayloadDisplayName")) {
                    settings.payloadDisplayName = setting.getValue();
                } else if (setting.getName().equalsIgnoreCase("PayloadCertificateUUID")) {
                    settings.payloadCertificateUuid = setting.getValue();
                } else if (setting.getName().equalsIgnoreCase("RequirePasscode")) {
                    settings.requirePasscode = Boolean.parseBoolean(setting.getValue()) ? 1 : 0;
                } else if (setting.getName().equalsIgnoreCase("SyncMail")) {
                    settings.syncMail = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("SyncCalendar")) {
                    settings.syncCalendar = Boolean.parseBoolean(setting.getValue()) ? 1 : 0;
                } else if (setting.getName().equalsIgnoreCase("SyncContacts")) {
                    settings.syncContacts = Boolean.parseBoolean(setting.getValue()) ? 1 : 0;
                } else if (setting.getName().equalsIgnoreCase("AwEmailClientSyncInterval")) {
                    settings.syncIntervalMinutes = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("MailClientType")) {
                    Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("RequireManualSyncRoaming")) {
                    settings.requireManualSyncRoaming = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("DisableCopyPaste")) {
                    settings.disableCopyPaste = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("UseSSL")) {
                    settings.useSsl = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("UseTLS")) {
                    settings.useTls = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("EnableAttachmentEncryption")) {
                    settings.enableAttachmentEncryption = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("RestrictAttachmentInApps")) {
                    settings.restrictAttachmentInApps = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("AttachmentRestrictedAppList")) {
                    settings.attachmentRestrictedAppList = setting.getValue();
                } else if (setting.getName().equalsIgnoreCase("AuthenticationType")) {
                    settings.authenticationType = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("PasscodeComplexity")) {
                    settings.passcodeComplexity = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("AutoLockDeviceLock")) {
                    settings.autoLockDeviceLock = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("MaximumFailedAttempts")) {
                    settings.maximumFailedAttempts = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("AutoLockMinutes")) {
                    settings.autoLockMinutes = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("MinimumPasscodeLength")) {
                    settings.minimumPasscodeLength = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("PasscodeHistory")) {
                    settings.passcodeHistory = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("MaximumPasscodeAge")) {
                    settings.passcodeHistory = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("MinimumComplexCharacters")) {
                    settings.minimumComplexCharacters = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("IsDefault")) {
                    settings.isDefault = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("RestrictDomains")) {
                    settings.restrictDomains = Boolean.parseBoolean(setting.getValue()) ? 1 : 0;
                } else if (setting.getName().equalsIgnoreCase("RestrictionType")) {
                    settings.restrictionType = Integer.parseInt(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("WhiteListBlackListDomainName")) {
                    settings.whiteListBlackListDomainName = setting.getValue();
                }
                else if (setting.getName().equalsIgnoreCase("ContactsAppType")) {
                    settings.contactsAppType = Boolean.parseBoolean(setting.getValue());
                }
                else if (setting.getName().equalsIgnoreCase("ContactsCombinedView")) {
                    settings.contactsCombinedView = Boolean.parseBoolean(setting.getValue());
                }
                else if (setting.getName().equalsIgnoreCase("AllowImportExport")) {
                    settings.allowImportExport = Boolean.parseBoolean(setting.getValue());
                }
                else if (setting.getName().equalsIgnoreCase("CalendarAppType")) {
                    settings.calendarAppType = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("CalendarCombinedView")) {
                    settings.calendarCombinedView = Boolean.parseBoolean(setting.getValue());
                }
                else if (setting.getName().equalsIgnoreCase("ShowContactsInCalls")) {
                    settings.showContactsInCalls = Boolean.parseBoolean(setting.getValue());
                }
                else if (setting.getName().equalsIgnoreCase("AllowSingleExport")) {
                    settings.allowSingleExport = Boolean.parseBoolean(setting.getValue());
                } else if (setting.getName().equalsIgnoreCase("AllowMultipleExport")) {
                    settings.allowMultipleExport = Boolean.parseBoolean(setting.getValue());
                }else if (setting.getName().equalsIgnoreCase("AllowScreenCapture")) {
                    settings.allowScreenCapture = Boolean.parseBoolean(setting.getValue());
                }else if (setting.getName().equalsIgnoreCase("SingleSignOn")) {
                    settings.singleSignOn = Boolean.parseBoolean(setting.getValue());
                }else if (setting.getName().equalsIgnoreCase("RestrictLinksInApps")) {
                    settings.restrictLinksInApps = Boolean.parseBoolean(setting.getValue());
                }else if (setting.getName().equalsIgnoreCase("SMIMEEnabled")) {
                    settings.smimeEnabled = Boolean.parseBoolean(setting.getValue());
                }else if (setting.getName().equalsIgnoreCase("SMIMEEncryptionCertificateUUID")) {
                    settings.smimeEncryptionCertificateUuid = setting.getValue();
                }
                else if (setting.getName().equalsIgnoreCase("SMIMESigningCertificateUUID")) {
                    settings.smimeSigningCertificateUuid = setting.getValue();
                }
            }

            // The group's UUID is recorded so the built configuration can be traced back to its
            // profile group.
            settings.profileUuid = group.getUuid();
            configuration = new EmailContainerConfiguration(settings);
            // Each certificate is tested against the payload UUID first, then the S/MIME
            // encryption UUID, then the signing UUID. A certificate matched by an earlier branch
            // is never considered for a later role. Matching casts the certificate to
            // CertificateProfileGroup, which throws ClassCastException for any other group type.
            for (ProfileGroup certificate : clientCertificates) {
                if (!TextUtils.isEmpty(settings.payloadCertificateUuid)
                        && certificate.getUuid().contentEquals(settings.payloadCertificateUuid)) {
                    // Five values are read from the matching certificate group into the
                    // configuration fields exactly as assigned below.
                    configuration.serverAddress = CertificateProfileGroup.getCertificateName((CertificateProfileGroup) certificate);
                    configuration.serverPath = CertificateProfileGroup.getCertificatePassword((CertificateProfileGroup) certificate);
                    configuration.certificateData = CertificateProfileGroup.getCertificateBytes((CertificateProfileGroup)certificate);
                    configuration.certificateName = CertificateProfileGroup.getCertificateThumbprint((CertificateProfileGroup) certificate);
                    configuration.certificatePassword = CertificateProfileGroup.getCertificateLabel((CertificateProfileGroup) certificate);
                    Logger.info("Exchange creating AWEmailProfileGroup");
                    if (configuration != null) {
                        emailConfigs.add(configuration);
                    }
                } else if (!TextUtils.isEmpty(settings.smimeEncryptionCertificateUuid)
                        && certificate.getUuid().contentEquals(settings.smimeEncryptionCertificateUuid)) {
                    // The S/MIME certificates are wrapped in CertificateDefinitionAnchorApp
                    // objects built from the certificate group.
                    configuration.encryptionCertificate = new CertificateDefinitionAnchorApp(certificate);
                } else if (!TextUtils.isEmpty(settings.smimeSigningCertificateUuid)
                        && certificate.getUuid().contentEquals(settings.smimeSigningCertificateUuid)) {
                    configuration.signingCertificate = new CertificateDefinitionAnchorApp(certificate);
                }

            }

            if (configuration != null) {
                emailConfigs.add(configuration);
            } else {
                emailConfigs.add(new EmailContainerConfiguration(settings));
            }


        }

        return emailConfigs;
    }

    /**
     * Returns the display name of this profile group.
     */
    @Override
    public String getDisplayName() {
        return WorkspaceApp.getAppContext().getResources().getString(R.string.aw_email_exhange_profile_name, R.string.company_short);
    }

    /**
     * Return description for profile group type
     */
    public String getDescription() {
        return WorkspaceApp.getAppContext().getResources().getString(R.string.email_profile_description);
    }

    @Override
    public ProfileType getProfileType() {
        // The profile type is the AWEmail one even though this group handles Exchange settings.
        return ProfileType.AWEmailProfileGroup;
    }

    @Override
    public List<String> getRequiredSettingKeys() {
        // A new list is built on every call, so callers may modify it freely.
        List<String> requiredKeys = new ArrayList<>();
        requiredKeys.add("UserName");
        requiredKeys.add("Host");
        requiredKeys.add("Domain");
        return requiredKeys;
    }







    private static String enableAttachmentOnCellularKey = "EnableAttachmentOnCellular";

    private static String minDevicePasswordComplexCharsKey = "MinDevicePasswordComplexCharacters";

    private static String allowedForwardAttachmentKey = "AllowedForwardAttachement";
}
