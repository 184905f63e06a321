/*
 * Stores intent records as NamedValue rows in the insecure intent table through the content
 * resolver, writing the label to the action column, the sequence to the time column and the value
 * to the data column. Reads go through queryIntents, which either filters one column by equality
 * or returns every row, and hands back a sorted list that is empty rather than null when the query
 * fails. Lookups, updates and deletes all match on the action column, so the label acts as the
 * row's identifier.
 */
package com.lanrilor.bizlib.insecuredb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.bizlib.db.SqlWhereClause;
import com.lanrilor.bizlib.entry.NamedValue;
import com.lanrilor.data.content.insecure.table.IntentDataTable;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class InsecureIntentDbAdapter implements InsecureDbAdapter 
{
	/**
	 * Inserts a new row without looking for one with the same action, so repeated calls with one
	 * label leave several rows, and getIntent then returns only the first of them after sorting.
	 */
	public synchronized void addIntent(Context context, NamedValue intent)
	{
		Logger.enter("InsecureIntentDbAdapter.addIntentinfo");
		insertIntent(context, intent);
		Logger.exit("InsecureIntentDbAdapter.addIntentinfo");
	}

	/**
	 * Rewrites every row whose action equals the label; when no row matches nothing is inserted,
	 * so the caller must choose between this and addIntent, for instance through doesIntentExist.
	 */
	public synchronized void updateIntentInfo(Context context, NamedValue intent)
	{
		Logger.enter("InsecureIntentDbAdapter.updateIntentinfo");
		updateIntentRow(context, intent);
		Logger.exit("InsecureIntentDbAdapter.updateIntentinfo");
	}

	private void insertIntent(Context context, NamedValue intent)
	{
		Logger.enter("InsecureIntentDbAdapter.insertIntent");
		try {			
			ContentValues cv = new ContentValues();
			cv.put("intent_action", intent.getLabel());
			cv.put("intent_time", intent.getSequence());
			cv.put("intent_data", intent.getValue());
			
			context.getContentResolver().insert(IntentDataTable.CONTENT_URI,cv);
			
		} finally {
			Logger.exit("InsecureIntentDbAdapter.insertIntent");
		}
	}

	private void updateIntentRow(Context context, NamedValue intent)
	{
		Logger.enter("InsecureIntentDbAdapter.updateIntent");	
		try {			
			ContentValues fieldValues = new ContentValues();
			fieldValues.put("intent_action", intent.getLabel());
			fieldValues.put("intent_time", intent.getSequence());
			fieldValues.put("intent_data", intent.getValue());		
			
			// The action is both a written column and the match key, so this update can change the
			// time and data but never the label itself.
			SqlWhereClause whereClause = new SqlWhereClause(SqlWhereClause.equalsPlaceholder("intent_action"), intent.getLabel());
			
			Logger.debug("update where clause: " + whereClause.toString());
			
			long mRowsUpdated = context.getContentResolver().update(IntentDataTable.CONTENT_URI, fieldValues, whereClause.getWhereClause(), whereClause.getSelectArgs());
			if (mRowsUpdated != -1) {
				Logger.debug("Updated the intent info db", intent.getLabel());
			} else {
				Logger.error("Could not update the intent:" + intent.getLabel() + " to db. Retcode: " + mRowsUpdated);
			}
		} finally {
			Logger.exit("InsecureIntentDbAdapter.updateApp");
		}
	}

	public boolean doesIntentExist(Context context, String intent)
	{
		Logger.enter("InsecureIntentDbAdapter.doesIntentExist");
		return getIntent(context, intent) != null;
	}

	/**
	 * The name is trimmed before matching, so " MY_ACTION " finds a row stored as "MY_ACTION"; a
	 * null name fails at the trim with a NullPointerException.
	 */
	public NamedValue getIntent(Context context, String intent)
	{
		Logger.enter("InsecureIntentDbAdapter.getIntentFromdb");
		List<NamedValue> inml = queryIntents(context, "intent_action", intent.trim());  
		return (inml != null && !inml.isEmpty()) ? inml.get(0) : null;
	}

	public List<NamedValue> getIntentList(Context context)
	{
		Logger.enter("InsecureIntentDbAdapter.getAppListFromdb");
		return queryIntents(context, null, null); 
	}

	/**
	 * Filtering needs both arguments; if either is null the default clause is used, which
	 * getIntentList relies on to read all rows. Any exception while querying or reading is logged,
	 * and the rows read up to that point are still sorted and returned.
	 */
	private List<NamedValue> queryIntents(Context context, String whereByField, String where)
	{
		Logger.enter("InsecureIntentDbAdapter.getIntentListWithWhereClause");
		
		final List<NamedValue> intentList = new ArrayList<NamedValue>();
		try {
			final Uri _uri = IntentDataTable.CONTENT_URI;
			final String[] projection = new String[] {
					"intent_data",
					"intent_time",
					"intent_action"} ;
			SqlWhereClause whereClause = new SqlWhereClause();
			if (whereByField != null && where != null) {
				whereClause = new SqlWhereClause(SqlWhereClause.equalsPlaceholder(whereByField), where);
			}
			Cursor cur = context.getContentResolver().query(_uri, projection,whereClause.getWhereClause(),whereClause.getSelectArgs(),null);
			if (cur != null) {
				while (cur.moveToNext()) {
					int actionColumnIndex = cur.getColumnIndex("intent_action");
					int timeColumnIndex = cur.getColumnIndex("intent_time");
					int dataColumnIndex = cur.getColumnIndex("intent_data");							
	
					String action = cur.getString(actionColumnIndex);
					// getLong yields a primitive that is boxed into the Long handed to NamedValue.
					Long time = cur.getLong(timeColumnIndex);
					String data = cur.getString(dataColumnIndex);		
					NamedValue intent = new NamedValue(action, time, data);
					intentList.add(intent);
				}
				cur.close();
			}
		} catch (Exception ex) {
			Logger.error("There was an error parsing the IntentInfo from the DB.",ex);
		} finally {
			Logger.exit("InsecureIntentDbAdapter.getIntentListWithWhereClause");
		}
		Collections.sort(intentList);
		return intentList;
	}

	/**
	 * Labels go into a set first because each deleteIntent removes every row with that action, so
	 * rows with actions A, A and B lead to just two delete calls.
	 */
	public synchronized void deleteAllIntents(Context context)
	{
		Logger.enter("InsecureIntentDbAdapter deleteAllAppsFromDB");
		final HashSet<String> intentSet = new HashSet<String>();
		for (final NamedValue intent : getIntentList(context))
		{
			intentSet.add(intent.getLabel());
		}

		for (final String intentName : intentSet)
		{
			deleteIntent(context, intentName);
		}
	}

	/**
	 * Matches the given name exactly; unlike getIntent it does not trim it.
	 */
	public synchronized void deleteIntent(Context context, String intent)
	{
		Logger.enter("InsecureIntentDbAdapter.deleteAppFromdb");
		final Uri _uri = IntentDataTable.CONTENT_URI;
		SqlWhereClause whereClause = new SqlWhereClause(SqlWhereClause.equalsPlaceholder("intent_action"), intent);
		context.getContentResolver().delete(_uri, whereClause.getWhereClause(), whereClause.getSelectArgs());
	}
}
