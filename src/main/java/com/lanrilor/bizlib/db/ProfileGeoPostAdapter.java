/*
 * Stores links between a profile id and a geo-post id in the geo-post profile table and resolves
 * them to GeoPost records. Links are read by profile_id, and each geo-post id is then looked up
 * through this adapter's own GeoPostAdapter. A link is inserted only when no row already holds the
 * same profile and geo-post pair. Deleting one link selects it by its _id, while bulk deletes take
 * any selection.
 */
package com.lanrilor.bizlib.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.bizlib.model.GeoPost;
import com.lanrilor.bizlib.model.ProfileGeoPostLink;
import com.lanrilor.data.content.GeoPostProfileTable;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProfileGeoPostAdapter extends AbstractDbAdapter {

	private final GeoPostAdapter geoPostAdapter;
	private final ProfileAdapter profileAdapter;

	public ProfileGeoPostAdapter(Context context, ProfileAdapter profileAdapter) {
		super(context);
		this.profileAdapter = profileAdapter;
		this.geoPostAdapter = new GeoPostAdapter(context);
	}

	@Override
	protected DbRecord parseObject(Uri uri, Cursor c) {
		int idIdx = c.getColumnIndex("_id");
		int profileIdColumn = c.getColumnIndex("profile_id");
		int geoPostIdColumn = c.getColumnIndex("geopost_id");

		int id = c.getInt(idIdx);
		String profileId = c.getString(profileIdColumn);
		String geoPostId = c.getString(geoPostIdColumn);

		return new ProfileGeoPostLink(id, profileId, geoPostId);
	}

	@Override
	protected SqlWhereClause buildWhereFor(DbRecord object) {
		// A single link is keyed by its integer _id, unlike exists, which matches on the profile
		// and geo-post pair.
		return new SqlWhereClause(SqlWhereClause.equalsPlaceholder("_id"), object.getKey());
	}

	@Override
	protected boolean exists(DbRecord item) {
		ProfileGeoPostLink link = (ProfileGeoPostLink) item;
		return getObject(GeoPostProfileTable.CONTENT_URI, ProfileGeoPostLink.COLUMNS, buildLinkSelection(link)) != null;
	}

	/**
	 * The exists check and the insert run inside one synchronized method, so repeated calls on
	 * this adapter with the same pair leave one row.
	 */
	protected synchronized void addLink(ProfileGeoPostLink link) {
		Logger.enter("AbstractDbAdapter.addObject");
		if (!exists(link)) {
			insertObject(link, GeoPostProfileTable.CONTENT_URI);
			Logger.exit("ApplicationDbAdapter.addObject");
		}
	}

	private SqlWhereClause buildLinkSelection(ProfileGeoPostLink link) {
		// Both columns must match: profile p1 with geo post g9 finds only a row holding exactly p1
		// and g9.
		SqlWhereClause whereClause = new SqlWhereClause(SqlWhereClause.equalsPlaceholder("profile_id"), link.profileId)
				.andWhere((CharSequence) SqlWhereClause.equalsPlaceholder("geopost_id"), new String[] { link.geoPostId });
		return whereClause;
	}

	/**
	 * Links whose geo post is missing from the geo-post table are skipped, so the result can be
	 * shorter than the link list.
	 */
	public List<GeoPost> getGeoPostsForProfile(String profileId) {
		List<GeoPost> result = new ArrayList<GeoPost>();
		List<ProfileGeoPostLink> links = getLinksForProfile(profileId);
		for (ProfileGeoPostLink link : links) {
			GeoPost post = geoPostAdapter.getGeoPost(link.geoPostId);
			if (post != null) {
				result.add(post);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ProfileGeoPostLink> getLinksForProfile(String profileId) {
		SqlWhereClause where = buildWhere("profile_id", profileId);
		return (List<ProfileGeoPostLink>) (List) queryObjects(GeoPostProfileTable.CONTENT_URI, ProfileGeoPostLink.COLUMNS, where);
	}

	/**
	 * Removes every link for the profile through deleteWhere. addProfile calls this before it
	 * re-adds links.
	 */
	public void deleteLinksForProfile(String profileId) {
		SqlWhereClause where = buildWhere("profile_id", profileId);
		deleteWhere(where);
	}

	@Override
	public void deleteAll() {
		deleteAllFrom(GeoPostProfileTable.CONTENT_URI);
	}

	@Override
	public void deleteObject(DbRecord item) {
		deleteObjects(GeoPostProfileTable.CONTENT_URI, buildWhereFor(item));
	}

	@Override
	protected void deleteWhere(SqlWhereClause where) {
		deleteObjects(GeoPostProfileTable.CONTENT_URI, where);
	}
}
