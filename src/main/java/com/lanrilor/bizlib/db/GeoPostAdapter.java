/*
 * Maps rows of the geo-post table to GeoPost records and keys every record by its uuid column, on
 * top of the shared adapter base. Lookups go through getObject with GeoPost.COLUMNS and a uuid
 * selection, and deletes go through deleteObjects on the same content URI. Every read and removal
 * here therefore targets that single table.
 */
package com.lanrilor.bizlib.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.bizlib.model.GeoPost;
import com.lanrilor.data.content.GeoPostTable;

public class GeoPostAdapter extends AbstractDbAdapter {

	public GeoPostAdapter(Context context) {
		super(context);
	}

	@Override
	protected DbRecord parseObject(Uri uri, Cursor c) {
		int idIdx = c.getColumnIndex("uuid");
		int nameIdx = c.getColumnIndex("name");
		int longIdx = c.getColumnIndex("longitude");
		int latIdx = c.getColumnIndex("latitude");
		int radiusIdx = c.getColumnIndex("radius");
		int occupiedIdx = c.getColumnIndex("occupied");
		int deltaIdx = c.getColumnIndex("delta");

		String id = c.getString(idIdx);
		String name = c.getString(nameIdx);
		double longitude = c.getDouble(longIdx);
		double latitude = c.getDouble(latIdx);
		double radius = c.getDouble(radiusIdx);
		// A stored integer becomes true only when it equals 1, so 0, 2 or -1 all read as false.
		boolean occupied = c.getInt(occupiedIdx) == 1;
		boolean delta = c.getInt(deltaIdx) == 1;

		return new GeoPost(id, name, longitude, latitude, radius, occupied, delta);
	}

	@Override
	protected SqlWhereClause buildWhereFor(DbRecord object) {
		return new SqlWhereClause(SqlWhereClause.equalsPlaceholder("uuid"), object.getKey());
	}

	@Override
	protected boolean exists(DbRecord item) {
		// An item exists when a lookup on uuid with its key returns a record. getGeoPost uses the
		// same selection but returns the record itself.
		return getObject(GeoPostTable.CONTENT_URI, GeoPost.COLUMNS, buildWhere("uuid", item.getKey())) != null;
	}

	@Override
	public synchronized void deleteObject(DbRecord item) {
		deleteObjects(GeoPostTable.CONTENT_URI, buildWhereFor(item));
	}

	public GeoPost getGeoPost(String key) {
		return (GeoPost) getObject(GeoPostTable.CONTENT_URI, GeoPost.COLUMNS, buildWhere("uuid", key));
	}

	@Override
	public void deleteAll() {
		deleteAllFrom(GeoPostTable.CONTENT_URI);
	}

	@Override
	protected void deleteWhere(SqlWhereClause where) {
		deleteObjects(GeoPostTable.CONTENT_URI, where);
	}

}
