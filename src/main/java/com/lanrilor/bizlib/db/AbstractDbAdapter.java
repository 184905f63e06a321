/*
 * Gives record-backed tables shared insert, update, delete and query code that runs through the
 * context's ContentResolver, while each subclass supplies the existence check, the update filter
 * and the cursor parsing. addObject and addObjects call exists to decide between insert and
 * update, and updates are filtered with buildWhereFor. Write methods synchronize on the adapter
 * instance, while the query methods do not. Filters are passed through SqlWhereClause.orEmpty
 * before use, so callers may pass null.
 */
package com.lanrilor.bizlib.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractDbAdapter {
    protected Context context;
    /**
     * Filled only by getColumnIndexes and keyed by content URI; a concurrent map is used because
     * that lookup can run outside the adapter's lock.
     */
    private ConcurrentHashMap<Uri, int[]> columnIndexCache = new ConcurrentHashMap<Uri, int[]>();

    public AbstractDbAdapter(Context context) {
        this.context = context;
    }

    /**
     * An existing record is updated with the filter that buildWhereFor builds, and an absent one
     * is inserted.
     */
    protected synchronized void addObject(DbRecord record, Uri table) {
        Logger.enter("AbstractDbAdapter.addObject");
        
        if (exists(record)) {
            Logger.debug(String.format(" The Object %s already exists, updating.", record.getKey()));
            updateObject(record, table, buildWhereFor(record));
        } else {
            insertObject(record, table);
        }
        
        Logger.exit("AbstractDbAdapter.addObject");
    }

    protected synchronized void addObjects(List<? extends DbRecord> records, Uri table) {
        Logger.enter("AbstractDbAdapter.addObject");

        // Split the records into updates of existing ones and new inserts
        List<DbRecord> updates = new ArrayList<DbRecord>();
        List<DbRecord> inserts = new ArrayList<DbRecord>();
        // Every existence check runs before any write. Two records with the same key that are both
        // absent at the start are therefore both inserted.
        for(DbRecord record : records){
            if (exists(record)) {
                updates.add(record);
                Logger.debug(String.format("The Object %s already exists, updating.", record.getKey()));
            } else {
                inserts.add(record);
            }
        }
        // Inserts run first, then each update separately; an empty inserts list makes
        // insertObjects return at once.
        this.insertObjects(inserts, table);
        for (DbRecord record : updates) {
            this.updateObject(record, table, buildWhereFor(record));
        }
        
        Logger.exit("AbstractDbAdapter.addObject");
    }

    protected abstract void deleteAll();

    protected abstract void deleteWhere(SqlWhereClause whereClause);

    protected abstract void deleteObject(DbRecord object);

    protected abstract SqlWhereClause buildWhereFor(DbRecord object);

    protected abstract boolean exists(DbRecord object);

    protected synchronized void insertObject(DbRecord record, Uri table) {
        ArrayList<DbRecord> records = new ArrayList<DbRecord>();
        records.add(record);
        insertObjects(records, table);
    }

    /**
     * Each record gets its own resolver insert, so a failure partway leaves the earlier rows
     * inserted. Null or empty input does nothing, and the exit log runs in finally even when an
     * insert throws.
     */
    protected synchronized void insertObjects(List<DbRecord> records, Uri table) {
        if (records == null || records.isEmpty()) {
            return;
        }
        try {
            for (DbRecord dbRecord : records) {
                ContentValues values = dbRecord.toContentValues();
                context.getContentResolver().insert(table, values);
            }
        } finally {
            Logger.exit("AbstractDbAdapter.insertObject into " + table);
        }
    }

    protected synchronized boolean updateObject(DbRecord record, Uri table, SqlWhereClause queryFilter) {
        ContentValues values = record.toContentValues();
        return updateValues(values, table, queryFilter);
    }

    public synchronized boolean updateValues(ContentValues values, Uri table, SqlWhereClause queryFilter) {
        boolean didUpdate = true;
        try {
            ContentResolver cr = context.getContentResolver();
            SqlWhereClause q = SqlWhereClause.orEmpty(queryFilter);
            long retcode = cr.update(table, values, q.getWhereClause(), q.getSelectArgs());

            // Only -1 counts as failure. update returns a row count, so an update that matches
            // zero rows still returns true.
            if (retcode != -1) {
                Logger.verbose("Updated the object in db");
            } else {
                didUpdate = false;
                Logger.error(String.format("Could not update the object, Retcode: %d", retcode));
            }
        } finally {
            Logger.exit("AbstractDbAdapter.update");
        }
        return didUpdate;
    }

    protected synchronized void deleteObjects(Uri table, SqlWhereClause queryFilter) {
        Logger.enter("AbstractDbAdapter.deleteObjFromdb");
        
        try {
            SqlWhereClause q = SqlWhereClause.orEmpty(queryFilter);
            context.getContentResolver().delete(table, q.getWhereClause(), q.getSelectArgs());
        } finally {
            Logger.exit("ApplicationDbAdapter.deleteAppFromdb");
        }
    }

    protected DbRecord getObject(Uri table, String[] columns, SqlWhereClause queryFilter) {
        Logger.enter("AbstractDbAdapter.getObjectFromdb");

        List<DbRecord> records = queryObjects(table, columns, SqlWhereClause.orEmpty(queryFilter));
        // Returns the first parsed record, or null when nothing matches; every matching row is
        // still read and parsed first.
        return records == null || records.isEmpty() ? null : records.get(0);
    }

    protected String getString(Uri table, String stringColumn, SqlWhereClause queryFilter) {
        String rString = null;
        Cursor cursor = null;
        try {
            String[] columns = new String[] { stringColumn };
            
            ContentResolver cr = context.getContentResolver();
            SqlWhereClause q = SqlWhereClause.orEmpty(queryFilter);
            cursor = cr.query(table, columns, q.getWhereClause(), q.getSelectArgs(), null);
            
            if (cursor == null) {
                return null;
            }

            // Every matching row is read and the last value is kept: with rows "a" then "b" the
            // result is "b". On an error the value found so far, or null, is returned.
            while (cursor.moveToNext()) {
                int canIndex = cursor.getColumnIndex(stringColumn); 
                if (canIndex != -1) {
                    rString = cursor.getString(canIndex);
                }
            }
            cursor.close();
        } catch (Exception e) {
            Logger.error("DB Error while querying parent ", e);
        }
        
        return rString;
    }
    
    protected List<? extends DbRecord> getObjects(Uri table, String[] columns) {
        return queryObjects(table, columns, null);
    }

    protected List<DbRecord> queryObjects(Uri table, String[] columns, SqlWhereClause queryFilter) {
        Cursor cursor = null;
        // A null cursor yields this empty list rather than null; an exception returns the rows
        // parsed before it.
        List<DbRecord> list = Collections.<DbRecord> emptyList();
        try {
            ContentResolver cr = context.getContentResolver();
            SqlWhereClause q = SqlWhereClause.orEmpty(queryFilter);
            cursor = cr.query(table, columns, q.getWhereClause(), q.getSelectArgs(), null);
            if (cursor == null) {
                return list;
            }
            list = new ArrayList<DbRecord>(cursor.getCount());
            while (cursor.moveToNext()) {
                DbRecord object = parseObject(table, cursor);
                if (object != null) {
                    list.add(object);
                }
            }
            cursor.close();
        } catch (Exception e) {
            Logger.error("There was an error parsing the Object from the DB.", e);
        }

        return list;
    }

    protected abstract DbRecord parseObject(Uri table, Cursor cursor);

    protected SqlWhereClause buildWhere(String column, String value) {
        // A null or empty column or value gives a null filter, which the methods here turn into an
        // empty clause.
        if (column == null || column.length() <= 0 || value == null || value.length() <= 0) {
            return null;
        }

        return new SqlWhereClause(SqlWhereClause.equalsPlaceholder(column), value);
    }

    protected SqlWhereClause buildWhereInt(String column, int value) {
        if (column == null || column.length() <= 0) {
            return null;
        }

        // The int is sent as a string argument, so 5 becomes "5".
        return new SqlWhereClause(SqlWhereClause.equalsPlaceholder(column), String.valueOf(value));
    }

    protected void deleteAllFrom(Uri table) {
        deleteObjects(table, null);
    }

    // Column indexes are looked up once per content URI and cached
    protected int[] getColumnIndexes(Uri contentUri, Cursor cursor, String... columnNames) {
        // The first call for a URI fixes the indexes from that cursor and those names. Later calls
        // for the same URI return the cached array without reading their cursor or names, so
        // callers must pass the same columns in the same order. A name the cursor lacks is stored
        // as -1.
        int[] columnIndexes = columnIndexCache.get(contentUri);
        if (columnIndexes == null) {
            columnIndexes = new int[columnNames.length];
            for (int i = 0, size = columnNames.length; i < size; i++) {
                columnIndexes[i] = cursor.getColumnIndex(columnNames[i]);
            }
            columnIndexCache.put(contentUri, columnIndexes);
        }
        return columnIndexes;
    }
}
