/*
 * Builds a ProfileConfig from provisioning XML as ProvisioningDocParser callbacks fire. The
 * provisioning-document callback creates the profile, each characteristic creates a group through
 * the repository and attaches it, and each parameter adds a setting to the most recent group. The
 * other callbacks dereference the profile, so the document callback must come first.
 */
package com.lanrilor.bizlib.profile;

import android.text.TextUtils;

import com.lanrilor.bizlib.model.profiletarget.ProfileTarget;
import com.lanrilor.profile.parser.ProvisioningDocParser;
import com.lanrilor.util.Logger;

/**
 * Gets values from the ProvisioningDoc.
 *
 */
public class ProfileParser extends ProvisioningDocParser {


    /**
     * Default resolver used by addProfileXml; it returns names unchanged.
     */
    static class IdentityNameResolver implements StringResolver {
        @Override
        public String resolve(String value) {
            return value;
        }
    }

    private static final String TAG = ProfileParser.class.getSimpleName();
    /**
     * Parameter name whose value becomes the profile's package name.
     */
    private final String packageIdKey = "packageid";
    private ProfileConfig p;
    /**
     * Latest group created; parameters attach to it. When createGroup returns null it becomes
     * null, so the parameters that follow are dropped until the next group.
     */
    private ProfileGroup pGroup;
    private final ProfileRepository profileFactory;
    private final StringResolver nameResolver;


    public ProfileConfig getProfile() {
        return p;
    }

    public ProfileParser(String xmlMessage, ProfileRepository profileFactory, StringResolver resolver) {
        super(xmlMessage);
        this.profileFactory = profileFactory;
        this.nameResolver = resolver;
    }

    @Override
    protected void onAreaId(String value) {
        p.addGeoFence(value);
    }

    @Override
    protected void onProvisioningDoc(String pkg, String uuid, String lv, String levelName, String applyMessage) {
        // True only when applyMessage equals "allowPersist", ignoring case.
        boolean allowPersist = !TextUtils.isEmpty(applyMessage) && "allowPersist".equalsIgnoreCase(applyMessage);

        p = new ProfileConfig(uuid, pkg, lv, levelName, -1, allowPersist);
    }

    @Override
    protected void onCharacteristic(String key, String name, String value, String targetType) {

        String childName = nameResolver.resolve(name);

        // Skipped when the repository is null or the key or resolved name is blank; the name is
        // resolved first, so a resolver returning blank also skips the group.
        if (profileFactory != null && key != null && key.trim().length() != 0 && childName != null && childName.trim().length() != 0) {
            pGroup = profileFactory.createGroup(childName, key, -1, p.getKey());
            if (pGroup != null) {
                applyTarget(targetType);
                p.addPayload(pGroup);
            } else {
                Logger.info(TAG, "onProfileGroup() , profile group not supported for : " + childName);
            }
        }
    }

    private void applyTarget(String targetType) {
        if (TextUtils.isEmpty(targetType)) {
            Logger.debug(TAG,"Profile payload target is null");
        } else {
            try {
                // The target type is parsed as a decimal int; a non-numeric value is logged and
                // the group is kept without a target.
                pGroup.setTarget(ProfileTarget.fromValue(Integer.parseInt(targetType)));
            } catch (NumberFormatException e) {
                Logger.error(TAG, "setTarget: number format exception ", e);
            }
        }
    }

    @Override
    protected void onParm(String nameSpace, String name, String value, String type) {
        if (pGroup != null) {
            applyPackageId(name, value);
            // The name is trimmed but the value is stored as given.
            ProfileSetting setting = new ProfileSetting(name.trim(), value, type, pGroup.getKey());
            pGroup.addSetting(setting);
        }
    }

    private void applyPackageId(String key, String value) {
        // Matches "packageid" exactly and case-sensitively; empty values are ignored, and a later
        // match overwrites an earlier one.
        if (packageIdKey.equals(key) && !TextUtils.isEmpty(value)) {
            p.setPackageName(value);
        }
    }

}
