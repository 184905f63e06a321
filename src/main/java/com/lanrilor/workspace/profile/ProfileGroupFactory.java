/*
 * Maps a payload type string to the profile group class that handles it, and reports which group
 * types saveGroup accepts. findGroup builds an empty group, while createGroup builds one with its
 * uuid, status and wipe data. Both methods match the same fifteen type names in the same order and
 * ignore case, so a new type must be added to both chains to be found and created alike. An
 * unknown type yields null, whereas a null or empty type throws. getInstance hands out one shared
 * instance.
 */
package com.lanrilor.workspace.profile;

import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileRepository;
import com.lanrilor.workspace.profile.group.AppWrapperAndSDKAppTunnelingPolicyProfileGroup;
import com.lanrilor.workspace.profile.group.AuthenticationPasscodeProfileGroup;
import com.lanrilor.workspace.profile.group.BookmarkProfileGroup;
import com.lanrilor.workspace.profile.group.BrandingProfileGroup;
import com.lanrilor.workspace.profile.group.CertificateProfile;
import com.lanrilor.workspace.profile.group.CertificateProfileGroup;
import com.lanrilor.workspace.profile.group.CompromisedPolicyProfile;
import com.lanrilor.workspace.profile.group.CustomSettingsProfile;
import com.lanrilor.workspace.profile.group.DataLossPreventionProfile;
import com.lanrilor.workspace.profile.group.EmailExchangeProfileGroup;
import com.lanrilor.workspace.profile.group.LotusNotesProfileGroup;
import com.lanrilor.workspace.profile.group.NetworkAccessProfile;
import com.lanrilor.workspace.profile.group.OfflineAccessProfile;
import com.lanrilor.workspace.profile.group.VpnProfileGroup;
import com.lanrilor.workspace.profile.group.WifiProfileGroup;

public class ProfileGroupFactory implements ProfileRepository {

    /**
     * Set by the constructor, so the first object built becomes the shared one.
     */
    private static ProfileGroupFactory instance;

    public static ProfileGroupFactory getInstance() {
        // The first call builds an object whose constructor stores it in instance, and later calls
        // return that object.
        return instance != null ? instance : new ProfileGroupFactory();
    }

    private ProfileGroupFactory() {
        instance = this;
    }

    @Override
    public ProfileGroup findGroup(String payloadType) {
        // An empty string is rejected with the same NullPointerException as null, so a blank type
        // never reaches the matching below.
        if (payloadType == null || payloadType.equalsIgnoreCase(""))
            throw new NullPointerException("The passed argument 'type' should not be null or empty.");

        ProfileGroup profileGroup = null;
        // Reverse-domain ids and V2 policy names are matched alike, ignoring case, so
        // com.lanrilor.android.WIFI also selects WifiProfileGroup.
        if (payloadType.equalsIgnoreCase("com.lanrilor.android.eas.lanrilor")) {
            profileGroup = new EmailExchangeProfileGroup();
        } else if (payloadType.equalsIgnoreCase("com.lanrilor.android.certificate")) {
            profileGroup = new CertificateProfileGroup();
        } else if (payloadType.equalsIgnoreCase("PasscodePoliciesV2")) {
            profileGroup = new AuthenticationPasscodeProfileGroup();
        } else if (payloadType.equalsIgnoreCase("DataLossPreventionV2")) {
            profileGroup = new DataLossPreventionProfile();
        } else if (payloadType.equalsIgnoreCase("AppTunnelingPoliciesV2")) {
            profileGroup = new AppWrapperAndSDKAppTunnelingPolicyProfileGroup();
        } else if (payloadType.equalsIgnoreCase("BrandingSettingsV2")) {
            profileGroup = new BrandingProfileGroup();
        } else if (payloadType.equalsIgnoreCase("CompromisedPoliciesV2")) {
            profileGroup = new CompromisedPolicyProfile();
        } else if (payloadType.equalsIgnoreCase("CustomSettingsV2")) {
            profileGroup = new CustomSettingsProfile();
        } else if (payloadType.equalsIgnoreCase("NetworkAccessV2")) {
            profileGroup = new NetworkAccessProfile();
        } else if (payloadType.equalsIgnoreCase("OfflineAccessPoliciesV2")) {
            profileGroup = new OfflineAccessProfile();
        } else if (payloadType.equalsIgnoreCase("CredentialsSettingsV2")) {
            // CredentialsSettingsV2 builds CertificateProfile, which is a different class from the
            // CertificateProfileGroup chosen for com.lanrilor.android.certificate.
            profileGroup = new CertificateProfile();
        } else if (payloadType.equalsIgnoreCase("com.lanrilor.android.appwrap.vpn")) {
            profileGroup = new VpnProfileGroup();
        } else if (payloadType.equalsIgnoreCase("com.lanrilor.android.bookmarks")) {
            profileGroup = new BookmarkProfileGroup();
        } else if (payloadType.equalsIgnoreCase("com.lanrilor.android.wifi")) {
            profileGroup = new WifiProfileGroup();
        } else if (payloadType.equalsIgnoreCase("com.lanrilor.android.eas.lotusnotes")) {
            profileGroup = new LotusNotesProfileGroup();
        }

        // Null for any type not listed above; for example, com.lanrilor.android.unknown returns
        // null.
        return profileGroup;
    }

    @Override
    public ProfileGroup createGroup(String payloadType, String uuid, int groupStatus, String wipeData) {
        // Same guard as in findGroup: null or empty throws before any matching.
        if (payloadType == null || payloadType.equalsIgnoreCase(""))
            throw new NullPointerException("The passed argument 'type' should not be null or empty.");
        ProfileGroup profileGroup = null;
        if (payloadType.equalsIgnoreCase("com.lanrilor.android.eas.lanrilor")) {
            // Each branch passes uuid, groupStatus and wipeData unchanged to the constructor of
            // the type it picks.
            profileGroup = new EmailExchangeProfileGroup(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("com.lanrilor.android.certificate")) {
            profileGroup = new CertificateProfileGroup(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("PasscodePoliciesV2")) {
            profileGroup = new AuthenticationPasscodeProfileGroup(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("DataLossPreventionV2")) {
            profileGroup = new DataLossPreventionProfile(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("AppTunnelingPoliciesV2")) {
            profileGroup = new AppWrapperAndSDKAppTunnelingPolicyProfileGroup(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("BrandingSettingsV2")) {
            profileGroup = new BrandingProfileGroup(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("CompromisedPoliciesV2")) {
            profileGroup = new CompromisedPolicyProfile(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("CustomSettingsV2")) {
            profileGroup = new CustomSettingsProfile(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("NetworkAccessV2")) {
            profileGroup = new NetworkAccessProfile(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("OfflineAccessPoliciesV2")) {
            profileGroup = new OfflineAccessProfile(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("CredentialsSettingsV2")) {
            profileGroup = new CertificateProfile(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("com.lanrilor.android.appwrap.vpn")) {
            profileGroup = new VpnProfileGroup(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("com.lanrilor.android.bookmarks")) {
            profileGroup = new BookmarkProfileGroup(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("com.lanrilor.android.wifi")) {
            profileGroup = new WifiProfileGroup(uuid, groupStatus, wipeData);
        } else if (payloadType.equalsIgnoreCase("com.lanrilor.android.eas.lotusnotes")) {
            profileGroup = new LotusNotesProfileGroup(uuid, groupStatus, wipeData);
        }

        // As in findGroup, an unlisted type returns null and the other arguments go unused.
        return profileGroup;
    }

    @Override
    public boolean saveGroup(ProfileGroup profileGroup) {
        // Returns true for ten types tested with instanceof, which also matches their subclasses.
        // It returns false for everything else, including null and the email, certificate group,
        // bookmark, Wi-Fi and Lotus Notes groups. Nothing is written here; the type alone decides
        // the result.
        if (profileGroup instanceof VpnProfileGroup)
            return true;
        if (profileGroup instanceof AppWrapperAndSDKAppTunnelingPolicyProfileGroup)
            return true;
        if (profileGroup instanceof CertificateProfile)
            return true;
        if (profileGroup instanceof CompromisedPolicyProfile)
            return true;
        if (profileGroup instanceof DataLossPreventionProfile)
            return true;
        if (profileGroup instanceof NetworkAccessProfile)
            return true;
        if (profileGroup instanceof OfflineAccessProfile)
            return true;
        if (profileGroup instanceof AuthenticationPasscodeProfileGroup)
            return true;
        if (profileGroup instanceof BrandingProfileGroup)
            return true;
        if (profileGroup instanceof CustomSettingsProfile)
            return true;
        return false;
    }
}
