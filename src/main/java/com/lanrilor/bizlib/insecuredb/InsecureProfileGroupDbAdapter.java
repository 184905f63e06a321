/*
 * Mirrors profile groups into the insecure profile group table, while each group's settings are
 * kept through an InsecureProfileGroupItemDbAdapter that this adapter creates and owns. Generic
 * insert, query and delete come from AbstractDbAdapter, and this class overrides the hooks
 * parseObject, buildWhereFor, exists and deleteObject, matching groups on their groupUUID column.
 * Writes store the group row and then its settings, reads rebuild groups through the
 * ProfileRepository and attach their settings, and deletes clear settings before the group rows
 * they belong to.
 */
package com.lanrilor.bizlib.insecuredb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lanrilor.bizlib.db.AbstractDbAdapter;
import com.lanrilor.bizlib.db.FlaggedBase;
import com.lanrilor.bizlib.db.ProfileGroupStore;
import com.lanrilor.bizlib.db.SqlWhereClause;
import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileRepository;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.data.content.insecure.table.ProfileGroupTable;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;

import java.util.List;

public class InsecureProfileGroupDbAdapter extends AbstractDbAdapter implements InsecureDbAdapter
{
	private InsecureProfileGroupItemDbAdapter profileGroupItemAdapter;
	private ProfileRepository store;

	InsecureProfileGroupDbAdapter(Context context, ProfileRepository store)
	{
		super(context);
		profileGroupItemAdapter = new InsecureProfileGroupItemDbAdapter(context);
		this.store = store;
	}

	/**
	 * Queues the copy on the upgrade task queue and returns at once, so the insecure table fills
	 * in later; a null or empty group list ends the task with only a debug log.
	 */
	public void copyDataOnUpgrade(FlaggedBase dbOpenHelper, final ProfileGroupStore profileStore)
	{
		TaskQueueManager.getInstance().submit("InsecureAdapter_Upgrade_Q", new Runnable() {
			@Override
			public void run()
			{
				List<ProfileGroup> profileList = profileStore.getAllProfileGroups();
				if (profileList == null || profileList.isEmpty())
				{
					Logger.debug("InsecureProfileGroupAdapter", "copyDataOnUpgrade -- PG list is null");
					return;
				}
				for (ProfileGroup pg : profileList) {
					addProfileGroup(pg);
				}
			}
		});
	}

	private DbRecord toModel(ProfileGroup group)
	{
		return new ProfileGroupValues(group);
	}

	/**
	 * The group row is written first, then its matching settings go to the settings table through
	 * the item adapter.
	 */
	public void addProfileGroup(ProfileGroup group)
	{
		addObject(toModel(group), ProfileGroupTable.CONTENT_URI);
		profileGroupItemAdapter.replaceItems((List) group.getMatchingSettings());
	}

	public List<ProfileGroup> getProfileGroups()
	{
		// After parsing, each group gets its settings with one query per group, looked up by its
		// UUID.
		List all = getObjects(ProfileGroupTable.CONTENT_URI, ProfileGroupTable.PROJECTION);
		attachItems(all);
		return all;
	}

	@Override
	public void deleteAll()
	{
		// Settings are cleared before the group rows.
		profileGroupItemAdapter.deleteAll();
		deleteAllFrom(ProfileGroupTable.CONTENT_URI);
	}
	
	@Override
	public void deleteWhere(SqlWhereClause whereClause) {
		for (DbRecord group : queryObjects(ProfileGroupTable.CONTENT_URI, ProfileGroupTable.PROJECTION, whereClause)) {
			profileGroupItemAdapter.removeGroupItems(group.getKey());
		}
		deleteObjects(ProfileGroupTable.CONTENT_URI, whereClause);
	}

	@Override
	protected void deleteObject(DbRecord profileGroupItem)
	{
		removeGroup(profileGroupItem.getKey());
	}

	public void removeGroup(String key)
	{
		profileGroupItemAdapter.removeGroupItems(key);
		deleteObjects(ProfileGroupTable.CONTENT_URI, buildWhere("groupUUID", key));
	}

	@Override
	protected DbRecord parseObject(Uri uri,Cursor cur)
	{
		ProfileGroup group = null;
		if (cur != null) {
			int index = cur.getColumnIndex(BaseColumns._ID);
			int groupUUIDIndex = cur.getColumnIndex("groupUUID");
			int typeIndex = cur.getColumnIndex("type");
			String groupUUID = cur.getString(groupUUIDIndex);
			// Fall back to the row id when no group UUID is stored
			if(groupUUID == null || groupUUID.trim().length() == 0) {
				// For example, a row with an empty groupUUID and _id 7 yields a group keyed "7".
				groupUUID = String.valueOf(cur.getInt(index));
			}
			String type = cur.getString(typeIndex);
					
			// Groups are rebuilt from type and UUID only; their settings are added afterwards by
			// attachItems.
			group = store.createGroup(type, groupUUID, 1, "");
		}
	
		return group;
	}

	@Override
	protected SqlWhereClause buildWhereFor(DbRecord profileGroup)
	{
		return buildWhere("groupUUID", profileGroup.getKey());
	}
	
	@Override
	protected boolean exists(DbRecord object) {
		// A group counts as present when any row has a groupUUID equal to the record's key.
		DbRecord group = getObject(ProfileGroupTable.CONTENT_URI, ProfileGroupTable.PROJECTION, buildWhereFor(object));
		return group != null;
	}
	
	private void attachItems(List<ProfileGroup> all)
	{
		for (ProfileGroup group : all)
		{
			for (ProfileSetting setting : profileGroupItemAdapter.getItems(group.getUuid())) {
				group.addSetting(setting);
			}
		}
	}	

	/**
	 * Wraps a ProfileGroup as a DbRecord so the base adapter can write its type and UUID columns
	 * and match the row by UUID.
	 */
	private static class ProfileGroupValues implements DbRecord
	{
		final ProfileGroup profileGroup;

		ProfileGroupValues(ProfileGroup profileGroup)
		{
			this.profileGroup = profileGroup;
		}

		@Override
		public ContentValues toContentValues()
		{
			ContentValues values = new ContentValues();
			values.put("type", profileGroup.getType());
			values.put("groupUUID", profileGroup.getUuid());
			return values;
		}
		
		@Override
		public String getKey()
		{
			return profileGroup.getUuid();
		}
	}
}
