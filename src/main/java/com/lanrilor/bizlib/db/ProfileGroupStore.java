/*
 * Stores profile groups in the group table and hands each group's settings to a
 * ProfileGroupItemStore built in the constructor. Reads load group rows and then attach settings,
 * querying the settings table once per group by group UUID. On delete, settings go before their
 * groups. Several write paths also forward the change to the adapter returned by
 * InsecureDbAdapterFactory.create(0, ...), cast to InsecureProfileGroupDbAdapter. The
 * ProfileRepository passed in builds groups during reads and acts as the check in updateGroupsFor.
 */
package com.lanrilor.bizlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.bizlib.insecuredb.InsecureDbAdapterFactory;
import com.lanrilor.bizlib.insecuredb.InsecureProfileGroupDbAdapter;
import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.bizlib.model.profiletarget.ProfileTarget;
import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileRepository;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.data.content.ProfileGroupSettingsTable;
import com.lanrilor.data.content.ProfileGroupTable;
import com.lanrilor.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProfileGroupStore extends AbstractDbAdapter
{
  /**
   * Uses this store's context. Its settings rows are keyed by the same value that the group table
   * holds in groupUUID.
   */
  private ProfileGroupItemStore itemStore;
  private ProfileRepository changeNotifier;

  public ProfileGroupStore(Context paramContext, ProfileRepository paramProfileRepository)
  {
    super(paramContext);
    this.itemStore = new ProfileGroupItemStore(paramContext);
    this.changeNotifier = paramProfileRepository;
  }

  public void saveProfileGroup(ProfileGroup paramProfileGroup)
  {
    // The group row is written and forwarded through notifyAddOrUpdate before the settings rows
    // are saved.
    super.addObject(paramProfileGroup, ProfileGroupTable.CONTENT_URI);
    notifyAddOrUpdate(paramProfileGroup);
    this.itemStore.saveItems(paramProfileGroup.getSettings());
  }

  public void notifyAddOrUpdate(ProfileGroup paramProfileGroup) {
    // Forwarding is skipped when either the context or the ProfileRepository is null, and also
    // when the factory returns null.
    if ((this.context == null) || (this.changeNotifier == null))
      return;
    Logger.debug("-- onAddOrUpdate profile group -- " + paramProfileGroup.getType());
    InsecureProfileGroupDbAdapter localInsecureProfileGroupDbAdapter = (InsecureProfileGroupDbAdapter)InsecureDbAdapterFactory.create(0, this.context, this.changeNotifier);
    if (localInsecureProfileGroupDbAdapter != null)
      localInsecureProfileGroupDbAdapter.addProfileGroup(paramProfileGroup);
  }

  public ProfileGroup getProfileGroup(String paramString)
  {
    // Builds a fresh group through ProfileRepository.createGroup from the stored type, UUID,
    // status and profile UUID, then adds every setting whose profileGroupId equals the given UUID.
    // Returns null when no group row matches, and then no settings query runs.
    ProfileGroup localProfileGroup1 = (ProfileGroup)super.getObject(ProfileGroupTable.CONTENT_URI, ProfileGroup.columnNames, uuidSelection(paramString));
    ProfileGroup localProfileGroup2 = null;
    if (localProfileGroup1 != null)
    {
      localProfileGroup2 = this.changeNotifier.createGroup(localProfileGroup1.getType(), localProfileGroup1.getUuid(), localProfileGroup1.getStatus(), localProfileGroup1.getProfileUuid());
      List localList = this.itemStore.getItemsByGroup(paramString);
      Iterator localIterator = localList.iterator();
      while (localIterator.hasNext())
      {
        ProfileSetting localProfileSetting = (ProfileSetting)localIterator.next();
        localProfileGroup2.addSetting(localProfileSetting);
      }
    }
    return localProfileGroup2;
  }

  public List<ProfileGroup> getAllProfileGroups()
  {
    // This method and the three query methods below all fill settings through attachItems, which
    // runs one settings query per group.
    List localList = (List)getObjects(ProfileGroupTable.CONTENT_URI, ProfileGroup.columnNames);
    attachItems(localList);
    return (List<ProfileGroup>)localList;
  }

  public List<ProfileGroup> getProfileGroupsByProfileId(String paramString)
  {
    SqlWhereClause localSqlWhereClause = buildWhere("profileId", paramString);
    List localList = (List)queryObjects(ProfileGroupTable.CONTENT_URI, ProfileGroup.columnNames, localSqlWhereClause);
    attachItems(localList);
    return (List<ProfileGroup>)localList;
  }

  public List<ProfileGroup> getProfileGroupsByStatus(int paramInt)
  {
    // Filters on the integer sttsId column, the same column that updateStatus writes.
    SqlWhereClause localSqlWhereClause = buildWhereInt("sttsId", paramInt);
    List localList = (List)queryObjects(ProfileGroupTable.CONTENT_URI, ProfileGroup.columnNames, localSqlWhereClause);
    attachItems(localList);
    return (List<ProfileGroup>)localList;
  }

  public List<ProfileGroup> getProfileGroupsByType(String paramString)
  {
    SqlWhereClause localSqlWhereClause = buildWhere("type", paramString);
    List localList = (List)queryObjects(ProfileGroupTable.CONTENT_URI, ProfileGroup.columnNames, localSqlWhereClause);
    attachItems(localList);
    return (List<ProfileGroup>)localList;
  }

  /**
   * Sets only sttsId on rows whose groupUUID matches and returns updateValues' result. Settings
   * and the adapter are not touched.
   */
  public boolean updateStatus(String paramString, int paramInt)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("sttsId", Integer.valueOf(paramInt));
    SqlWhereClause localSqlWhereClause = buildWhere("groupUUID", paramString);
    return super.updateValues(localContentValues, ProfileGroupTable.CONTENT_URI, localSqlWhereClause);
  }

  /**
   * Returns one column, named by the second argument, from the group row with the given UUID.
   */
  public String getGroupColumn(String paramString1, String paramString2)
  {
    SqlWhereClause localSqlWhereClause = buildWhere("groupUUID", paramString1);
    return super.getString(ProfileGroupTable.CONTENT_URI, paramString2, localSqlWhereClause);
  }

  @Override
  public void deleteAll()
  {
    // Calls the item store's deleteAll before deleting every group row.
    this.itemStore.deleteAll();
    super.deleteAllFrom(ProfileGroupTable.CONTENT_URI);
  }

  @Override
  public void deleteWhere(SqlWhereClause paramSqlWhereClause)
  {
    // The matching groups must be read before the delete, because their keys are needed to remove
    // their settings. After the group rows are gone, the same clause is forwarded to the adapter.
    List localList = super.queryObjects(ProfileGroupTable.CONTENT_URI, ProfileGroup.columnNames, paramSqlWhereClause);
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      DbRecord localDbRecord = (DbRecord)localIterator.next();
      this.itemStore.deleteByGroup(localDbRecord.getKey());
    }
    super.deleteObjects(ProfileGroupTable.CONTENT_URI, paramSqlWhereClause);
    notifyChanged(paramSqlWhereClause);
  }

  public void notifyChanged(SqlWhereClause paramSqlWhereClause) {
    InsecureProfileGroupDbAdapter localInsecureProfileGroupDbAdapter = (InsecureProfileGroupDbAdapter)InsecureDbAdapterFactory.create(0, this.context, this.changeNotifier);
    if (localInsecureProfileGroupDbAdapter != null)
      localInsecureProfileGroupDbAdapter.deleteWhere(paramSqlWhereClause);
  }

  @Override
  protected void deleteObject(DbRecord paramDbRecord)
  {
    // Removes settings and the group row for the record's key. Unlike deleteWhere, it does not
    // forward anything to the adapter.
    deleteByGroupUuid(paramDbRecord.getKey());
  }

  public void deleteByGroupUuid(String paramString) {
    // A group whose row id stands in for its UUID is matched here only if its groupUUID column
    // actually holds that id, which is what fixMissingGroupIds writes.
    this.itemStore.deleteByGroup(paramString);
    SqlWhereClause localSqlWhereClause = buildWhere("groupUUID", paramString);
    super.deleteObjects(ProfileGroupTable.CONTENT_URI, localSqlWhereClause);
  }

  public void deleteByProfileId(String paramString) {
    // Loads the profile's groups, including their settings, only to get each UUID, then deletes
    // the groups one by one.
    List localList = getProfileGroupsByProfileId(paramString);
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      ProfileGroup localProfileGroup = (ProfileGroup)localIterator.next();
      deleteByGroupUuid(localProfileGroup.getUuid());
    }
  }

  public void updateGroupsFor(DbRecord paramDbRecord) {
    // The record must be a ProfileConfig, since both branches cast it; its key selects groups by
    // profileId. Each group goes to saveGroup, then to isAllowed when that returns true or to
    // matchesGroup otherwise. In every case its UUID is then passed to the adapter's removeGroup.
    List localList = getProfileGroupsByProfileId(paramDbRecord.getKey());
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      ProfileGroup localProfileGroup = (ProfileGroup)localIterator.next();
      if (this.changeNotifier.saveGroup(localProfileGroup))
        localProfileGroup.isAllowed((ProfileConfig)paramDbRecord);
      else {
        localProfileGroup.matchesGroup((ProfileConfig)paramDbRecord, localProfileGroup);
      }
      notifyGroupChanged(localProfileGroup);
    }
  }

  public void notifyGroupChanged(ProfileGroup paramProfileGroup)
  {
    InsecureProfileGroupDbAdapter localInsecureProfileGroupDbAdapter = (InsecureProfileGroupDbAdapter)InsecureDbAdapterFactory.create(0, this.context, this.changeNotifier);
    // Does nothing when the factory returns null or the group is null.
    if ((localInsecureProfileGroupDbAdapter != null) && (paramProfileGroup != null))
      localInsecureProfileGroupDbAdapter.removeGroup(paramProfileGroup.getUuid());
  }

  public ProfileGroupItemStore getItemStore()
  {
    return this.itemStore;
  }

  // Settings still keyed by a group's row id are moved to its UUID; groups without a UUID take their row id as UUID.
  public synchronized void fixMissingGroupIds()
  {
    HashMap localHashMap = queryGroupIdMap();
    // One clause object is reused, and set replaces its selection and argument for each entry.
    // Example: a row with _id 7 and groupUUID abc moves settings whose profileGroupId is 7 over to
    // abc. A row with _id 8 and a blank groupUUID gets groupUUID 8.
    SqlWhereClause localSqlWhereClause = new SqlWhereClause();
    Iterator localIterator = localHashMap.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      String str = (String)localEntry.getValue();
      ContentValues localContentValues;
      // A UUID made only of whitespace counts as missing, the same test parseObject uses.
      if ((str != null) && (str.trim().length() != 0))
      {
        localContentValues = new ContentValues();
        localContentValues.put("profileGroupId", str);
        localSqlWhereClause.set(SqlWhereClause.equalsPlaceholder("profileGroupId"), new String[] { (String)localEntry.getKey() });
        this.itemStore.updateValues(localContentValues, ProfileGroupSettingsTable.CONTENT_URI, localSqlWhereClause);
      }
      else {
        localContentValues = new ContentValues();
        localContentValues.put("groupUUID", (String)localEntry.getKey());
        localSqlWhereClause.set(SqlWhereClause.equalsPlaceholder("_id"), new String[] { (String)localEntry.getKey() });
        updateValues(localContentValues, ProfileGroupTable.CONTENT_URI, localSqlWhereClause);
      }
    }
  }

  private HashMap<String, String> queryGroupIdMap()
  {
    // Maps each group row's _id to its groupUUID, both read as strings; a null groupUUID is kept
    // as a null value.
    HashMap localHashMap = new HashMap();
    try
    {
      String[] arrayOfString = { "_id", "groupUUID" };
      Uri localUri = ProfileGroupTable.CONTENT_URI;
      Cursor localCursor = this.context.getContentResolver().query(localUri, arrayOfString, null, null, null);
      if (localCursor != null)
      {
        while (localCursor.moveToNext())
        {
          int i = localCursor.getColumnIndex(arrayOfString[0]);
          int j = localCursor.getColumnIndex(arrayOfString[1]);
          // A row is skipped when either column is absent from the cursor.
          if ((i == -1) || (j == -1))
            continue;
          localHashMap.put(localCursor.getString(i), localCursor.getString(j));
        }
        localCursor.close();
      }
    }
    catch (Exception localException)
    {
      // Any failure is logged, and the map holds whatever rows were read before it.
      Logger.error("DB Error while querying parent ", localException);
    }
    return localHashMap;
  }

  public void notifyListener(FlaggedBase paramFlaggedBase) {
    // Hands the given database and this store to the adapter's copyDataOnUpgrade. Nothing happens
    // when the factory returns null.
    InsecureProfileGroupDbAdapter localInsecureProfileGroupDbAdapter = (InsecureProfileGroupDbAdapter)InsecureDbAdapterFactory.create(0, this.context, this.changeNotifier);
    if (localInsecureProfileGroupDbAdapter != null)
      localInsecureProfileGroupDbAdapter.copyDataOnUpgrade(paramFlaggedBase, this);
  }

  @Override
  protected DbRecord parseObject(Uri paramUri, Cursor paramCursor)
  {
    ProfileGroup localProfileGroup = null;
    if (paramCursor != null)
    {
      // Column indexes are looked up by name for each row, so the cursor must include all six
      // columns named here.
      int i = paramCursor.getColumnIndex("_id");
      int j = paramCursor.getColumnIndex("groupUUID");
      int k = paramCursor.getColumnIndex("type");
      int m = paramCursor.getColumnIndex("profileId");
      int n = paramCursor.getColumnIndex("sttsId");
      int i1 = paramCursor.getColumnIndex("target");
      String str1 = paramCursor.getString(j);
      // A blank groupUUID falls back to the row's _id, so groups without a UUID still get a key.
      // Example: _id 12 with an empty groupUUID yields UUID "12".
      if ((str1 == null) || (str1.trim().length() == 0))
        str1 = String.valueOf(paramCursor.getInt(i));
      String str2 = paramCursor.getString(k);
      String str3 = paramCursor.getString(m);
      int i2 = paramCursor.getInt(n);
      int i3 = paramCursor.getInt(i1);
      localProfileGroup = this.changeNotifier.createGroup(str2, str1, i2, str3);
      localProfileGroup.setTarget(ProfileTarget.fromValue(i3));
    }
    return (DbRecord)localProfileGroup;
  }

  @Override
  protected SqlWhereClause buildWhereFor(DbRecord paramDbRecord)
  {
    // Used by exists, and matches on groupUUID alone.
    return buildWhere("groupUUID", paramDbRecord.getKey());
  }

  private SqlWhereClause uuidSelection(String paramString) {
    return buildWhere("groupUUID", paramString);
  }

  @Override
  protected boolean exists(DbRecord paramDbRecord)
  {
    Object localObject = super.getObject(ProfileGroupTable.CONTENT_URI, ProfileGroup.columnNames, buildWhereFor(paramDbRecord));
    return localObject != null;
  }

  private void attachItems(List<ProfileGroup> paramList)
  {
    // Adds settings to the groups of the given list in place; a group with no matching settings is
    // left unchanged.
    Iterator localIterator1 = paramList.iterator();
    while (localIterator1.hasNext())
    {
      ProfileGroup localProfileGroup = (ProfileGroup)localIterator1.next();
      List localList = this.itemStore.getItemsByGroup(localProfileGroup.getUuid());
      Iterator localIterator2 = localList.iterator();
      while (localIterator2.hasNext())
      {
        ProfileSetting localProfileSetting = (ProfileSetting)localIterator2.next();
        localProfileGroup.addSetting(localProfileSetting);
      }
    }
  }
}
