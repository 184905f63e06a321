/*
 * Carries one email account's settings from EnterpriseSettings to the email service across Binder.
 * The public constructor copies the settings, trims most strings, replaces a null password with an
 * empty string and turns boolean flags into 1 or 0 ints. writeToParcel and the private Parcel
 * constructor used by CREATOR must handle the fields in the same order and with the same types,
 * because a Parcel holds values with no field names. A new field must be added at the same
 * position in both. easIdentifier is filled only from a parcel or by assignment to the public
 * field.
 */
package com.lanrilor.email.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.workspace.enterprise.model.EnterpriseSettings;

public class EmailContainerConfiguration implements Parcelable
{
    private String mAccountEmail;
    private String mAccountDomain;
    private String mAccountUser;
    private String mAccountServer;
    /**
     * Matched against payloads in EmailConfigurationHelper, so its trimmed value is what those
     * lookups compare with.
     */
    public String userName;
    public String password;
    /**
     * This and the other int flags filled from booleans hold 1 for true and 0 for false, because
     * only ints are written to the parcel.
     */
    private int mSigningEnabled;
    private int mSyncEnabled;
    private String mSignature;
    private int mSignatureEnabled;
    /**
     * Not set by the EnterpriseSettings constructor, so it stays null unless a caller assigns it;
     * writeString accepts null.
     */
    public String easIdentifier;
    public String serverAddress;
    public String serverPath;
    /**
     * Must be non-null when the object is parcelled, because its length is written before its
     * bytes.
     */
    public byte[] certificateData;
    public String certificatePassword;
    public String certificateName;
    private int mSyncIntervalMode;
    private int mSyncWindowDays;
    private int mSslRequired;
    private int mPortNumber;
    private int mPeakStartHour;
    private int mPeakEndHour;
    private int mOffPeakInterval;
    private int mRoamingSyncMode;
    private String mMailboxFolder;
    private int mMaxAttachmentSize;
    private int mMaxMessageSize;
    private int mTruncationSize;
    private int mAllowHtml;
    private int mAllowAttachments;
    private int mAllowCopyPaste;
    private int mCalendarSyncDays;
    private int mContactSyncDays;
    private int mAllowContactSync;
    private String mDomainSuffix;
    private int mAllowForwarding;
    private int mAllowDrafts;
    private int mAllowNotes;
    private int mRetentionDays;
    private int mAllowSmime;
    private int mAllowBrowser;
    private int mAllowCamera;
    private int mAllowExport;
    private int mAllowSharing;
    private int mMaxRecipients;
    private int mPasswordRequired;
    private int mSyncHistoryLimit;
    private int mMailboxLimit;
    private int mEncryptionRequired;
    private int mAllowSyncOverRoaming;
    private int mAllowPushNotifications;
    private int mAllowAutoDiscovery;
    private int mAllowDeviceWipe;
    private int mAllowRemoteWipe;
    private int mAllowAccountRemoval;
    private String mServerCertificateHash;
    private int mRequireSignedMessages;
    private int mRequireEncryptedMessages;
    private int mAllowUnsignedMessages;
    public int enabled;
    public int autoConfigEnabled;
    private int mDefaultAccount;
    public CertificateDefinition signingCertificate;
    public CertificateDefinition encryptionCertificate;

    /**
     * A null value is returned as null, so trimmed fields can still be null after construction.
     */
    private String trimValue(String value) {
        if(value != null)
        {
            value = value.trim();
        }

        return value;
    }


    public EmailContainerConfiguration(EnterpriseSettings containerEmailConfiguration)
    {
        mAccountEmail = trimValue(containerEmailConfiguration.emailAddress);
        mAccountDomain = trimValue(containerEmailConfiguration.domain);
        mAccountUser = trimValue(containerEmailConfiguration.user);
        mAccountServer = trimValue(containerEmailConfiguration.host);
        userName = trimValue(containerEmailConfiguration.userName);
        // A missing password becomes an empty string, and a present one is kept without trimming,
        // unlike most other strings here.
        if( containerEmailConfiguration.password == null)
        {
            password = "";
        }else
        {
            password = containerEmailConfiguration.password;
        }
        mSigningEnabled = containerEmailConfiguration.signingEnabled?1:0;
        // The signature and serverPath are copied without trimming, so leading or trailing spaces
        // are kept.
        mSignature = containerEmailConfiguration.emailSignature;
        mSignatureEnabled = containerEmailConfiguration.signatureEnabled?1:0;
        serverAddress = trimValue(containerEmailConfiguration.serverAddress);
        serverPath = containerEmailConfiguration.serverPath;
        certificatePassword = trimValue(containerEmailConfiguration.certificatePassword);
        certificateName = trimValue(containerEmailConfiguration.certificateName);
        // The array reference is stored as given, with no copy made here.
        certificateData = containerEmailConfiguration.certificateData;
        mSyncIntervalMode = containerEmailConfiguration.syncIntervalMode;
        mSyncWindowDays = containerEmailConfiguration.syncWindowDays;
        mSslRequired = containerEmailConfiguration.useSsl?1:0;
        mPortNumber = containerEmailConfiguration.portNumber;
        mPeakStartHour = containerEmailConfiguration.peakStartHour;
        mPeakEndHour = containerEmailConfiguration.peakEndHour;
        mOffPeakInterval = containerEmailConfiguration.offPeakInterval;
        mRoamingSyncMode = containerEmailConfiguration.roamingSyncMode;
        mMailboxFolder = trimValue(containerEmailConfiguration.mailboxFolder);
        mMaxAttachmentSize = containerEmailConfiguration.maxAttachmentSize;
        mMaxMessageSize = containerEmailConfiguration.maxEmailSize;
        mTruncationSize = containerEmailConfiguration.truncationSize;
        // Fields such as allowHtml, allowAttachments and the allow flags for S/MIME, browser,
        // camera, export and sharing are already ints in the settings and are copied unchanged, so
        // their values are not limited to 0 and 1.
        mAllowHtml = containerEmailConfiguration.allowHtml;
        mAllowAttachments = containerEmailConfiguration.allowAttachments;
        mAllowCopyPaste = containerEmailConfiguration.allowCopyPaste?1:0;
        mCalendarSyncDays = containerEmailConfiguration.calendarSyncDays;
        mAllowContactSync = containerEmailConfiguration.allowContactSync?1:0;
        mDomainSuffix = trimValue(containerEmailConfiguration.domainSuffix);
        mAllowForwarding = containerEmailConfiguration.allowForwarding?1:0;
        mAllowDrafts = containerEmailConfiguration.allowDrafts?1:0;
        mAllowNotes = containerEmailConfiguration.allowNotes?1:0;
        mRetentionDays = containerEmailConfiguration.retentionDays;
        mAllowSmime = containerEmailConfiguration.allowSmime;
        mAllowBrowser = containerEmailConfiguration.allowBrowser;
        mAllowCamera = containerEmailConfiguration.allowCamera;
        mAllowExport = containerEmailConfiguration.allowExport;
        mAllowSharing = containerEmailConfiguration.allowSharing;
        mMaxRecipients = containerEmailConfiguration.maxRecipients;
        mContactSyncDays = containerEmailConfiguration.contactSyncDays;
        mSyncEnabled = containerEmailConfiguration.syncMail?1:0;
        mPasswordRequired = containerEmailConfiguration.passwordRequired;
        mSyncHistoryLimit = containerEmailConfiguration.syncHistoryLimit;
        mMailboxLimit = containerEmailConfiguration.mailboxLimit;
        mEncryptionRequired = containerEmailConfiguration.encryptionRequired?1:0;
        mServerCertificateHash = trimValue(containerEmailConfiguration.serverCertificateHash);
        mAllowAutoDiscovery = containerEmailConfiguration.allowAutoDiscovery?1:0;
        mAllowDeviceWipe = containerEmailConfiguration.allowDeviceWipe?1:0;
        mAllowAccountRemoval = containerEmailConfiguration.allowAccountRemoval ?1:0;
        mAllowPushNotifications = containerEmailConfiguration.allowPushNotifications?1:0;
        mAllowSyncOverRoaming = containerEmailConfiguration.allowSyncOverRoaming?1:0;
        mAllowRemoteWipe = containerEmailConfiguration.allowRemoteWipe?1:0;
        mRequireSignedMessages = containerEmailConfiguration.requireSignedMessages?1:0;
        mRequireEncryptedMessages = containerEmailConfiguration.requireEncryptedMessages?1:0;
        mAllowUnsignedMessages = containerEmailConfiguration.allowUnsignedMessages ? 0:1;

        // These public flags use the same 1 or 0 form as the private ones, for callers that read
        // them directly.
        enabled = containerEmailConfiguration.enabled ? 1 : 0;
        autoConfigEnabled = containerEmailConfiguration.autoConfigEnabled?1:0;
        mDefaultAccount = containerEmailConfiguration.isDefault?1:0;
    }


    @Override
    public int describeContents()
    {
        // Zero tells the framework that the parcel contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mAccountEmail);
        dest.writeString(mAccountDomain);
        dest.writeString(mAccountUser);
        dest.writeString(mAccountServer);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeInt(mSigningEnabled);
        dest.writeInt(mSyncEnabled);
        dest.writeString(mSignature);
        dest.writeInt(mSignatureEnabled);
        dest.writeString(easIdentifier);
        dest.writeString(serverAddress);
        dest.writeString(serverPath);
        // An explicit length comes first so that the reader can size the array before
        // readByteArray fills it; writeByteArray also writes its own length, so two length ints
        // precede the bytes.
        dest.writeInt(certificateData.length);
        dest.writeByteArray(certificateData);
        dest.writeString(certificatePassword);
        dest.writeString(certificateName);
        dest.writeInt(mSyncIntervalMode);
        dest.writeInt(mSyncWindowDays);
        dest.writeInt(mSslRequired);
        dest.writeInt(mPortNumber);
        dest.writeInt(mPeakStartHour);
        dest.writeInt(mPeakEndHour);
        dest.writeInt(mOffPeakInterval);
        dest.writeInt(mRoamingSyncMode);
        dest.writeString(mMailboxFolder);
        dest.writeInt(mMaxAttachmentSize);
        dest.writeInt(mMaxMessageSize);
        dest.writeInt(mTruncationSize);
        dest.writeInt(mAllowHtml);
        dest.writeInt(mAllowAttachments);
        dest.writeInt(mAllowCopyPaste);
        dest.writeInt(mCalendarSyncDays);
        dest.writeInt(mContactSyncDays);
        dest.writeInt(mAllowContactSync);
        dest.writeString(mDomainSuffix);
        dest.writeInt(mAllowForwarding);
        dest.writeInt(mAllowDrafts);
        dest.writeInt(mAllowNotes);
        dest.writeInt(mRetentionDays);

        // The write order from here to the end must match the read order in the Parcel constructor
        // field by field; moving one line shifts every later value.
        dest.writeInt(mAllowSmime);
        dest.writeInt(mAllowBrowser);
        dest.writeInt(mAllowCamera);
        dest.writeInt(mAllowExport);
        dest.writeInt(mAllowSharing);
        dest.writeInt(mMaxRecipients);
        dest.writeInt(mPasswordRequired);
        dest.writeInt(mSyncHistoryLimit);
        dest.writeInt(mMailboxLimit);
        dest.writeInt(mEncryptionRequired);
        dest.writeInt(mAllowSyncOverRoaming);

        dest.writeInt(mAllowPushNotifications);
        dest.writeInt(mAllowAutoDiscovery);
        dest.writeInt(mAllowDeviceWipe);
        dest.writeInt(mAllowRemoteWipe);
        dest.writeInt(mAllowAccountRemoval);
        dest.writeString(mServerCertificateHash);

        dest.writeInt(mRequireSignedMessages);
        dest.writeInt(mRequireEncryptedMessages);
        dest.writeInt(mAllowUnsignedMessages);

        dest.writeInt(enabled);
        dest.writeInt(autoConfigEnabled);
        dest.writeInt(mDefaultAccount);

        // Each certificate field is passed to a CertificateDefinition constructor and that new
        // object is written, so the parcel holds the constructed object, not the field itself.
        dest.writeParcelable(new CertificateDefinition(signingCertificate),
                flags);
        dest.writeParcelable(new CertificateDefinition(encryptionCertificate),
                flags);
    }

    /**
     * Parcelable requires a static field named CREATOR; the framework uses it to rebuild objects
     * and arrays on the receiving side.
     */
    public static final Parcelable.Creator<EmailContainerConfiguration> CREATOR = new Parcelable.Creator<EmailContainerConfiguration>() {
        public EmailContainerConfiguration createFromParcel(Parcel in) {
            return new EmailContainerConfiguration(in);
        }

        public EmailContainerConfiguration[] newArray(int size) {
            return new EmailContainerConfiguration[size];
        }
    };

    /**
     * Reads values in exactly the order writeToParcel writes them; no field names are stored, so a
     * difference in order or type would put values into the wrong fields.
     */
    private EmailContainerConfiguration(Parcel in) {
        this.mAccountEmail = in.readString();
        this.mAccountDomain = in.readString();
        this.mAccountUser = in.readString();
        this.mAccountServer = in.readString();
        this.userName = in.readString();
        this.password = in.readString();
        this.mSigningEnabled =  in.readInt();
        this.mSyncEnabled =  in.readInt();
        this.mSignature = in.readString();
        this.mSignatureEnabled =  in.readInt();
        this.easIdentifier = in.readString();
        this.serverAddress = in.readString();
        this.serverPath = in.readString();

        // The array is allocated from the explicit length, and readByteArray then checks that the
        // stored length matches the array size, throwing if they differ.
        int byteArrayLength = in.readInt();
        this.certificateData = new byte[byteArrayLength];
        in.readByteArray(this.certificateData);

        this.certificatePassword = in.readString();
        this.certificateName = in.readString();
        this.mSyncIntervalMode = in.readInt();
        this.mSyncWindowDays = in.readInt();
        this.mSslRequired = in.readInt();
        this.mPortNumber = in.readInt();
        this.mPeakStartHour = in.readInt();
        this.mPeakEndHour  = in.readInt();
        this.mOffPeakInterval = in.readInt();
        this.mRoamingSyncMode = in.readInt();
        this.mMailboxFolder = in.readString();
        this.mMaxAttachmentSize = in.readInt();
        this.mMaxMessageSize = in.readInt();
        this.mTruncationSize = in.readInt();
        this.mAllowHtml = in.readInt();
        this.mAllowAttachments = in.readInt();
        this.mAllowCopyPaste = in.readInt();
        this.mCalendarSyncDays = in.readInt();
        // The contact sync days are read before the contact sync flag, matching the write order,
        // even though the constructor sets them in a different order.
        this.mContactSyncDays = in.readInt() ;
        this.mAllowContactSync = in.readInt() ;
        this.mDomainSuffix = in.readString();
        this.mAllowForwarding = in.readInt();
        this.mAllowDrafts = in.readInt();
        this.mAllowNotes = in.readInt();
        this.mRetentionDays = in.readInt();

        this.mAllowSmime = in.readInt();
        this.mAllowBrowser = in.readInt();
        this.mAllowCamera = in.readInt();
        this.mAllowExport = in.readInt();
        this.mAllowSharing = in.readInt();
        this.mMaxRecipients = in.readInt();
        this.mPasswordRequired = in.readInt();
        this.mSyncHistoryLimit = in.readInt();
        this.mMailboxLimit = in.readInt();
        this.mEncryptionRequired = in.readInt();
        this.mAllowSyncOverRoaming = in.readInt();

        this.mAllowPushNotifications = in.readInt();
        this.mAllowAutoDiscovery = in.readInt();
        this.mAllowDeviceWipe = in.readInt();
        this.mAllowRemoteWipe = in.readInt();
        this.mAllowAccountRemoval = in.readInt();
        this.mServerCertificateHash = in.readString();

        this.mRequireSignedMessages = in.readInt();
        this.mRequireEncryptedMessages = in.readInt();
        this.mAllowUnsignedMessages = in.readInt();

        this.enabled = in.readInt();
        this.autoConfigEnabled = in.readInt();
        this.mDefaultAccount = in.readInt();

        // This class's loader is passed so that the framework can find CertificateDefinition when
        // rebuilding it; a parcelled null comes back as null.
        this.signingCertificate = (CertificateDefinition) in
                .readParcelable(this.getClass().getClassLoader());
        this.encryptionCertificate = (CertificateDefinition) in
                .readParcelable(this.getClass().getClassLoader());
    }
}
