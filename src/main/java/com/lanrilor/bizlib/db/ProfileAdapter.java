/*
 * Stores profile configurations and ties them to their child data: payload groups and their
 * settings through a group store, and geo-post links through a link adapter. Writing a profile
 * saves the row, then its groups, then a fresh set of links. Reading a profile rebuilds those
 * children onto the object. Group lookups can be narrowed to profiles whose linked geo posts are
 * occupied. A per-thread flag lets nested runInTransaction calls share one owner, and update and
 * relink work run under it. Separate routines rewrite profile ids held in group rows and write
 * back removal passwords and sensitive setting values.
 */
package com.lanrilor.bizlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.lanrilor.bizlib.AWApp;
import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.bizlib.model.GeoPost;
import com.lanrilor.bizlib.model.ProfileGeoPostLink;
import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileRepository;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.data.content.ProfileGroupSettingsTable;
import com.lanrilor.data.content.ProfileGroupTable;
import com.lanrilor.data.content.ProfileTable;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import android.database.SQLException;

public abstract class ProfileAdapter extends AbstractDbAdapter {

	/**
	 * Owns the group rows and, through getItemStore, the per-group setting rows.
	 */
	private ProfileGroupStore groupAdapter;
	/**
	 * Link store for profile and geo-post pairs. It receives this adapter as a back reference.
	 */
	private ProfileGeoPostAdapter geoPostLinkAdapter;

	public ProfileAdapter(Context context, ProfileRepository store) {
		super(context);
		this.geoPostLinkAdapter = new ProfileGeoPostAdapter(context, this);
		groupAdapter = new ProfileGroupStore(context, store);
	}

	/**
	 * Order matters for the links: existing links for this key are deleted before each link from
	 * getGeoFences is added, so the stored set matches the profile's current list. addLink skips a
	 * pair that is already stored, so a pair repeated in the list ends up as a single row.
	 */
	public synchronized void addProfile(ProfileConfig p) {
		addObject(p, ProfileTable.CONTENT_URI);
		for (ProfileGroup profileGroup : p.getPayloads()) {
			groupAdapter.saveProfileGroup(profileGroup);
		}
		geoPostLinkAdapter.deleteLinksForProfile(p.getKey());
		for (ProfileGeoPostLink link : p.getGeoFences()) {
			geoPostLinkAdapter.addLink(link);
		}
	}
	
	public List<ProfileGroup> getGroupsByType(int groupType) {
		return groupAdapter.getProfileGroupsByStatus(groupType);
	}
	
	/**
	 * Returns null when no row has this uniqueId, and children are loaded only for a found
	 * profile.
	 */
	public ProfileConfig getProfileByUniqueId(String uniqueId) {
		ProfileConfig p = (ProfileConfig) getObject(ProfileTable.CONTENT_URI,
				ProfileConfig.columnNames,
				buildWhere("uniqueId", uniqueId));
		if (p != null) {
			loadChildren(p);
		}
		return p;
	}

	/**
	 * Reads every profile row, then runs two child queries per profile to fill its groups and geo
	 * fences.
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<ProfileConfig> getAllProfiles() {
		List list = getObjects(ProfileTable.CONTENT_URI,
				ProfileConfig.columnNames);
		for (ProfileConfig p : (List<ProfileConfig>) list) {
			loadChildren(p);
		}
		return list;
	}

	/**
	 * Appends to whatever the profile already holds, adding geo-post ids first and then payload
	 * groups. Nothing is cleared beforehand.
	 */
	private void loadChildren(ProfileConfig p) {
		List<ProfileGroup> tmpGroups = groupAdapter.getProfileGroupsByProfileId(p.getKey());
		List<ProfileGeoPostLink> geofences = geoPostLinkAdapter.getLinksForProfile(p.getKey());
		for (ProfileGeoPostLink id : geofences) {
			p.addGeoFence(id.geoPostId);
		}
		for (ProfileGroup profileGroup : tmpGroups) {
			p.addPayload(profileGroup);
		}
	}

	public String getGroupValue(String uuid, String column) {
		return groupAdapter.getGroupColumn(uuid, column);
	}

	public String getProfileValue(String uniqueId, String column) {
		return getString(ProfileTable.CONTENT_URI, column, buildWhere("uniqueId", uniqueId));
	}

	/**
	 * Always returns true, whatever saveItem did with the setting.
	 */
	public boolean addGroupProperty(String uuid, String propertyName,
			String propertyValue) {
		ProfileSetting setting = new ProfileSetting(propertyValue, propertyName, uuid);
		groupAdapter.getItemStore().saveItem(setting);
		return true;
	}

	public Vector<ProfileGroup> getGroupsByProfile(String uuid) {
		return getGroupsFiltered(uuid, false);
	}

	/**
	 * The result is a fresh Vector. When applyGeoFence is set, the groups first pass through
	 * filterByGeofence.
	 */
	public Vector<ProfileGroup> getGroupsFiltered(String uuid, boolean applyGeoFence) {
		List<ProfileGroup> profileGroupsByType = groupAdapter.getProfileGroupsByType(uuid);
		if (applyGeoFence) {
			profileGroupsByType = filterByGeofence(profileGroupsByType);
		}
		Vector<ProfileGroup> v = new Vector<ProfileGroup>(profileGroupsByType);
		return v;
	}
	
	/**
	 * A group is kept when its profile has no geo-post links, or when at least one linked post is
	 * occupied. Example: group A has no links, B links to two unoccupied posts and C links to one
	 * occupied post, so the result is [A, C]. Any exception stops the scan, is logged, and the
	 * groups kept so far are returned.
	 */
	public List<ProfileGroup> filterByGeofence(List<ProfileGroup> profileGroupsByType) {
		List<ProfileGroup> filteredItems = new ArrayList<ProfileGroup>();
		
		// For null or empty input the result is Collections.emptyList(), which cannot be added to,
		// rather than the new ArrayList.
		if ((profileGroupsByType == null) || profileGroupsByType.isEmpty()) return Collections.emptyList();
		
		ProfileGeoPostAdapter geoPostAdapter = new ProfileGeoPostAdapter(AWApp.getContext2(), this);
		try {
			for (ProfileGroup profileGroup : profileGroupsByType) {
				// Each group is resolved to its profile by its profile uuid, which also loads that
				// profile's children. If no profile is found, getKey throws and the catch below
				// ends the scan.
				ProfileConfig profile = getProfileByUniqueId(profileGroup.getProfileUuid());
				List<ProfileGeoPostLink> links = geoPostAdapter.getLinksForProfile(profile.getKey());
				boolean isOccupied = false;
				if (links == null || links.isEmpty()) {
					// if no geopost is there, just add it.
					filteredItems.add(profileGroup);
					continue;
				}
				List<GeoPost> geoPosts = geoPostAdapter.getGeoPostsForProfile(profile.getKey());
				for (GeoPost geoPost : geoPosts) {
					// Stops at the first occupied post, so later posts are not read.
					isOccupied |= geoPost.isOccupied();
					if (isOccupied) {
						break;
					}
				}
				if (isOccupied) {
					filteredItems.add(profileGroup);
				}
			}
		} catch (Exception e) {
			Logger.error("Exception while filtering in aria geo fence groups", e);
		}
		return filteredItems;
	}

	/**
	 * Removes the group rows whose groupUUID equals uuid through the group store's selection
	 * delete.
	 */
	public void deleteGroupsByUuid(String uuid) {
		groupAdapter.deleteWhere(buildWhere("groupUUID", uuid));
	}

	/**
	 * An unknown uniqueId is logged and nothing changes. Otherwise each payload group is deleted
	 * before the profile row, and the geo-post links are left in place.
	 */
	public void deleteProfile(String uniqueId) {
		ProfileConfig p = getProfileByUniqueId(uniqueId);
		if (p == null) {
			Logger.debug("ProfileDbAdapter.deleteProfile(String): p is null, so returning");
			return;
		}
		for (ProfileGroup profileGroup : p.getPayloads()) {
			groupAdapter.deleteObject(profileGroup);
		}
		deleteObject(p);
	}

	public boolean updateStatus(String uniqueId, int status) {
		ContentValues values = new ContentValues();
		values.put("sttsId", Integer.valueOf(status));
		SqlWhereClause where = buildWhere("uniqueId", uniqueId);
		return updateValues(values, ProfileTable.CONTENT_URI, where);
	}

	/**
	 * Reads sttsId through getGroupValue. A null or whitespace-only value yields -1, and text that
	 * is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	public int getStatus(String profileUuid) {
		String gStatus = getGroupValue(profileUuid, "sttsId");
		if (gStatus != null && gStatus.trim().length() > 0)
			return Integer.parseInt(gStatus);
		return -1;
	}

	public boolean updateGroupStatus(String uuid, int status) {
		return groupAdapter.updateStatus(uuid, status);
	}

	public abstract void linkGroupToProfile(ProfileConfig profile, ProfileGroup group);

	/**
	 * Finds setting rows whose value equals value and whose name is one of groupTypes, then loads
	 * each returned name as a group uuid. A null value returns null rather than an empty list.
	 */
	public List<ProfileGroup> findGroupsByValue(String value, String[] groupTypes) {
		List<ProfileGroup> result = null;
		if (value == null) {
			result = null;
		} else {
			SqlWhereClause where = new SqlWhereClause(SqlWhereClause.equalsPlaceholder("value"), value);
			where.andIn(" AND ", "name", groupTypes);
			List<String> names = groupAdapter.getItemStore().getNames(where);
			result = new ArrayList<ProfileGroup>();
			for (String uuid : names) {
				ProfileGroup group = loadGroup(uuid);
				result.add(group);
			}
		}
		return result;
	}

	public ProfileGroup getGroup(String uuid) {
		return loadGroup(uuid);
	}

	public ProfileGroup loadGroup(String uuid) {
		return groupAdapter.getProfileGroup(uuid);
	}

	/**
	 * Group rows are cleared before profile rows.
	 */
	@Override
	public void deleteAll() {
		groupAdapter.deleteAll();
		deleteAllFrom(ProfileTable.CONTENT_URI);
	}

	/**
	 * Matching profiles are read first so their groups can be deleted by profile key. The profile
	 * rows go last because once they are deleted the query would match nothing.
	 */
	@Override
	protected void deleteWhere(SqlWhereClause where) {
		for (DbRecord profile : queryObjects(ProfileTable.CONTENT_URI, ProfileConfig.columnNames, where)) {
			groupAdapter.deleteByProfileId(profile.getKey());
		}
		deleteObjects(ProfileTable.CONTENT_URI, where);
	}

	@Override
	public void deleteObject(DbRecord item) {
		deleteObjects(ProfileTable.CONTENT_URI, buildWhereFor(item));
	}

	@Override
	protected DbRecord parseObject(Uri uri, Cursor c) {
		ProfileConfig p = null;
		if (c != null) {
			int idIdx = c.getColumnIndex("_id");
			int nameIdx = c.getColumnIndex("name");
			int uniqueIdx = c.getColumnIndex("uniqueId");
			int allowRemIdx = c.getColumnIndex("allowRemoval");
			int allowPersistIndex = c.getColumnIndex("allowPersist");
			int removalPasswordIdx = c.getColumnIndex("removalPassword");
			int statusIdx = c.getColumnIndex("sttsId");

			c.getInt(idIdx);
			int status = c.getInt(statusIdx);
			String name = c.getString(nameIdx);
			String uniqueId = c.getString(uniqueIdx);
			String allowRemoval = c.getString(allowRemIdx);
			String allowPersist = c.getString(allowPersistIndex);
			// True only for the text allowPersist in any letter case. Null, empty or any other
			// text gives false.
			boolean uninstallEnabled = !TextUtils.isEmpty(allowPersist) && "allowPersist".equalsIgnoreCase(allowPersist);
			String removalPassword = c.getString(removalPasswordIdx);

			p = new ProfileConfig(name, uniqueId, allowRemoval, removalPassword, status, uninstallEnabled);
		}
		return p;
	}

	/**
	 * Profiles are keyed by the uniqueId column, so getKey must return the uniqueId. exists reuses
	 * this selection.
	 */
	@Override
	protected SqlWhereClause buildWhereFor(DbRecord object) {
		return buildWhere("uniqueId", object.getKey());
	}

	@Override
	protected boolean exists(DbRecord item) {
		return getObject(ProfileTable.CONTENT_URI, ProfileConfig.columnNames, buildWhereFor(item)) != null;
	}

	/**
	 * Per-thread flag, false on every new thread, recording whether a runInTransaction call is
	 * already active on that thread.
	 */
	static final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>() {

		@Override
		protected Boolean initialValue() {
			return defaultValue();
		}

		protected Boolean defaultValue() {
			return false;
		}

	};

	/**
	 * Returns true only when this call changed the flag from false to true, which makes the caller
	 * its owner. A nested call on the same thread gets false and leaves the flag set.
	 */
	public static boolean beginTransaction() {
		if (inTransaction.get().booleanValue()) {
			return false;
		}
		inTransaction.set(true);
		return true;
	}

	/**
	 * Clears the flag no matter who set it. runInTransaction calls this only when its own
	 * beginTransaction returned true.
	 */
	public static void endTransaction() {
		inTransaction.set(false);
	}

	/**
	 * Only the call that set the flag clears it, so nested calls leave the outer flag in place.
	 * A SQLException passes through unchanged; any other exception is wrapped in a
	 * RuntimeException.
	 */
	public static <T> T runInTransaction(final Callable<T> callable) throws SQLException {
		boolean shouldEnd = beginTransaction();
		try {
			T result = callable.call();
			return result;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("unexpected exception in update", e);
		} finally {
			if (shouldEnd) {
				endTransaction();
			}
		}
	}

	/**
	 * Runs inside runInTransaction in a fixed order: first groupAdapter.updateGroupsFor, then
	 * deleteByProfileId for the record's key, and last the base class update of the profile row. A
	 * failure in the group steps other than SQLException reaches the caller as a RuntimeException,
	 * and the profile row is not updated.
	 */
	@Override
	protected synchronized boolean updateObject(final DbRecord record, final Uri table, final SqlWhereClause where) {
		return runInTransaction(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return updateInTransaction();
			}

			public Boolean updateInTransaction() throws Exception {
				groupAdapter.updateGroupsFor(record);
				groupAdapter.deleteByProfileId(record.getKey());
				return ProfileAdapter.super.updateObject(record, table, where);
			}

		});
	}

	/**
	 * Rewrites the profileId of group rows from a profile's _id to its uniqueId, after
	 * fixMissingGroupIds, all under one flag owner. Example: a profile with _id 7 and uniqueId abc
	 * turns every group row whose profileId is 7 into abc.
	 */
	public synchronized void relinkProfiles() {
		runInTransaction(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				groupAdapter.fixMissingGroupIds();
				
				Map<String, String> mapping = getIdToUniqueIdMap();
				for (Map.Entry<String, String> entry : mapping.entrySet()) {
					ContentValues values = new ContentValues();
					values.put("profileId", entry.getValue());
					SqlWhereClause where = buildWhere("profileId", entry.getKey());
					groupAdapter.updateValues(values, ProfileGroupTable.CONTENT_URI, where);
				}
				return null;
			}
		});
	}

	/**
	 * Maps _id to uniqueId, both as strings, over every profile row. Rows missing either column
	 * are skipped. A null cursor or any exception returns the map as filled so far, possibly
	 * empty, and errors are only logged.
	 */
	private HashMap<String, String> getIdToUniqueIdMap() {
		HashMap<String, String> mapping = new HashMap<String, String>();
		try {
			String[] columns = { "_id", "uniqueId" };
			Uri uri = ProfileTable.CONTENT_URI;
			Cursor c = context.getContentResolver().query(uri, columns,
					null, null, null);
			if (c == null) {
				return mapping;
			}
			while (c.moveToNext()) {
				int idIndex = c.getColumnIndex(columns[0]);
				int uniqueIdIndex = c.getColumnIndex(columns[1]);
				if (idIndex != -1 && uniqueIdIndex != -1) {
					String idvalue = c.getString(idIndex);
					String uniqueIdvalue = c.getString(uniqueIdIndex);
					mapping.put(idvalue, uniqueIdvalue);
				}
			}
			c.close();
		} catch (Exception exception) {
			Logger.error("DB Error while querying parent ", exception);
		}
		return mapping;
	}
	
	/**
	 * Case-insensitive match against five fixed setting names. name must not be null, since
	 * equalsIgnoreCase is called on it.
	 */
	public static boolean isSensitiveSetting(String name) {
		return (name.equalsIgnoreCase("AdminPasscode") ||
				name.equalsIgnoreCase("L2tpSharedSecret") ||
				name.equalsIgnoreCase("Password") ||
				name.equalsIgnoreCase("AuthenticationToken") ||
				name.equalsIgnoreCase("EnterprisePassword"));
	}
	
	/**
	 * Reads the id and removal-password columns of every profile row. For each non-empty password
	 * it issues an update writing that password to removalPassword, with a selection formatted
	 * from the parsed id and the SQL-escaped password. A failure on one row is logged with its id
	 * and the scan continues, while a failure outside the loop is logged once.
	 */
	public void encryptRemovalPasswords() {
		try {
			Cursor cursor = context.getContentResolver().query(ProfileTable.CONTENT_URI,
					new String[] { "_id", "removalPassword" }, null, null, null);
			if (cursor == null) {
				return;
			}
			int idIdx = cursor.getColumnIndex("id");
			int rPswdIdx = cursor.getColumnIndex("removalPassword");
			while (cursor.moveToNext()) {
				String id = cursor.getString(idIdx);
				String rPswd = cursor.getString(rPswdIdx);
				if(rPswd != null && rPswd.length()>0) {
					try {
						ContentValues cv = new ContentValues();
						cv.put("removalPassword", rPswd);
						String where = String.format(Locale.ENGLISH,
								"id = %d AND name = %s", 
								Integer.parseInt(id),
								DatabaseUtils.sqlEscapeString(rPswd));
						context.getContentResolver().update(ProfileTable.CONTENT_URI, cv, where, null);
					} catch (Exception e) {
						Logger.error("Exception in DB Updgrade for Value of profile:  "+id);
					}
				}
				
			}
			cursor.close();
		} catch (Exception e) {
			Logger.error("Exception in onUpgrade for Profile Removal Password Value Encryption");
		}
	}
	
	/**
	 * Scans every group-settings row, and for names that isSensitiveSetting accepts, writes the
	 * stored value to the value column with a selection built from the parsed id and the name. A
	 * failure on one row is logged with the setting name and the scan continues, while a failure
	 * outside the loop is logged once.
	 */
	public void encryptSettings() {
		try {
			Cursor cursor = context.getContentResolver().query(ProfileGroupSettingsTable.CONTENT_URI,
					new String[] { "_id", "name", "value" }, null, null, null);
			if (cursor == null) {
				return;
			}
			int idIdx = cursor.getColumnIndex("id");
			int nameIdx = cursor.getColumnIndex("name");
			int valueIdx = cursor.getColumnIndex("value");
			while (cursor.moveToNext()) {
				String id = cursor.getString(idIdx);
				String value = cursor.getString(valueIdx);
				String name = cursor.getString(nameIdx);
				if(isSensitiveSetting(name)) {
					try {
						ContentValues cv = new ContentValues();
						cv.put("value", value);
						String where = String.format(Locale.ENGLISH,
								"id = %d AND name = '%s'", 
								Integer.parseInt(id),
								name);
						context.getContentResolver().update(ProfileGroupSettingsTable.CONTENT_URI, cv, where, null);
					} catch (Exception e) {
						Logger.error("Exception in DB Updgrade for Setting:  "+name);
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			Logger.error("Exception in onUpgrade for Settings Value Encryption");
		}
	}
	
	/**
	 * Reads the group's profileId column through the group store.
	 */
	public String getProfileIdOf(String groupuuid) {
		return getGroupValue(groupuuid, "profileId");
	}

	/**
	 * The group store copies its groups into the open database through the given one.
	 */
	public void addListener(FlaggedBase groupStatusListener) {
		groupAdapter.notifyListener(groupStatusListener);
	}
}
