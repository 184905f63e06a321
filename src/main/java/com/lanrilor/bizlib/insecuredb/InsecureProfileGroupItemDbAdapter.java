/*
 * Stores profile settings in the insecure profile group settings table, with each row identified
 * by its group id and its name together. InsecureProfileGroupDbAdapter owns an instance and calls
 * replaceItems to write a group's settings, getItems to read them back by group id and
 * removeGroupItems to drop them. Generic insert, query and delete come from AbstractDbAdapter.
 */
package com.lanrilor.bizlib.insecuredb;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.bizlib.db.AbstractDbAdapter;
import com.lanrilor.bizlib.db.SqlWhereClause;
import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.data.content.insecure.table.ProfileGroupSettingsTable;

import java.util.List;

class InsecureProfileGroupItemDbAdapter extends AbstractDbAdapter implements InsecureDbAdapter
{
	InsecureProfileGroupItemDbAdapter(Context context)
	{
		super(context);
	}

	public synchronized void replaceItems(List<ProfileSetting> list)
	{
		super.addObjects(list, ProfileGroupSettingsTable.CONTENT_URI);
	}

	@Override
	protected void deleteAll()
	{
		getObjects(ProfileGroupSettingsTable.CONTENT_URI, ProfileSetting.FIELD_NAMES);
	}

	@Override
	protected void deleteObject(DbRecord group)
	{
		// No-op
	}

	@Override
	protected DbRecord parseObject(Uri uri,Cursor cursor)
	{
		ProfileSetting settings = null;
		if (cursor != null) {
			// The four indexes are taken by position, so ProfileSetting.FIELD_NAMES must list
			// group id, name, value and type in that order for each field to be read from the
			// right column.
			final int[] indexes = getColumnIndexes(uri,cursor, ProfileSetting.FIELD_NAMES);
			int groupIdIndex = indexes[0];
			int nameIndex = indexes[1];
			int valueIndex = indexes[2];
			int typeIndex = indexes[3];
			
			String name = cursor.getString(nameIndex);
			String value = cursor.getString(valueIndex);
	
			String groupId = cursor.getString(groupIdIndex);
			String type = cursor.getString(typeIndex);
			settings = new ProfileSetting(name, value, type, groupId);
		}
		
		return settings;
	}

	public List<ProfileSetting> getItems(String profileGroupName)
	{
		return (List) queryObjects(ProfileGroupSettingsTable.CONTENT_URI, ProfileSetting.FIELD_NAMES, buildWhere("profileGroupId", profileGroupName));
	}

	/**
	 * Removes every setting whose profileGroupId equals the key; the group adapter calls this
	 * before deleting the group row.
	 */
	public void removeGroupItems(String key)
	{
		deleteWhere(buildWhere("profileGroupId", key));
	}
	
	@Override
	protected SqlWhereClause buildWhereFor(DbRecord profileSetting)
	{
		// A setting matches on its key as profileGroupId together with its name, so settings that
		// share a name but belong to different groups stay distinct; records passed here must be
		// ProfileSetting, or the cast fails.
		SqlWhereClause firstClause = buildWhere("profileGroupId", profileSetting.getKey());
		return firstClause.andClause(buildWhere("name", ((ProfileSetting) profileSetting).getName()));
	}
	
	@Override
	protected boolean exists(DbRecord object) {
		DbRecord profileSetting = getObject(ProfileGroupSettingsTable.CONTENT_URI, ProfileSetting.FIELD_NAMES, buildWhereFor(object));
		return profileSetting != null;
	}
	
	@Override
	protected void deleteWhere(SqlWhereClause whereClause) {
		deleteObjects(ProfileGroupSettingsTable.CONTENT_URI, whereClause);
	}
}
