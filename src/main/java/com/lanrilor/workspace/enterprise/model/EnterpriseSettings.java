/*
 * A plain mutable holder of device, policy and email-account settings. Callers read and write the
 * public fields directly; the class has no methods, checks or locking. Defaults are fixed by the
 * initialisers below. Strings start as "" or null and arrays as null or empty, so the rule for
 * reading a field depends on its own initialiser.
 */
package com.lanrilor.workspace.enterprise.model;

public class EnterpriseSettings
{
	/**
	 * These identity strings start as "", so reading them gives no null until a caller stores one.
	 */
	public String serial="";
	public String imei="";
	public String udid="";
	public String imsi="";
	public String suuid="";
	public String version="";
	public String hostName="";
	public String modelNumber="";
	
	/**
	 * Numeric device facts start at 0. Nothing here checks their range, so any int a caller stores
	 * is kept.
	 */
	public int osApiLevel=0;
	public int deviceModelId=0;
	public int deviceFamilyId=0;
	public int networkType=0;
	public int ipAddr=0;
	public int dateCreation=0;
	
	/**
	 * isFirstLogin is a boolean, but the is* fields after it are ints. Code copying these fields
	 * must keep each one's type.
	 */
	public boolean isFirstLogin=false;
	public int dataSync=0;	
	/**
	 * installedPackage and isStorageEncrypted start at 1, unlike the zeros around them.
	 */
	public int installedPackage=1;
	public int isPasscodeSet=0;
	public int isStorageEncrypted=1;	
	public int deviceFeatures=0;

	/**
	 * These defaults are bare literals; no code in this class reads or limits them.
	 */
	public int shutDownDevice=65536;	
	public int messages=100;		
	public int deviceManagement=0;		
	public int settingManagement=0;		
	public int folderAccess=0;	
	public int folderRead=0;			
	public int memorySize=0;			

	/**
	 * In this group, websiteBrowsing, contactGroup, remoteControl and directorySize start
	 * non-zero.
	 */
	public int apps=0;		
	public int websiteAccess=0;	
	public int websiteBrowsing=3;		
	public int contactGroup=1;	
	public int produceAsset=0;	
	public int remoteControl=1;		
	public int directorySize=1;	
	public int attachmentSize=15728640;					

	/**
	 * All fields in this group start at 0.
	 */
	public int dateLastEnterpriseReset=0;		
	public int isModelSystem=0;			
	public int isMemorySdCard=0;		
	public int isMemorySystem=0;		
	public int isMemoryStorage=0;			

	/**
	 * Enablement values here are ints, not booleans, and all start at 0.
	 */
	public int enableEncryption=0;					
	public int hwEncryptionCaps=0;						
	public int isEnterpriseReset=0;						
	public int isRemoteManagement=0;				
	public int enableEntBrowsing=0;					
	public int enableHttps=0;						
	public int lastEnrolledDate=0;

	/**
	 * Every state flag in this group starts false.
	 */
	public boolean isWipeProtected=false;
	public boolean isModelSimulator=false;		
	public boolean isEfsEnabled=false;				
	public boolean isSwipeUnlockEnabled=false;			
	public boolean isPasscodeOnStartEnabled=false;		
	public boolean isLocked=false;	

	/**
	 * These start as null, unlike the identity strings above, so readers must handle null.
	 */
	public String productList = null;				
	public String localManagedHostName = null;		
	public String localManagedAddr = null;	
	public byte[] retsArray = null;			
	/**
	 * modelName starts as "", not null like the strings just above it.
	 */
	public String modelName = "";                  

	/**
	 * preLoadReceipt and enableAlarmWakeLockManager start true; the other three start false.
	 */
	public boolean preLoadReceipt=true;			
	public boolean enableAlarmWakeLockManager=true;
	public boolean preLoadSVM=false;				
	public boolean blockCarrierHub=false;		  	
	public boolean defaultContainerCreationStatus=false;

	/**
	 * These strings and retaArray start as null, while regId starts as "".
	 */
	public String inspectorKey = null;			
	public String hideAppsConfigInfo = null;
	public String currentAppInfo = null;
	public byte[] retaArray = null;		
	public String regId="";								

	/**
	 * The three container statuses start at -2, not the 0 most int fields take.
	 */
	public int androidContainerCreateStatus=-2;	
	public int androidContainerConfigStatus=-2;	
	public int androidContainerAppAdminStatus=-2;	

	/**
	 * adminRoles starts at 1; the three cim values start at 0.
	 */
	public int adminRoles=1;						
	public int cimRoles=0;							
	public int cimEnable=0;						
	public int cimDisable=0;						

	public boolean gcmTokenEnabled=false;

	/**
	 * Payload strings start as "", so their length can be read without a null check.
	 */
	public String settingPayload = "";				
	public String appsPayload = "";    			

	/**
	 * unmanageDeviceFlag starts true, and the three disconnect flags start false.
	 */
	public boolean unmanageDeviceFlag=true;		
	public boolean disconnectBeaconFlag=false;
	public boolean disconnectSecureChannel=false;
	public boolean disconnectSdk=false;

	/**
	 * amp starts as ""; the three ints after it start at 0, 9 and 4.
	 */
	public String amp = "";  						
	public int complianceFlag=0;				
	public int secureFunction=9;					
	public int trustPlatform=4;								

	/**
	 * All booleans in this group start true; carrierSetupStatus and streamingUrlCount start at 1.
	 */
	public boolean isScheduleUpdate = true;
	public int carrierSetupStatus=1;				
	public int streamingUrlCount = 1;
	public boolean isProductionGroup = true;
	public boolean isDeviceInControlledGroup = true;
	public boolean isRemoteInstallEnabled = true;
	public boolean isAutoHide = true;

	/**
	 * encryptionKey and controlledGroupId start as "", and removeAnchorsFlag starts false.
	 */
	public int emailSetupStatus=0;					
	public String encryptionKey = "";				
	public int isPlatformChecked=0;						
	public int streamingUrlSetId = 1;
	public int streamingUrlId = 0;
	public int msgSdkId = 0;
	public boolean removeAnchorsFlag=false;	
	public String controlledGroupId="";

	/**
	 * wifiOffloadingStatus, telecomStatus, serviceProvider and roamingStatus start at 1.
	 * isAutoShow starts true.
	 */
	public int wifiOffloadingStatus=1;					
	public int lastComplianceUpdateTime=0;
	public int telecomStatus=1;				
	public int serviceProvider=1;					
	public int roamingStatus=1;				
	public boolean isAutoShow = true;
	public boolean isLiteUpdated = false;

	/**
	 * lastModelMapId and currentAppState start at -1; currentAppName starts as null.
	 */
	public int lastModelMapId=-1;						
	public int emDeviceOsFeature = 1;
	public int currentAppState = -1;
	public String currentAppName = null;
	public String appTunnelConfigId = "";
	public String heartbeatTime="";						
	/**
	 * heartbeatData starts as an empty array, not null, so its length can be read at once.
	 */
	public byte[] heartbeatData = new byte[0];		

	/**
	 * Every received-event and status flag here starts false.
	 */
	public boolean receiveSdkFailure = false;
	public boolean receiveSdkSuccess = false;
	public boolean receiveFactoryReset = false;
	public boolean receiveUnManage = false;
	public boolean receiveAppEvent = false;
	public boolean appCatalogSynced = false;
	public boolean ikev2Status=false;						
	public boolean disableCipherStatus=false;				
	public boolean remoteUnlockSignatureStatus=false;				

	/**
	 * keepAliveEnabled and autoSyncEnabled start true; removeDeviceFlag starts false.
	 */
	public boolean keepAliveEnabled = true;
	public boolean autoSyncEnabled = true;
	public boolean removeDeviceFlag = false;

	/**
	 * collectorId and currentAppVersion start as null, and the failed-login count starts at 0.
	 */
	public String collectorId = null;		
	public String currentAppVersion = null;
	public int consecutiveFailedLogin=0;

	/**
	 * Email account settings, filled from an Exchange email profile group and read by
	 * EmailContainerConfiguration. Unset strings stay null and unset numbers 0.
	 */
	public String emailAddress;
	public String domain;
	public String user;
	public String host;
	public String userName;
	public String password;
	/**
	 * Booleans in this email block have no initialiser, so they start false; certificateData
	 * starts null.
	 */
	public boolean signingEnabled;
	public String emailSignature;
	public boolean signatureEnabled;
	public String serverAddress;
	public String serverPath;
	public String certificatePassword;
	public String certificateName;
	public byte[] certificateData;
	public int syncIntervalMode;
	public int syncWindowDays;
	public boolean useSsl;
	public int portNumber;
	public int peakStartHour;
	public int peakEndHour;
	public int offPeakInterval;
	public int roamingSyncMode;
	public String mailboxFolder;
	public int maxAttachmentSize;
	public int maxEmailSize;
	public int truncationSize;
	public int allowHtml;
	public int allowAttachments;
	public boolean allowCopyPaste;
	public int calendarSyncDays;
	public boolean allowContactSync;
	public String domainSuffix;
	public boolean allowForwarding;
	public boolean allowDrafts;
	public boolean allowNotes;
	public int retentionDays;
	public int allowSmime;
	public int allowBrowser;
	public int allowCamera;
	public int allowExport;
	public int allowSharing;
	public int maxRecipients;
	public int contactSyncDays;
	public boolean syncMail;
	public int passwordRequired;
	public int syncHistoryLimit;
	public int mailboxLimit;
	public boolean encryptionRequired;
	public String serverCertificateHash;
	public boolean allowAutoDiscovery;
	public boolean allowDeviceWipe;
	public boolean allowAccountRemoval;
	public boolean allowPushNotifications;
	public boolean allowSyncOverRoaming;
	public boolean allowRemoteWipe;
	public boolean requireSignedMessages;
	public boolean requireEncryptedMessages;
	public boolean allowUnsignedMessages;
	public boolean enabled;
	public boolean autoConfigEnabled;
	public boolean isDefault;
	public boolean allowAnyServerCert;
	public int maxEmailAgeFilter;
	public int maxCalendarAgeFilter;
	public boolean enableHtmlEmail;
	public String payloadDisplayName;
	public String payloadCertificateUuid;
	public int requirePasscode;
	public int syncCalendar;
	public int syncContacts;
	public int syncIntervalMinutes;
	public boolean requireManualSyncRoaming;
	public int disableCopyPaste;
	public boolean useTls;
	public boolean enableAttachmentEncryption;
	public boolean restrictAttachmentInApps;
	public String attachmentRestrictedAppList;
	public int authenticationType;
	public int passcodeComplexity;
	public boolean autoLockDeviceLock;
	public int maximumFailedAttempts;
	public int autoLockMinutes;
	public int minimumPasscodeLength;
	public int passcodeHistory;
	public int minimumComplexCharacters;
	public int restrictDomains;
	public int restrictionType;
	public String whiteListBlackListDomainName;
	public boolean contactsAppType;
	public boolean contactsCombinedView;
	public boolean allowImportExport;
	public boolean calendarAppType;
	public boolean calendarCombinedView;
	public boolean showContactsInCalls;
	public boolean allowSingleExport;
	public boolean allowMultipleExport;
	public boolean allowScreenCapture;
	public boolean singleSignOn;
	public boolean restrictLinksInApps;
	public boolean smimeEnabled;
	public String smimeEncryptionCertificateUuid;
	public String smimeSigningCertificateUuid;
	public String profileUuid;
}
