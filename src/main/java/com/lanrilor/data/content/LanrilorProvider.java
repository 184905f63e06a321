/*
 * Exposes the agent's database tables through a ContentProvider: each request uri is matched to an
 * integer code, the code's high bits pick a table name, and the operation is passed to the
 * FlaggedBase that the subclass returns from getDatabase(). Query, insert, update and delete first
 * check isDbReady() and whether the calling package is this app or passes the signature verifier;
 * the managedApp query instead checks stored public keys for both the caller and the requested
 * package. Deleting the delete_db_files uri raises a deleting flag and notifies WorkspaceNotifier
 * listeners. This provider registers as a listener in onCreate and answers in onChanged by
 * deleting the database file and waking threads that wait up to 500 ms in waitForDbDelete before a
 * query, insert or update. Cursors from query watch their uri, and insert, update and delete
 * notify that uri after writing.
 */
package com.lanrilor.data.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.lanrilor.bizlib.appmanagement.ApplicationInformation;
import com.lanrilor.bizlib.db.AbstractSQLDBHelper;
import com.lanrilor.bizlib.db.WorkspaceNotifier;
import com.lanrilor.bizlib.db.FlaggedBase;
import com.lanrilor.bizlib.insecuredb.InsecureApplicationDbAdapter;
import com.lanrilor.bizlib.insecuredb.InsecureDbAdapterFactory;
import com.lanrilor.util.Logger;
import com.lanrilor.util.PackageAuthorizer;

public abstract class LanrilorProvider extends ContentProvider implements
		WorkspaceNotifier.ChangeListener
{
	/**
	 * Maps to DELETE_INDIVIDUAL_DB_FILES; only delete acts on it, while query, insert, update and
	 * getType reach their default branch and throw UnsupportedOperationException.
	 */
	public final static Uri deleteDbFilesUri = BaseTable.BASE_URI.buildUpon().appendPath("delete_db_files").build();

	/**
	 * Raised by delete on deleteDbFilesUri and lowered by deleteDatabase2; volatile because
	 * waitForDbDelete reads it on binder threads without holding dbLock.
	 */
	private volatile boolean dbDeleting = false;
	/**
	 * Monitor that waitForDbDelete waits on and that deleteDatabase2 signals with notifyAll once
	 * the database file is gone.
	 */
	private final Object dbLock = new Object();

	/**
	 * Within this class it is only read, closed and set to null, all in deleteDatabase2.
	 */
	protected FlaggedBase database;

	/**
	 * Runs at the start of waitForDbDelete, so before every table query, insert and update, and
	 * before the deleting flag is checked.
	 */
	public abstract void openDatabase();

	/**
	 * Supplies the handle used for every table read and write, including the appinfo lookup behind
	 * the managedApp query.
	 */
	public abstract FlaggedBase getDatabase();

	/** The match code for some items in the db. */
	private static final int
		ALARM = 1,
		ALARM_ID = 2,
		APKINFO = 0x1001,
		APKINFO_ID = 0x1002,
		APPINFO = 0x2001,
		APPINFO_ID = 0x2002,
		CERTIFICATE = 0x3001,
		CERTIFICATE_ID = 0x3002,
		COMPLIANCE = 0x4001,
		COMPLIANCE_ID = 0x4002,
		GEOPOST = 0x5001,
		GEOPOST_ID = 0x5002,
		GEOPOSTPROFILE = 0x6001,
		GEOPOSTPROFILE_ID = 0x6002,
		HOSTCERTIFICATE = 0x7001,
		HOSTCERTIFICATE_ID = 0x7002,
		JOB = 0x8001,
		JOB_ID = 0x8002,
		JOBPRODUCT = 0x9001,
		JOBPRODUCT_ID = 0x9002,
		JOBSTATUS = 0xA001,
		JOBSTATUS_ID = 0xA002,
		NOTIFICATION = 0xB001,
		NOTIFICATION_ID = 0xB002,
		POLICYPRODUCT = 0xC001,
		POLICYPRODUCT_ID = 0xC002,
		PROFILE = 0xD001,
		PROFILE_ID = 0xD002,
		PROFILEGROUP = 0xE001,
		PROFILEGROUP_ID = 0xE002,
		PROFILEGROUPSETTINGS = 0xF001,
		PROFILEGROUPSETTINGS_ID = 0xF002,
		COMPLIANCE_OFFLINE = 0x10001,
		COMPLIANCE_OFFLINE_ID = 0x10002,
		COMPLIANCE_OFFLINE_ACTION = 0x11001,
		COMPLIANCE_OFFLINE_ACTION_ID = 0x11002,
		COMPLIANCE_OFFLINE_ACTION_SETTINGS = 0x12001,
		COMPLIANCE_OFFLINE_ACTION_SETTINGS_ID = 0x12002,
		COMPLIANCE_OFFLINE_RULE = 0x13001,
		COMPLIANCE_OFFLINE_RULE_ID = 0x13002,
		COMPLIANCE_OFFLINE_RULE_SETTINGS = 0x14001,
		COMPLIANCE_OFFLINE_RULE_SETTINGS_ID = 0x14002,
		DELETE_INDIVIDUAL_DB_FILES	=  999,
		APPVPNMAPPING = 0x15001,
		MANAGEDAPP = 0x99900,
		PRODUCT_STEP = 0x16000,
		PRODUCT_CONDITION = 0x17000,
		APP_CONTROL = 0x18000,
		REGISTERED_APPS_TABLE = 0x19000,
		CUSTOM_ATTRIBUTE = 0x1a000,
		EVENT_ACTION = 0x1b000,
		EVENT = 0x1c000,
		EVENT_GROUP = 0x1d000,
	 	JOIN_ACTION_GROUP = 0x1e000,
        EVENT_LOG = 0x1f000,
        SUSPICIOUS_EVENT_ID = 0x20000,
		PROFILE_TARGET = 0x21000,
		PROFILE_PAYLOAD = 0x22000,
		FILE_SYNC_FILE_ENTITY = 0x23000,
		FILE_SYNC_ACTION_MAPPING = 0x24000,
		FILE_SYNC_OPERATION_DATA = 0x25000;

	/**
	 * Codes are laid out so that code >> 12 indexes tableNames and the low bits tell a whole table
	 * (1) from a row by id (2); e.g. PROFILE_ID 0xD002 >> 12 = 13, "profile". Codes 0x16000 to
	 * 0x25000 end in 000 and exist only in collection form. DELETE_INDIVIDUAL_DB_FILES (999 >> 12
	 * = 0) and MANAGEDAPP (0x99900 >> 12 = 153) have no table of their own. A new table code must
	 * shift to the index of its name in tableNames.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * One verifier shared by all instances: isCallerAuthorized asks it about a package's
	 * signature, and isAppAuthorized asks it about a public key stored in appinfo.
	 */
	private static final PackageAuthorizer signatureVerifier = new PackageAuthorizer();

	/** The table names within the database (in ascending order). */
	// This array may seem awkward to store database table names, but it makes a
	// fast lookup between a match code and the correct table
	// (tableNames[match >> 12]).
	public final static String[] tableNames = {
			"appAlarms",
			"downloadedapkInfo",
			"appinfo",
			"cert_table",
			"CompliancePolicies",
			"geopost_table",
			"geopost_profile_lookup",
			"hostname_cert_lookup",
			"job",
			"jobProduct",
			"jobStatus",
			"notification",
			"policyproduct",
			"profile",
			"profileGroup",
			"profileGroupSetting"
			, "offline_compliance"
			, "offline_compliance_action"
			, "offline_action_settings"
			, "offline_compliance_rule"
			, "offline_rule_settings"
			, "app_vpn_mapping"
			, "product_step"
			, "condition"
			, "app_control_table"
			, "registered_apps_table"
			, "customAttribute"
			, "event_action"
			, "event"

			, "event_group"
			, "event_action,event_group"

            // Stores Events for Reporting
            , "event_log"
			, "suspicious_event"
			, "profileTarget"
			, "profilePayload"

			, "file_sync_file_entity"
			, "file_sync_action_mapping"
			, "file_sync_operation_data"

	};

	/**
	 * Maps the content uris of this provider to their match codes.
	 */
	static {
		// A "#" segment matches digits only, so "alarm/7" gives ALARM_ID while "alarm/x" gives
		// NO_MATCH, which matchUriCode turns into IllegalArgumentException. Tables registered
		// below without a "/#" pattern accept no id URIs at all.
		uriMatcher.addURI(BaseTable.AUTHORITY, "alarm", ALARM);
		uriMatcher.addURI(BaseTable.AUTHORITY, "alarm/#", ALARM_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "apkinfo", APKINFO);
		uriMatcher.addURI(BaseTable.AUTHORITY, "apkinfo/#", APKINFO_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "appinfo", APPINFO);
		uriMatcher.addURI(BaseTable.AUTHORITY, "appinfo/#", APPINFO_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "certificate", CERTIFICATE);
		uriMatcher.addURI(BaseTable.AUTHORITY, "certificate/#", CERTIFICATE_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "compliance", COMPLIANCE);
		uriMatcher.addURI(BaseTable.AUTHORITY, "compliance/#", COMPLIANCE_ID);

        //Compliance offline
		uriMatcher.addURI(BaseTable.AUTHORITY, "complianceoffline", COMPLIANCE_OFFLINE);
		uriMatcher.addURI(BaseTable.AUTHORITY, "complianceoffline/#", COMPLIANCE_OFFLINE_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "complianceofflineaction", COMPLIANCE_OFFLINE_ACTION);
		uriMatcher.addURI(BaseTable.AUTHORITY, "complianceofflineaction/#", COMPLIANCE_OFFLINE_ACTION_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "complianceofflineactionsettings", COMPLIANCE_OFFLINE_ACTION_SETTINGS);
		uriMatcher.addURI(BaseTable.AUTHORITY, "complianceofflineactionsettings/#", COMPLIANCE_OFFLINE_ACTION_SETTINGS_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "complianceofflinerule", COMPLIANCE_OFFLINE_RULE);
		uriMatcher.addURI(BaseTable.AUTHORITY, "complianceofflinerule/#", COMPLIANCE_OFFLINE_RULE_ID);

        uriMatcher.addURI(BaseTable.AUTHORITY, "complianceofflinerulesettings", COMPLIANCE_OFFLINE_RULE_SETTINGS);
		uriMatcher.addURI(BaseTable.AUTHORITY, "complianceofflinerulesettings/#", COMPLIANCE_OFFLINE_RULE_SETTINGS_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "geopost", GEOPOST);
		uriMatcher.addURI(BaseTable.AUTHORITY, "geopost/#", GEOPOST_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "geopostprofile", GEOPOSTPROFILE);
		uriMatcher.addURI(BaseTable.AUTHORITY, "geopostprofile/#", GEOPOSTPROFILE_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "hostCertificate", HOSTCERTIFICATE);
		uriMatcher.addURI(BaseTable.AUTHORITY, "hostCertificate/#", HOSTCERTIFICATE_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "job", JOB);
		uriMatcher.addURI(BaseTable.AUTHORITY, "job/#", JOB_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "jobProduct", JOBPRODUCT);
		uriMatcher.addURI(BaseTable.AUTHORITY, "jobProduct/#", JOBPRODUCT_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "jobStatus", JOBSTATUS);
		uriMatcher.addURI(BaseTable.AUTHORITY, "jobStatus/#", JOBSTATUS_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "notification", NOTIFICATION);
		uriMatcher.addURI(BaseTable.AUTHORITY, "notification/#", NOTIFICATION_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "policyProduct", POLICYPRODUCT);
		uriMatcher.addURI(BaseTable.AUTHORITY, "policyProduct/#", POLICYPRODUCT_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "profile", PROFILE);
		uriMatcher.addURI(BaseTable.AUTHORITY, "profile/#", PROFILE_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "profileGroup", PROFILEGROUP);
		uriMatcher.addURI(BaseTable.AUTHORITY, "profileGroup/#", PROFILEGROUP_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "profileGroupSettings", PROFILEGROUPSETTINGS);
		uriMatcher.addURI(BaseTable.AUTHORITY, "profileGroupSettings/#", PROFILEGROUPSETTINGS_ID);

		uriMatcher.addURI(BaseTable.AUTHORITY, "delete_db_files", DELETE_INDIVIDUAL_DB_FILES);

		uriMatcher.addURI(BaseTable.AUTHORITY, "appVpnMapping", APPVPNMAPPING);

		uriMatcher.addURI(BaseTable.AUTHORITY, "managedApp", MANAGEDAPP);

		uriMatcher.addURI(BaseTable.AUTHORITY, "productStep", PRODUCT_STEP);

		uriMatcher.addURI(BaseTable.AUTHORITY, "condition", PRODUCT_CONDITION);

		uriMatcher.addURI(BaseTable.AUTHORITY, "app_control", APP_CONTROL);

		uriMatcher.addURI(BaseTable.AUTHORITY, "registered_app", REGISTERED_APPS_TABLE);

		uriMatcher.addURI(BaseTable.AUTHORITY, "custom_attribute", CUSTOM_ATTRIBUTE);

		uriMatcher.addURI(BaseTable.AUTHORITY, "event_action", EVENT_ACTION);

		uriMatcher.addURI(BaseTable.AUTHORITY, "event", EVENT);

		//Event Group
		uriMatcher.addURI(BaseTable.AUTHORITY, "event_group", EVENT_GROUP);

		// The join code indexes tableNames[30], the string "event_action,event_group", so that
		// comma-separated pair is what queryFull receives as its table name; only query accepts
		// this code.
		uriMatcher.addURI(BaseTable.AUTHORITY, "join_event_action_event_group", JOIN_ACTION_GROUP);

        //Event Log
        uriMatcher.addURI(BaseTable.AUTHORITY, "event_log", EVENT_LOG);

		//Suspicious Events Table
		uriMatcher.addURI(BaseTable.AUTHORITY, "suspicious_event", SUSPICIOUS_EVENT_ID);

		//ProfileTarget Table
		uriMatcher.addURI(BaseTable.AUTHORITY, "profileTarget", PROFILE_TARGET);

		//ProfilePayload Table
		uriMatcher.addURI(BaseTable.AUTHORITY, "profilePayload", PROFILE_PAYLOAD);

		uriMatcher.addURI(BaseTable.AUTHORITY, "file_entity", FILE_SYNC_FILE_ENTITY);

		uriMatcher.addURI(BaseTable.AUTHORITY, "action_mapping", FILE_SYNC_ACTION_MAPPING);

		uriMatcher.addURI(BaseTable.AUTHORITY, "operation_data", FILE_SYNC_OPERATION_DATA);
	}

	/**
	 * Checks whether uri is matched by the uriMatcher. If
	 * matched, it returns the corresponding code. Otherwise throws IAE.
	 */
	private static int matchUriCode(Uri uri, String methodName)
	{
		// UriMatcher.match returns NO_MATCH (-1) for an unregistered uri, and every registered
		// code is positive, so code < 0 catches only that case.
		int code = uriMatcher.match(uri);
		if (code < 0)
			throw new IllegalArgumentException("Unknown uri: " + uri);
		Logger.verbose(methodName + ": uri=" + uri + ", match is " + code);
		return code;
	}

	/**
	 * Registers this provider for database change notifications.
	 */
	@Override
	public boolean onCreate()
	{
		// Registers with the WorkspaceNotifier singleton so that deleting deleteDbFilesUri later
		// calls back into onChanged; delete on that uri relies on dbManager having been set here.
		dbManager = WorkspaceNotifier.getInstance();
		dbManager.addListener(this);
		return true;
	}

	/**
	 * Set only in onCreate and used only by the database-files branch of delete to notify
	 * listeners.
	 */
	private WorkspaceNotifier dbManager;

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
						String sortOrder)
	{
		Cursor c = null;

		// Matching comes before any readiness or caller check, so an unknown uri throws
		// IllegalArgumentException even for a caller that would be refused.
		int code = matchUriCode(uri, "getType");

		// The managedApp branch skips isDbReady, isCallerAuthorized and waitForDbDelete; access is
		// decided from stored public keys instead.
		if (code == MANAGEDAPP)
		{
			int iCallingUid = Binder.getCallingUid();
			String[] sPackages = getContext().getPackageManager().getPackagesForUid(iCallingUid);
			String sCallerPackage = "";
			if (sPackages != null)
			{
				// A uid shared by several packages is represented by its first package only; with
				// no package the caller name stays empty.
				sCallerPackage = sPackages[0];
			}

			String sParamPackage = "";
			// The first selection argument names the package whose record is wanted, and without
			// arguments callers ask about themselves; e.g. selectionArgs {"x.y"} from caller "a.b"
			// requires both names to pass isAppAuthorized.
			if (selectionArgs != null)
			{
				sParamPackage = selectionArgs[0];
			}
			else
			{
				sParamPackage = sCallerPackage;
			}

			// Resets this thread's calling identity to this process for the rest of the call, so
			// the service and package-manager lookups below run as the provider rather than as the
			// caller.
			Binder.clearCallingIdentity();
			// Both the calling package and the requested package must be authorized.
			boolean bStatus = false;
			// Comparison ignores case; when both names are equal the key check runs once instead
			// of twice.
			if (sCallerPackage.equalsIgnoreCase(sParamPackage))
			{
				if (isAppAuthorized(sCallerPackage))
					bStatus = true;
			}
			else
			{
				if (isAppAuthorized(sCallerPackage) && isAppAuthorized(sParamPackage))
				{
					bStatus = true;
				}
			}
			// A refused request falls through with c still null, so the caller gets null rather
			// than an exception or an empty cursor.
			if (bStatus)
			{
				c = queryAppInfo(sParamPackage);
			}
		}
		else
		{
			// When a subclass reports the database not ready, an empty cursor is returned before
			// the caller is even checked; its columns are the requested projection, or just "_id"
			// when none was given, so callers iterate zero rows instead of handling null.
			if (!isDbReady())
			{
				Logger.debug("LanrilorProvider",
						"query DB not ready , returning Empty Cursor !!");
				if (projection == null)
				{
					c = new MatrixCursor(new String[]{"_id"});
				}
				else
				{
					c = new MatrixCursor(projection);
				}
				return c;
			}

			// An unauthorized caller gets null here, while a database that is not ready gave an
			// empty cursor.
			if (!isCallerAuthorized(getContext())) // Check if the caller is
													// auth'd to access
			{
				return c;
			}
			// Waiting happens after authorization, so a refused caller never blocks on a pending
			// deletion.
			waitForDbDelete();
			FlaggedBase db = getDatabase();
			String tableName = "";

			uri.getQueryParameter("limit");
			// The shift runs for every matched code before the switch; e.g. "jobStatus" gives
			// 0xA001 >> 12 = 10, "jobStatus". MANAGEDAPP, whose index 153 lies past the array,
			// never gets here because it took the branch above.
			tableName = tableNames[code >> 12];
			Logger.verbose(uri + tableName);

			switch (code)
			{
				case ALARM:
				case APKINFO:
				case APPINFO:
				case CERTIFICATE:
				case COMPLIANCE:
				case GEOPOST:
				case GEOPOSTPROFILE:
				case HOSTCERTIFICATE:
				case JOB:
				case JOBPRODUCT:
				case JOBSTATUS:
				case NOTIFICATION:
				case POLICYPRODUCT:
				case PROFILE:
				case PROFILEGROUP:
				case PROFILEGROUPSETTINGS:
				case COMPLIANCE_OFFLINE:
				case COMPLIANCE_OFFLINE_ACTION:
				case COMPLIANCE_OFFLINE_ACTION_SETTINGS:
				case COMPLIANCE_OFFLINE_RULE:
				case COMPLIANCE_OFFLINE_RULE_SETTINGS:
				case APPVPNMAPPING:
				case PRODUCT_STEP:
				case PRODUCT_CONDITION:
				case APP_CONTROL:
				case REGISTERED_APPS_TABLE:
				case CUSTOM_ATTRIBUTE:
                case EVENT_ACTION:
                case EVENT:
				case JOIN_ACTION_GROUP:
				case EVENT_LOG :
                case PROFILE_TARGET:
                case PROFILE_PAYLOAD:
				case SUSPICIOUS_EVENT_ID:
                case EVENT_GROUP:
				case FILE_SYNC_FILE_ENTITY:
				case FILE_SYNC_ACTION_MAPPING:
				case FILE_SYNC_OPERATION_DATA:
					// Collection URIs pass the caller's projection, selection, arguments and sort
					// order unchanged to queryFull.
					c = db.queryFull(tableName, projection, selection, selectionArgs,
							null, null, sortOrder);
					break;

				// Row-by-id URIs of the tables coded below 0x10000 yield a null cursor; the
				// offline-compliance id codes are not listed and reach default, which throws.
				case ALARM_ID:
				case APKINFO_ID:
				case APPINFO_ID:
				case CERTIFICATE_ID:
				case COMPLIANCE_ID:
				case GEOPOST_ID:
				case GEOPOSTPROFILE_ID:
				case HOSTCERTIFICATE_ID:
				case JOB_ID:
				case JOBPRODUCT_ID:
				case JOBSTATUS_ID:
				case NOTIFICATION_ID:
				case POLICYPRODUCT_ID:
				case PROFILE_ID:
				case PROFILEGROUP_ID:
				case PROFILEGROUPSETTINGS_ID:

					// Dont Support the IDs now
					c = null;
					break;

				default:
					throw new UnsupportedOperationException("Not yet implemented");
			}

			if (c != null)
			{
				// Let the cursor watch the uri for changes.
				if (c != null)
				{
					// Registers the request uri on the cursor, so the notifyChange calls that
					// insert, update and delete make for that uri tell open cursors their data
					// changed.
					c.setNotificationUri(getContext().getContentResolver(), uri);
				}
			}
		}
		return c;
	}

	/**
	 * Opens the database, then, if a deletion is under way, blocks once on dbLock for at most 500
	 * ms; notifyAll in deleteDatabase2 ends the wait early, and after a timeout or interrupt the
	 * call simply continues.
	 */
	private void waitForDbDelete()
	{
		openDatabase();
		if(dbDeleting) {
			synchronized(dbLock) {
				try {
					dbLock.wait(500);
				}catch(InterruptedException e) {
					Logger.verbose("Interrupted exception thrown while waiting for db delete!!", e);
				}
			}
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		// Delete checks readiness and caller before matching, so refused callers get -1 even for
		// unknown URIs; unlike query, insert and update it does not call waitForDbDelete.
		if (!isDbReady())
		{
			Logger.debug("LanrilorProvider",
					"delete- > DB is not ready to access returning !!");
			return -1;
		}

		if (!isCallerAuthorized(getContext())) // Check if the caller is auth'd
												// to access
		{
			return -1;
		}

		int code = matchUriCode(uri, "getType");
		int count = -1;
		// For the database-files code, 999 >> 12 = 0 picks "appAlarms", but that branch never uses
		// the name.
		String tableName = tableNames[code >> 12];

		switch (code)
		{
			case ALARM:
			case APKINFO:
			case APPINFO:
			case CERTIFICATE:
			case COMPLIANCE:
			case GEOPOST:
			case GEOPOSTPROFILE:
			case HOSTCERTIFICATE:
			case JOB:
			case JOBPRODUCT:
			case JOBSTATUS:
			case NOTIFICATION:
			case POLICYPRODUCT:
			case PROFILE:
			case PROFILEGROUP:
			case PROFILEGROUPSETTINGS:
			case COMPLIANCE_OFFLINE:
			case COMPLIANCE_OFFLINE_ACTION:
			case COMPLIANCE_OFFLINE_ACTION_SETTINGS:
			case COMPLIANCE_OFFLINE_RULE:
			case COMPLIANCE_OFFLINE_RULE_SETTINGS:
			case APPVPNMAPPING:
			case PRODUCT_STEP:
			case PRODUCT_CONDITION:
			case APP_CONTROL:
			case REGISTERED_APPS_TABLE:
			case CUSTOM_ATTRIBUTE:
			case EVENT_ACTION:
			case EVENT:
			case EVENT_GROUP:
			case EVENT_LOG:
			case SUSPICIOUS_EVENT_ID:
			case PROFILE_TARGET:
			case PROFILE_PAYLOAD:
			case FILE_SYNC_FILE_ENTITY:
			case FILE_SYNC_ACTION_MAPPING:
			case FILE_SYNC_OPERATION_DATA:
				count = getDatabase().delete(tableName, where, whereArgs);
				break;

			case ALARM_ID:
			case APKINFO_ID:
			case APPINFO_ID:
			case CERTIFICATE_ID:
			case COMPLIANCE_ID:
			case GEOPOST_ID:
			case GEOPOSTPROFILE_ID:
			case HOSTCERTIFICATE_ID:
			case JOB_ID:
			case JOBPRODUCT_ID:
			case JOBSTATUS_ID:
			case NOTIFICATION_ID:
			case POLICYPRODUCT_ID:
			case PROFILE_ID:
			case PROFILEGROUP_ID:
			case PROFILEGROUPSETTINGS_ID:
				// Deletes by the numeric id taken from path segment 1; e.g. "job/42" passes "42"
				// with the where string "_id".
				count = getDatabase().delete(tableName, "_id", new String[]{uri
						.getPathSegments().get(1)});
				break;

			case DELETE_INDIVIDUAL_DB_FILES:
				// The listeners delete the database; other calls wait in
				// waitForDbDelete() meanwhile.
				dbDeleting = true;
				// Each listener's onChanged runs, and this provider's calls deleteDatabase2, which
				// lowers the flag and wakes waiters; count stays -1 for this request.
				dbManager.notifyListeners();
				break;

			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}

		// Reached after any branch that did not throw, including the database-files request, so
		// observers of the request uri are told of the change.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri url)
	{
		// getType checks only the caller, not readiness, and an unauthorized caller receives null
		// before the uri is matched.
		String retType = null;
		if (!isCallerAuthorized(getContext())) // Check if the caller is auth'd
												// to access
		{
			return retType;
		}
		int code = matchUriCode(url, "getType");
		retType = null;
		switch (code)
		{
			// Collection codes mostly return a vnd.android.cursor.dir type and id codes an item
			// type, yet codes from PRODUCT_STEP through FILE_SYNC_OPERATION_DATA, apart from
			// PROFILE_TARGET and PROFILE_PAYLOAD, answer with item types; MANAGEDAPP, the
			// database-files code, the join code and SUSPICIOUS_EVENT_ID reach default and throw.
			case ALARM:
				retType = "vnd.android.cursor.dir/agent-alarm";
				break;
			case ALARM_ID:
				retType = "vnd.android.cursor.item/agent-alarm";
				break;
			case APKINFO:
				retType = "vnd.android.cursor.dir/agent-apkinfo";
				break;
			case APKINFO_ID:
				retType = "vnd.android.cursor.item/agent-apkinfo";
				break;
			case APPINFO:
				retType = "vnd.android.cursor.dir/agent-appinfo";
				break;
			case APPINFO_ID:
				retType = "vnd.android.cursor.item/agent-appinfo";
				break;
			case CERTIFICATE:
				retType = "vnd.android.cursor.dir/agent-certificate";
				break;
			case CERTIFICATE_ID:
				retType = "vnd.android.cursor.item/agent-certificate";
				break;
			case COMPLIANCE:
				retType = "vnd.android.cursor.dir/agent-compliance";
				break;
			case COMPLIANCE_ID:
				retType = "vnd.android.cursor.item/agent-compliance";
				break;
			case COMPLIANCE_OFFLINE:
				retType = "vnd.android.cursor.dir/agent-compliance-offile";
				break;
			case COMPLIANCE_OFFLINE_ID:
				retType = "vnd.android.cursor.item/agent-compliance-offile";
				break;
			case COMPLIANCE_OFFLINE_ACTION:
				retType = "vnd.android.cursor.dir/agent-compliance-offile-action";
				break;
			case COMPLIANCE_OFFLINE_ACTION_ID:
				retType = "vnd.android.cursor.item/agent-compliance-offile-action";
				break;
			case COMPLIANCE_OFFLINE_ACTION_SETTINGS:
				retType = "vnd.android.cursor.dir/agent-compliance-offile-action-setting";
				break;
			case COMPLIANCE_OFFLINE_ACTION_SETTINGS_ID:
				retType = "vnd.android.cursor.item/agent-compliance-offile-action-setting";
				break;
			case COMPLIANCE_OFFLINE_RULE:
				retType = "vnd.android.cursor.dir/agent-compliance-offile-rule";
				break;
			case COMPLIANCE_OFFLINE_RULE_ID:
				retType = "vnd.android.cursor.item/agent-compliance-offile-rule";
				break;
			case COMPLIANCE_OFFLINE_RULE_SETTINGS:
				retType = "vnd.android.cursor.dir/agent-compliance-offile-rule-setting";
				break;
			case COMPLIANCE_OFFLINE_RULE_SETTINGS_ID:
				retType = "vnd.android.cursor.item/agent-compliance-offile-rule-setting";
				break;
			case APPVPNMAPPING:
				retType = "vnd.android.cursor.dir/agent-appvpnmapping";
				break;
			case PRODUCT_STEP:
				retType = "vnd.android.cursor.item/agent-productstep";
				break;
			case PRODUCT_CONDITION:
				retType = "vnd.android.cursor.item/agent-condition";
				break;
			case APP_CONTROL:
				retType = "vnd.android.cursor.item/agent-appcontrol";
				break;
			case REGISTERED_APPS_TABLE:
				retType = "vnd.android.cursor.item/agent-registeredapps";
				break;
			case CUSTOM_ATTRIBUTE:
					retType = "vnd.android.cursor.item/agent-customattribute";
					break;
			case EVENT_ACTION:
				retType = "vnd.android.cursor.item/agent-eventaction";
				break;
			case EVENT:
				retType = "vnd.android.cursor.item/agent-event";
				break;
			case EVENT_GROUP:
				retType = "vnd.android.cursor.item/agent-eventgroup";
				break;
			case EVENT_LOG:
                retType = "vnd.android.cursor.item/agent-eventlog";
                break;

            case PROFILE_TARGET:
				retType = "vnd.android.cursor.dir/agent-profiletarget";
				break;

            case PROFILE_PAYLOAD:
				retType = "vnd.android.cursor.dir/agent-profilepayload";
				break;
			case FILE_SYNC_FILE_ENTITY:
				retType = "vnd.android.cursor.item/agent-fsfileentity";
				break;
			case FILE_SYNC_ACTION_MAPPING:
				retType = "vnd.android.cursor.item/agent-fsactionmapping";
				break;
			case FILE_SYNC_OPERATION_DATA:
				retType = "vnd.android.cursor.item/agent-fsoperationdata";
				break;
			case GEOPOST:
				retType = "vnd.android.cursor.dir/agent-geopost";
				break;
			case GEOPOST_ID:
				retType = "vnd.android.cursor.item/agent-geopost";
				break;
			case GEOPOSTPROFILE:
				retType = "vnd.android.cursor.dir/agent-geopostprofile";
				break;
			case GEOPOSTPROFILE_ID:
				retType = "vnd.android.cursor.item/agent-geopostprofile";
				break;
			case HOSTCERTIFICATE:
				retType = "vnd.android.cursor.dir/agent-hostcertificate";
				break;
			case HOSTCERTIFICATE_ID:
				retType = "vnd.android.cursor.item/agent-hostcertificate";
				break;
			case JOB:
				retType = "vnd.android.cursor.dir/agent-job";
				break;
			case JOB_ID:
				retType = "vnd.android.cursor.item/agent-job";
				break;
			case JOBPRODUCT:
				retType = "vnd.android.cursor.dir/agent-jobproduct";
				break;
			case JOBPRODUCT_ID:
				retType = "vnd.android.cursor.item/agent-jobproduct";
				break;
			case JOBSTATUS:
				retType = "vnd.android.cursor.dir/agent-jobstatus";
				break;
			case JOBSTATUS_ID:
				retType = "vnd.android.cursor.item/agent-jobstatus";
				break;
			case NOTIFICATION:
				retType = "vnd.android.cursor.dir/agent-notification";
				break;
			case NOTIFICATION_ID:
				retType = "vnd.android.cursor.item/agent-notification";
				break;
			case POLICYPRODUCT:
				retType = "vnd.android.cursor.dir/agent-policyproduct";
				break;
			case POLICYPRODUCT_ID:
				retType = "vnd.android.cursor.item/agent-policyproduct";
				break;
			case PROFILE:
				retType = "vnd.android.cursor.dir/agent-profile";
				break;
			case PROFILE_ID:
				retType = "vnd.android.cursor.item/agent-profile";
				break;
			case PROFILEGROUP:
				retType = "vnd.android.cursor.dir/agent-profilegroup";
				break;
			case PROFILEGROUP_ID:
				retType = "vnd.android.cursor.item/agent-profilegroup";
				break;
			case PROFILEGROUPSETTINGS:
				retType = "vnd.android.cursor.dir/agent-profilegroupsettings";
				break;
			case PROFILEGROUPSETTINGS_ID:
				retType = "vnd.android.cursor.item/agent-profilegroupsettings";
				break;

			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}
		return retType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		// Same readiness and caller checks as update and delete, but a refused insert returns null
		// instead of -1.
		if (!isDbReady())
		{
			Logger.debug("LanrilorProvider",
					"insert- > DB is not ready to access returning !!");
			return null;
		}

		if (!isCallerAuthorized(getContext())) // Check if the caller is auth'd
												// to access
		{
			return null;
		}

		waitForDbDelete();
		// Here waitForDbDelete runs before matching, so an unknown uri may first wait for a
		// pending deletion and then throw.
		int code = matchUriCode(uri, "getType");
		FlaggedBase db = getDatabase();
		String tableName = "shouldnt happen";
		Uri resultUri = null;

		// Only collection URIs are insertable; any id uri, the join code and the database-files
		// code reach default and throw.
		switch (code)
		{
			case ALARM:
			case APKINFO:
			case APPINFO:
			case CERTIFICATE:
			case COMPLIANCE:
			case GEOPOST:
			case GEOPOSTPROFILE:
			case HOSTCERTIFICATE:
			case JOB:
			case JOBPRODUCT:
			case JOBSTATUS:
			case NOTIFICATION:
			case POLICYPRODUCT:
			case PROFILE:
			case PROFILEGROUP:
			case PROFILEGROUPSETTINGS:
			case COMPLIANCE_OFFLINE:
			case COMPLIANCE_OFFLINE_ACTION:
			case COMPLIANCE_OFFLINE_ACTION_SETTINGS:
			case COMPLIANCE_OFFLINE_RULE:
			case COMPLIANCE_OFFLINE_RULE_SETTINGS:
			case APPVPNMAPPING:
			case PRODUCT_STEP:
			case PRODUCT_CONDITION:
			case APP_CONTROL:
			case REGISTERED_APPS_TABLE:
			case CUSTOM_ATTRIBUTE:
			case EVENT_ACTION:
			case EVENT:
			case EVENT_GROUP:
            case EVENT_LOG:
            case PROFILE_TARGET:
			case SUSPICIOUS_EVENT_ID:
            case PROFILE_PAYLOAD:
			case FILE_SYNC_FILE_ENTITY:
			case FILE_SYNC_ACTION_MAPPING:
			case FILE_SYNC_OPERATION_DATA:

				tableName = tableNames[code >> 12];

				 // Whatever row id the database returns is appended unchanged to the request uri;
				 // e.g. "event" with id 12 gives ".../event/12".
				 long rowID = db.insert(tableName, "foo", initialValues);

				// Extend the URI with the new row ID.
				resultUri = ContentUris.withAppendedId(uri, rowID);
				// Observers of the collection uri are notified, not observers of the returned row
				// uri.
				getContext().getContentResolver().notifyChange(uri, null);
				break;

			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}

		return resultUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs)
	{
		if (!isDbReady())
		{
			Logger.debug("LanrilorProvider",
					"DB is not ready to access returning !!");
			return -1;
		}

		if (!isCallerAuthorized(getContext())) // Check if the caller is auth'd
												// to access
		{
			return -1;
		}

		waitForDbDelete();
		int code = matchUriCode(uri, "getType");
		int count = 0;
		FlaggedBase db = getDatabase();
		String tableName = "shouldn't happen";

		// SUSPICIOUS_EVENT_ID and the join code are absent from this switch, so updating those
		// URIs throws.
		switch (code)
		{
			case ALARM:
			case APKINFO:
			case APPINFO:
			case CERTIFICATE:
			case COMPLIANCE:
			case GEOPOST:
			case GEOPOSTPROFILE:
			case HOSTCERTIFICATE:
			case JOB:
			case JOBPRODUCT:
			case JOBSTATUS:
			case NOTIFICATION:
			case POLICYPRODUCT:
			case PROFILE:
			case PROFILEGROUP:
			case PROFILEGROUPSETTINGS:
			case COMPLIANCE_OFFLINE:
			case COMPLIANCE_OFFLINE_ACTION:
			case COMPLIANCE_OFFLINE_ACTION_SETTINGS:
			case COMPLIANCE_OFFLINE_RULE:
			case COMPLIANCE_OFFLINE_RULE_SETTINGS:
			case APPVPNMAPPING:
			case PRODUCT_STEP:
			case PRODUCT_CONDITION:
			case APP_CONTROL:
			case REGISTERED_APPS_TABLE:
			case CUSTOM_ATTRIBUTE:
			case EVENT_ACTION:
			case EVENT:
			case EVENT_GROUP:
			case EVENT_LOG:
            case PROFILE_TARGET:
            case PROFILE_PAYLOAD:
			case FILE_SYNC_FILE_ENTITY:
			case FILE_SYNC_ACTION_MAPPING:
			case FILE_SYNC_OPERATION_DATA:
				tableName = tableNames[code >> 12];

				count = db.update(tableName, values, where, whereArgs);
				break;

			case ALARM_ID:
			case APKINFO_ID:
			case APPINFO_ID:
			case CERTIFICATE_ID:
			case COMPLIANCE_ID:
			case GEOPOST_ID:
			case GEOPOSTPROFILE_ID:
			case HOSTCERTIFICATE_ID:
			case JOB_ID:
			case JOBPRODUCT_ID:
			case JOBSTATUS_ID:
			case NOTIFICATION_ID:
			case POLICYPRODUCT_ID:
			case PROFILE_ID:
			case PROFILEGROUP_ID:
			case PROFILEGROUPSETTINGS_ID:
				// Updates the single row whose id is path segment 1; e.g. "profileGroup/3" gives
				// 0xE002 >> 12 = 14, "profileGroup", and passes "3" with the where string "_id".
				tableName = tableNames[code >> 12];
				count = db.update(tableName, values, "_id", new String[]{uri
						.getPathSegments().get(1)});

				break;

			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}

		// Notifies after every handled update, even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Determine whether or not this caller is authorized to access this
	 * provider.
	 * <p>
	 * A caller is always allowed if it is in the same application; otherwise
	 * its package has to be accepted by the signature verifier.
	 * </p>
	 * 
	 * @param context
	 * @return true if caller authorized
	 */
	private boolean isCallerAuthorized(Context context) {
		// Only the first package registered for the calling uid is examined: it passes when it
		// equals this app's package ignoring case, otherwise when the verifier accepts its
		// signature. A uid with no packages, or a rejected package, is logged and refused.
		int iCallingUid = Binder.getCallingUid();
		String[] sPackages = context.getPackageManager().getPackagesForUid(iCallingUid);
		if (sPackages != null)
		{
			// Check that the package is ours.
			if (sPackages[0].equalsIgnoreCase(context.getPackageName()))
				return true;
			
			// Otherwise ask the verifier whether the package is authorized.
			boolean bStatus = signatureVerifier.isSignatureAuthorized(sPackages[0], context.getPackageManager());
			if (bStatus)
				return bStatus;
		}

		Logger.error("unauthorized access");
		return false;
	}

	/**
	 * Looks up the package's stored public key in appinfo, or through the service when the
	 * database is not ready, and lets the verifier judge the pair; without a matching row the key
	 * stays at its initial value.
	 */
	private boolean isAppAuthorized(String sPackageName)
	{
		String sPackageKey = "";
		Cursor c = queryAppInfo(sPackageName);
		if (c != null)
		{
			if (c.moveToFirst())
			{
				// Reads only the first matching row, and the cursor is closed before the verifier
				// runs.
				sPackageKey = c.getString(c.getColumnIndex("apppublickey"));
			}
			c.close();
		}
		
		return signatureVerifier.isKeyAuthorized(sPackageName, sPackageKey, getContext().getPackageManager());
	}

	/**
	 * Produces a cursor with columns apppkgname and apppublickey for one package, from the local
	 * database when isDbReady() is true and from the adapter service otherwise; either source can
	 * yield null or no rows.
	 */
	private Cursor queryAppInfo(String sPackageName)
	{
		String[] sProjection = { "apppkgname", 
								 "apppublickey" };
		
		// isDbReady() always returns true in this class, so the service path is taken only when a
		// subclass overrides it.
		if (isDbReady())
		    return queryAppInfoFromDb(sPackageName,sProjection);
		else
			return queryAppInfoFromService(sPackageName,sProjection);

	}
	/**
	 * Builds a one-row in-memory cursor from the adapter's record; it returns null when the
	 * adapter cannot be created, the package is unknown, or its public key is null or empty.
	 */
	private Cursor queryAppInfoFromService(String sPackageName, String[] sProjection)
	{
		int serviceType = 2;
		InsecureApplicationDbAdapter appDbAdapter = (InsecureApplicationDbAdapter)InsecureDbAdapterFactory.create(serviceType, getContext());
		if (appDbAdapter != null)
		{
			ApplicationInformation appInfo = appDbAdapter.getApp(getContext(), sPackageName);
			if (appInfo != null && !TextUtils.isEmpty(appInfo.getPublicKey()))
			{
				MatrixCursor cursor = new MatrixCursor(sProjection);
				cursor.addRow(new Object[] { sPackageName, appInfo.getPublicKey()});
				return cursor;
			}
		}
		return null;
	}

	/**
	 * Selects appinfo rows whose apppkgname equals the package, bound as a ? argument rather than
	 * spliced into the SQL.
	 */
	private Cursor queryAppInfoFromDb(String sPackageName, String[] sProjection)
	{
		FlaggedBase db = getDatabase();
		String sSelection = String.format("%s = ?", "apppkgname");
		String[] sSelectionArgs = { sPackageName };
		Cursor c = db.queryFull("appinfo", sProjection, sSelection, sSelectionArgs, null, null, null);
		return c;
	}


	/**
	 * Invoked through WorkspaceNotifier when listeners are notified, as delete does for
	 * deleteDbFilesUri.
	 */
	@Override
	public void onChanged()
	{
		deleteDatabase2();
	}

	/**
	 * A subclass may override this to report readiness; when false, query returns empty cursors,
	 * insert returns null, and delete and update return -1.
	 */
	protected boolean isDbReady()
	{
		return true;
	}
	
	protected void deleteDatabase2() {
		// The steps below run between AbstractSQLDBHelper.lock() and unlock(), the latter in
		// finally so it runs even when a step throws.
		AbstractSQLDBHelper.lock();
		try
		{
			Context c = getContext();
			// Context.deleteDatabase returns false when nothing was deleted; the remaining steps
			// run either way.
			boolean r = c.deleteDatabase("LanriLorDB");
			if (r)
			{
				Logger.debug("LanriLorDb: files deleted ");
			}
			// The handle is closed after the file is deleted and left null; the flag is lowered
			// before notifyAll so woken waiters see the deletion finished.
			if(database != null) {
				database.close();
			}
			database = null;
			dbDeleting = false;
			synchronized(dbLock) {
				dbLock.notifyAll();
			}

		}
		catch (Exception e)
		{
			// Any exception is logged and not rethrown.
			Logger.error("Awdb: AirWatchdb deletion error ");
		}
		finally
		{
			AbstractSQLDBHelper.unlock();
		}
	}
}
