/*
 * Holds one profile as Gson maps it from the exposed fields: its payload groups, removal rules,
 * persistence flag, status id and geofence links. The identifier serves as the database key, and
 * toContentValues maps the scalar fields onto the columns listed in columnNames. Removal checks
 * combine allowRemoval with the removal password, and a non-empty password means removal is never
 * treated as blocked.
 */
package com.lanrilor.bizlib.profile;

import android.content.ContentValues;

import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.bizlib.model.ProfileGeoPostLink;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Vector;

public class ProfileConfig implements DbRecord, Cloneable
{
    /**
     * Column order for the profile table; toContentValues fills every column except _id.
     */
    public static final String columnNames[] = {
	    "_id", "name", "uniqueId", "allowRemoval", "allowPersist", "removalPassword", "sttsId"
    };

    /**
     * A Vector, so single adds are synchronized. getPayloads returns this same object, not a copy.
     */
    @Expose
    @SerializedName("profile_payloads")
    protected Vector<ProfileGroup> payloads = new Vector<ProfileGroup>();

    @Expose
    @SerializedName("profile_allow_removal")
    private String allowRemoval = "";

    @Expose
    @SerializedName("profile_geo_persist")
    private boolean geoPersist = false;

    @Expose
    @SerializedName("profile_geo_password")
    private String removalPassword;

    @Expose
    @SerializedName("profile_package_name")
    private String packageName = "";

    /**
     * Final, and assigned only in the constructor.
     */
    @Expose
    @SerializedName("profile_geo_status")
    private final int sttsId;

    @Expose
    @SerializedName("profile_name")
    private String name;

    @Expose
    @SerializedName("profile_geo_fences")
    private ArrayList<ProfileGeoPostLink> geoFences;

    @Expose
    @SerializedName("profile_identifier")
    private String identifier;
    
    public final String getPackageName()
	{
		return this.packageName;
	}

	public final void setPackageName(final String packageName)
	{
		this.packageName = packageName;
	}

	/**
	 * Leaves packageName empty, payloads empty and geoFences null until addGeoFence is called.
	 */
	public ProfileConfig(final String name, final String identifier, final String allow, final String removalCode, final int statusId, final boolean allowPersist) 
    {
        this.name = name;
        this.identifier = identifier;
        this.allowRemoval = allow;
        this.removalPassword = removalCode;
        this.sttsId = statusId;
        this.geoPersist = allowPersist;
    }

    public String getName()
    {
        return name;
    }
    
    public Vector<ProfileGroup> getPayloads()
    {
        return payloads;
    }

    public final int getSttsId()
    {
    	return this.sttsId;
    }

    /**
     * Does this profile have a removal password?
     * 
     * @return true if this profile has a non-null, non-empty removal password
     */
    public boolean hasRemovalPassword()
    {
        if (this.removalPassword != null)
        {
            // An empty password counts as no password, the same as null.
            return !"".equals(this.removalPassword);
        }
        return false;
    }

    /**
     * Determines if the removal of the profile is blocked.
     * 
     * Note: If a profile has a removal password, it may be removed regardless
     * of the value of 'allowRemoval'.
     * 
     * @return true if removing the profile is blocked; false, otherwise.
     */
    public boolean isRemovalBlocked()
    {
        // Checked in order. A null allowRemoval never blocks, then any non-empty password
        // unblocks, and otherwise only the text false, in any case, blocks. For example, "FALSE"
        // with a null password gives true, "FALSE" with password "x" gives false, and "no" gives
        // false.
        if (this.allowRemoval == null)
        {
            // Not specified, so removal is not blocked
            return false;
        }
        else if (hasRemovalPassword())
        {
            // Profile cannot be removed without a password
            return false;
        }
        else
        {
            return this.allowRemoval.equalsIgnoreCase("false");
        }
    }

    /**
     * @return the allowRemoval
     */
    public String getAllowRemoval()
    {
        return allowRemoval;
    }

    /**
     * @return the removalPassword
     */
    public String getRemovalPassword()
    {
        return removalPassword;
    }

    /**
     * Add profile payload.
     * 
     * @param data profile payload
     * 
     */
    public synchronized void addPayload(final ProfileGroup data)
    {
        if (null != data)
        {
            payloads.add(data);
        }
    }

    /**
     * @return the geoPersist
     */
    public boolean isGeoPersist()
    {
        return geoPersist;
    }

    @Deprecated
    public final String getIdentifier()
    {
        return identifier;
    }

    public ArrayList<ProfileGeoPostLink> getGeoFences()
    {
        // When no fence has been added, returns a new empty list that is not stored, so adding to
        // it does not change this profile.
        return geoFences == null ? new ArrayList<ProfileGeoPostLink>() : geoFences;
    }

    public void addGeoFence(String uid)
    {
        // Null or empty uids are ignored.
        if (uid == null || uid.length() == 0)
        {
            return;
        }
        if (geoFences == null)
        {
            geoFences = new ArrayList<ProfileGeoPostLink>();
        }
        // Each link pairs this profile's identifier with the fence uid, and a uid that is already
        // present is added again.
        geoFences.add(new ProfileGeoPostLink(identifier, uid));
    }

    public boolean hasGeoFences()
    {
        boolean hasGeoFences = false;
        if (geoFences != null && geoFences.size() > 0)
        {
            hasGeoFences = true;
        }
        return hasGeoFences;
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("name", getName());
        values.put("uniqueId", getKey());
        values.put("allowRemoval", getAllowRemoval());

        // Persistence is stored as text: the marker allowPersist when true, and an empty string
        // otherwise.
        String allowPersist = "";
        if (isGeoPersist())
        {
            allowPersist = "allowPersist";
        }
        values.put("allowPersist", allowPersist);
        values.put("removalPassword", getRemovalPassword());
        values.put("sttsId", getSttsId());
        return values;
    }

    @Override
    public String getKey()
    {
        return this.identifier;
    }

    @Override
    public String toString() 
    {
        return "Profile{" +
                "mGroups=" + payloads +
                ", mName='" + name + '\'' +
                ", mIdentifier='" + identifier + '\'' +
                ", mGeoFences=" + geoFences +
                ", mAllowRemoval='" + allowRemoval + '\'' +
                ", mProfileRemovalPassword='" + removalPassword + '\'' +
                ", mPersist='" + geoPersist + '\'' +
                ", mSttsId=" + sttsId +
                '}';
    }

    @Override
    public Object clone() throws CloneNotSupportedException 
    {
        // Object.clone makes a shallow copy, so the clone shares the payloads Vector and the
        // geoFences list with this profile.
        return super.clone();
    }
}
