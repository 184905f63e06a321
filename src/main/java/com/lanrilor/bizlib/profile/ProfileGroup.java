package com.lanrilor.bizlib.profile;

import android.content.ContentValues;

import com.lanrilor.bizlib.AWApp;
import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.bizlib.model.profiletarget.ProfileTarget;
import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.bizlib.settings.DeviceStatusProvider;
import com.lanrilor.util.Logger;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for a typed group of settings in a profile; subclasses supply installation, matching and
 * display text.
 */
public abstract class ProfileGroup implements DbRecord
{
	public static boolean debugEnabled = false;
    public static final String columnNames[] = {"_id", "name", "type", "groupUUID", "sttsId", "target", "profileId"};

    @Expose
    @SerializedName("id")
    private int id;

    protected final List<ProfileSetting> additionalSettings = new ArrayList<ProfileSetting>();

    @Expose
    @SerializedName("name")
    private final String name;

    @Expose
    @SerializedName("profile_settings")
    protected final Vector<ProfileSetting> profileSettings = new Vector<ProfileSetting>();

    @Expose
    @SerializedName("type")
    private final String type;

    @Expose
    @SerializedName("uuid")
    private final String uuid;

    @Expose
    @SerializedName("status")
    private int status;

    @Expose
    @SerializedName("profile_uuid")
    private final String profileUuid;

    @Expose
    @SerializedName("payload_target")
    protected ProfileTarget profileTarget = ProfileTarget.NONE;

    public ProfileGroup(String name, String type)
    {
        // Defaults to an empty uuid, status -1 and an empty profile UUID.
        this(name, type, "", -1, "");
    }

    public ProfileGroup(String name, String type, String uuid, int status, String profileUUID)
    {
        this.name = name;
        this.type = type;
        // A null uuid becomes "", so getKey() never returns null; profileUUID is stored exactly as
        // given.
        this.uuid = (uuid == null) ? "" : uuid;
        this.status = status;
        this.profileUuid = profileUUID;
    }

    /**
     * Returns the live Vector, not a copy, so changes made through it change this group.
     */
    public final synchronized Vector<ProfileSetting> getSettings()
    {
        return this.profileSettings;
    }

    public final String getUuid()
    {
        return this.uuid;
    }

    public final String getName()
    {
        return this.name;
    }

    public final String getType()
    {
        return this.type;
    }

    public final int getStatus()
    {
        return this.status;
    }

    public final String getProfileUuid()
    {
        return this.profileUuid;
    }
    
    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Groups start active until setActive(false) is called.
     */
    private boolean active = true;



    /**
     * Is this group hidden from the user?
     *
     * @return true if not intended to be viewed by the user; otherwise false.
     */
    public boolean isHidden()
    {
        return false;
    }

    public boolean isLocked()
    {
        return false;
    }

    public boolean isActive()
    {
        return this.active;
    }

    public ProfileTarget getTarget()
    {
        return profileTarget;
    }

    public void setTarget(ProfileTarget target)
    {
        this.profileTarget = target;
    }

    /**
     * Add the profile setting specified.
     * 
     * @param setting the profile setting to add.
     */
    public synchronized void addSetting(final ProfileSetting setting) 
    {
        if (null != setting) 
        {
            profileSettings.add(setting);
        }
    }

    /**
     * Looks up the value of a setting of this group by name, ignoring case.
     *
     * @param settingName The setting name
     * @return The value or null
     */
    public String getSettingValue(String settingName)
    {
        if (null == settingName || null == profileSettings)
        {
            return  null;
        }

        //Iterate through all settings
        for (ProfileSetting setting : getSettings()) {
            // The first match wins, and case is ignored, so "Foo" finds a setting named "foo".
            if (setting.getName().equalsIgnoreCase(settingName)) {
                return setting.getValue();
            }
        }
        return  null;
    }
    /**
     * Installs the group and broadcasts the update when installation succeeds.
     *
     * @return True on success, false on failure.
     */
    public boolean install()
    {
        // Only a successful install broadcasts, using status 1, which receivers see as
        // profileGroupStatus true.
        boolean installed = isInstallable();
        if (installed)
        {
            ProfileBroadcaster.getInstance(AWApp.getContext2()).broadcastProfileUpdate(this, 1);
        }
        return installed;
    }

    /**
     * Override in subclasses to implement installation for the group.
     *
     * @return True on success, false on failure.
     */
    protected abstract boolean isInstallable();

    /**
     * Does this "instance" replace the passed in instance?
     *
     * @param group Another instance to check.
     */
    public boolean shouldReplace(ProfileGroup group)
    {
        return matches(group);
    }

    /**
     * Broadcasts the removal of the group and then calls onRemoved.
     *
     * @param updatedGroup Updated version of this group.
     */
    public void remove(ProfileGroup updatedGroup)
    {
        // The updated group's type picks the recipients. Status 3 reaches them as
        // profileGroupStatus false, and the broadcast goes out before onRemoved runs.
        ProfileBroadcaster.getInstance(AWApp.getContext2()).broadcastProfileUpdate(updatedGroup, 3);
        onRemoved(updatedGroup);
    }

    /**
     * Called with a stored group before its rows are deleted; does nothing by default.
     */
    public void saveGroup(ProfileGroup group)
    {
    }

    /**
     * Called after the group's profile row is gone: broadcasts its removal.
     */
    public void removeGroup(ProfileGroup group)
    {
        remove(group);
    }

    /**
     * Called when the group's profile is disabled: broadcasts its removal.
     */
    public void disableGroup(ProfileGroup group)
    {
        remove(group);
    }

    /**
     * Called after the group has been removed; does nothing by default.
     */
    public void onRemoved(ProfileGroup updatedGroup)
    {
    }

    /**
     * Can we update from the current profile/group instance? Can be overridden to handle versioning in groups.
     * @param updated Profile group that may be an upgrade.
     * @return True if the "updated" profile group is an upgrade.
     */
    public boolean canUpgradeTo(ProfileGroup updated)
    {
        // By default any group that matches counts as an upgrade.
        return shouldReplace(updated);
    }

    /**
     * Collects the settings whose names are returned by getRequiredSettingKeys().
     *
     * @return list of the dependent settings
     */
    public Object getMatchingSettings() {
        // Returns an empty immutable list when no keys are required. Otherwise it builds a new
        // list of matching settings in stored order, comparing names case-sensitively, unlike
        // getSettingValue.
        final List<String> keys = getRequiredSettingKeys();
        Object thingToCompareAgainst;
        // No settings? No worries.
        if (keys.isEmpty()) {
            thingToCompareAgainst = Collections.emptyList();
        } else {
            // Toss the settings into a list that can be compared by contents.
            ArrayList<ProfileSetting> settingsList = new ArrayList<ProfileSetting>(keys.size());
            // Store current settings
            for (ProfileSetting setting : getSettings()) {
                // Verify we're interested in this particular setting.
                if (keys.contains(setting.getName())) {
                    settingsList.add(setting);
                }
            }
            thingToCompareAgainst = settingsList;
        }
        return thingToCompareAgainst;
    }

    /**
     * @return Names of the settings collected by getMatchingSettings(); empty by default.
     */
    public List<String> getRequiredSettingKeys() {
        return Collections.emptyList();
    }

    public void wipeInsecure()
    {
        Logger.debug("ProfileGroupData", "onInsecure wipe -- " + this.type);
        matches(this);
    }

    /**
     * Indicate whether a group is allowed by the passed
     * profile config.
     *
     * @param config  The profile config that holds sttsId status tracking
     * @return True if group is allowed else false
     */
    public boolean isAllowed(final ProfileConfig config)
    {
        return isNoConfigAvailable(config);
    }

    /**
     * Called by {@link #isAllowed(ProfileConfig)} for groups that handle a config which may no
     * longer carry them; true by default.
     */
    public boolean isNoConfigAvailable(ProfileConfig config)
    {
        return true;
    }

    public boolean matchesGroup(ProfileConfig config, ProfileGroup pg2) {
        return isAlreadyAssigned(config, pg2);
    }

    /**
     * Called by {@link #matchesGroup}; by default the result of {@link #matches} for the group.
     */
    public boolean isAlreadyAssigned(ProfileConfig config, ProfileGroup group) {
        return matches(group);
    }
    protected abstract boolean matches(ProfileGroup object2);

    public abstract String getDisplayName();

    public abstract CharSequence getSummary();

    /**
     * @return True if this group is exclusive; by default whether it is hidden.
     */
    public boolean isExclusive() {
        // A hidden group is exclusive unless a subclass overrides this.
        return isHidden();
    }

    // Check if the profile group is applicable
    public boolean isApplicable() {
        return true;
    }

    public int computeStatus(final DeviceStatusProvider device, final ProfileConfig profileConfig)
    {
        // A null device, a rooted device or an exclusive group gives 6 with geofences, else 4 for
        // a container group with debug off, else -1; any other case gives 3. E.g. an unrooted
        // device with a non-exclusive group gives 3.
        return device == null || device.isRooted() || isExclusive() ?
                (profileConfig.hasGeoFences() ? 6 : ((isContainerGroup() && !device.isDebugEnabled()) ?
                        4 : -1)) : 3;
    }

    public int computeStatusRemote(final DeviceStatusProvider device, final ProfileConfig profileConfig, final DeviceConfig config, final ProfileRepository repository)
    {
        int status = -1;
        // && binds tighter than ||, so enrolled users always take this branch, but logged-in users
        // take it only for hidden groups.
        if (config.isEnrolledUser() || config.isLoggedIn() && isHidden()) {
            // The repository's stored group of this type is installed, not this instance.
            ProfileGroup group = repository.findGroup(getType());
            if (isApplicable()) {
                // A successful install gives 1 and a failed one 7; a group that is not applicable
                // keeps -1.
                if (group.install()) {
                    status = 1;
                } else {
                    status = 7;
                }
            }
        } else {
            status = computeStatus(device, profileConfig);
        }
        return status;
    }

    /**
     * Does this profile group support removal?
     * @return True, if profile group supports removal.
     */
    public boolean supportsRemoval() {
        return true;
    }

    /**
     * A callback for the group to do work when its state changes; does nothing by default.
     *
     * @param isUnlocked  The new state.
     */
    public void onStateChanged(final boolean isUnlocked) {
    }

    public boolean isContainerGroup() {
        // This is a substring test, so any type containing the container prefix counts as a
        // container group.
        return getType().contains("com.lanrilor.android.container");
    }

    /**
     * A public method to convert ProfileGroup to JSON representation.
     * @return An object of type JSONObject
     */
    public JSONObject toJson()
    {
        // Only uuid, type and settings are written. On a JSONException the partly filled object is
        // returned and nothing is thrown.
        JSONObject json = new JSONObject();
        try
        {
            JSONArray settingsArray = new JSONArray();
            for(ProfileSetting setting : profileSettings)
            {
                settingsArray.put(setting.toJson());
            }
            json.put("uuid", this.getUuid());
            json.put("type", this.getType());
            json.put("settings", settingsArray);

        }
        catch(JSONException e)
        {
            Logger.error("JSONException while processing JSON Profile Group");
        }
        return json;
    }

    /**
     * A public method to convert ProfileGroup to JSON string representation.
     * @return The JSON string
     */
    public String toJsonString()
    {
        return toJson().toString();
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("name", getName());
        values.put("type", getType());
        // Set to the current time on every conversion, so re-saving updates it even though it is
        // absent from columnNames.
        values.put("lastInstallDate", Calendar.getInstance().getTimeInMillis());
        values.put("profileId", profileUuid);
        values.put("groupUUID", getUuid());
        values.put("sttsId", getStatus());
        // The target is stored through its getValue() form, not as the enum itself.
        values.put("target", getTarget().getValue());
        return values;
    }

    @Override
    public String getKey()
    {
        return this.uuid;
    }

    @Override
    public String toString() {
        return "ProfileGroup{" +
                "mId=" + id +
                ", mName='" + name + '\'' +
                ", mType='" + type + '\'' +
                ", mUUID='" + uuid + '\'' +
                ", mSttsId=" + status +
                '}';
    }
}
