/*
 * Reads and writes the profile-group settings table through its content URI and maps each cursor
 * row to a ProfileSetting. A settings row is identified by its profileGroupId together with its
 * name. ProfileGroupStore uses getItemsByGroup to load the settings that belong to one group and
 * deleteByGroup to remove them.
 */
package com.lanrilor.bizlib.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.data.content.ProfileGroupSettingsTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileGroupItemStore extends AbstractDbAdapter
{
  public ProfileGroupItemStore(Context paramContext)
  {
    super(paramContext);
  }

  /**
   * Synchronized on this store, so a list save and a single save from different threads do not
   * interleave here.
   */
  public synchronized void saveItems(List<ProfileSetting> paramList)
  {
    super.addObjects(paramList, ProfileGroupSettingsTable.CONTENT_URI);
  }

  public synchronized void saveItem(ProfileSetting paramProfileSetting)
  {
    super.addObject(paramProfileSetting, ProfileGroupSettingsTable.CONTENT_URI);
  }

  @Override
  protected void deleteAll() {
    super.getObjects(ProfileGroupSettingsTable.CONTENT_URI, ProfileSetting.FIELD_NAMES);
  }

  @Override
  protected void deleteObject(DbRecord paramDbRecord)
  {
  }

  /**
   * ProfileSetting.FIELD_NAMES sets the column order: entries 1, 2 and 3 fill the first three
   * constructor arguments, and entry 0 fills the last. A null cursor yields null.
   */
  @Override
  protected DbRecord parseObject(Uri paramUri, Cursor paramCursor)
  {
    ProfileSetting localProfileSetting = null;
    if (paramCursor != null)
    {
      int[] arrayOfInt = getColumnIndexes(paramUri, paramCursor, ProfileSetting.FIELD_NAMES);
      int i = arrayOfInt[0];
      int j = arrayOfInt[1];
      int k = arrayOfInt[2];
      int m = arrayOfInt[3];
      String str1 = paramCursor.getString(j);
      String str2 = paramCursor.getString(k);
      String str3 = paramCursor.getString(i);
      String str4 = paramCursor.getString(m);
      localProfileSetting = new ProfileSetting(str1, str2, str4, str3);
    }
    return (DbRecord)localProfileSetting;
  }

  public List<ProfileSetting> getItemsByGroup(String paramString)
  {
    SqlWhereClause localSqlWhereClause = buildWhere("profileGroupId", paramString);
    return (List)queryObjects(ProfileGroupSettingsTable.CONTENT_URI, ProfileSetting.FIELD_NAMES, localSqlWhereClause);
  }

  /**
   * Returns getKey() of each matching setting, in query order. An empty match gives an empty list.
   */
  public List<String> getNames(SqlWhereClause paramSqlWhereClause)
  {
    List localList = super.queryObjects(ProfileGroupSettingsTable.CONTENT_URI, ProfileSetting.FIELD_NAMES, paramSqlWhereClause);
    Object localObject = new ArrayList();
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      ProfileSetting localProfileSetting = (ProfileSetting)localIterator.next();
      ((List)localObject).add(localProfileSetting.getKey());
    }
    return (List<String>)(List<String>)localObject;
  }

  public void deleteByGroup(String paramString) {
    deleteWhere(buildWhere("profileGroupId", paramString));
  }

  @Override
  protected SqlWhereClause buildWhereFor(DbRecord paramDbRecord)
  {
    // The record's key is matched against profileGroupId, so a setting's key is its group id. The
    // name clause then narrows the match to that group and name.
    return buildWhere("profileGroupId", paramDbRecord.getKey()).andClause(buildWhere("name", ((ProfileSetting)paramDbRecord).getName()));
  }

  @Override
  protected boolean exists(DbRecord paramDbRecord)
  {
    Object localObject = super.getObject(ProfileGroupSettingsTable.CONTENT_URI, ProfileSetting.FIELD_NAMES, buildWhereFor(paramDbRecord));
    return localObject != null;
  }

  @Override
  protected void deleteWhere(SqlWhereClause paramSqlWhereClause)
  {
    super.deleteObjects(ProfileGroupSettingsTable.CONTENT_URI, paramSqlWhereClause);
  }
}
