/*
 * Loads and keeps the launcher's desktop model: shortcuts, folders and widgets read from the
 * favorites content provider, plus an app list built from the app catalog and from installed
 * launcher activities. Work runs on two static background HandlerThreads. loaderHandler handles
 * desktop loads, hot-seat updates and posted database writes. catalogHandler handles catalog
 * loads, workspace items, package updates and model resets. Results reach the UI as runnables
 * posted to MainThreadExecutor, which call the LauncherCallbacks held through a weak reference and
 * usually drop the result if those callbacks were replaced in the meantime. A broadcast receiver
 * turns package and notification intents into PackageUpdateTask, HotSeatUpdateTask or loader runs,
 * and loadLock and catalogLock guard task creation and the callbacks reference.
 */
package com.lanrilor.launcher;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.bizlib.appmanagement.AppManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appcatalog.AppDownloader;
import com.lanrilor.workspace.appcatalog.GetManagedAppsListMessage;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.AppRecord;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.utility.UiUtils;
import com.lanrilor.workspace.WorkspaceNotifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LauncherModel
{
	 /**
	  * Implemented by the UI. Most methods are called inside runnables posted to mainExecutor, but
	  * getCurrentScreen is called directly on the loader thread from bindItems, and
	  * isWorkspaceReady on whatever thread runs onReceive2.
	  */
	 public interface LauncherCallbacks
	 {
	     public void onLoadStarted();
	     /**
	      * start is inclusive and end exclusive over the shared shortcuts list, for example start
	      * 6 and end 12 for the second batch of six.
	      */
	     public void bindItemsRange(List<ItemInfo> shortcuts, int start, int end);
	     public void onLoadFinished();
	     public void bindFolders(Map<Long, BaseItem> folders);
	     public void bindWidget(LauncherAppWidgetInfo widget);
	     public void bindBookmarks(List<ShortcutInfo> apps);
	     public void bindAllApps(List<AppEntry> apps);
	     /**
	      * bindAppsRemoved gets true here for every removal except OPERATION_ADVANCED_REMOVE_APP,
	      * which is used for packages on unavailable external storage.
	      */
	     public void bindAppsRemoved(List<AppEntry> apps, boolean permanent);
	     public void bindAppsUpdated(List<AppEntry> apps);
	     /**
	      * Every call in this file passes false for fromFileSync.
	      */
	     public void bindAppsAdded(List<AppEntry> apps, boolean fromFileSync);
	     public void bindHotSeatUpdate(boolean isInstalled, String packageName);
	     public int getCurrentScreen();
	     public void onNotificationChanged();
	     public boolean isWorkspaceReady();
	     public boolean isAllAppsVisible();
	 }

    /**
     * Used with post for ordered UI work and with postIdle for work that should wait until the
     * main thread's queue is idle.
     */
    private MainThreadExecutor mainExecutor;
    private final WorkspaceApp context;
    /**
     * Held weakly so the model does not keep the UI alive. Readers check get() for null, and
     * posted results compare their captured target with callbacks.get() so results meant for
     * replaced callbacks are dropped.
     */
    private WeakReference<LauncherCallbacks> callbacks;
    /**
     * Accumulates app entries. PackageUpdateTask swaps out its workspaceItems, removedItems and
     * updatedItems lists after each run, so each run reports only its own changes.
     */
    private AppListManager modelHelper;
    private ModelResetTask modelResetTask;
    private BroadcastReceiver receiver;

    /**
     * Static, so every model instance shares one loader thread. Database writes posted by
     * moveItemInDatabase and deleteItem run in order with DesktopLoader runs on it.
     */
    private static final HandlerThread loaderThread = new HandlerThread("launcher-loader");
    /**
     * Catalog loads, workspace-item loads, package updates and model resets all run here one at a
     * time, so they never touch modelHelper concurrently with each other.
     */
    private static final HandlerThread catalogThread = new HandlerThread("app-catalog-loader");
    private static final Handler loaderHandler;
    private static final Handler catalogHandler;
    /**
     * Collator for the default locale, used so titles sort by locale rules rather than by raw
     * character codes.
     */
    private static final Collator collator;

    /**
     * Orders AppEntry objects by title with the collator. Both titles must be non-null, because
     * toString is called on each.
     */
    public static final Comparator<AppEntry> titleComparator;

    private IconCache iconCache;
    /**
     * The last catalog loader posted; the loader clears it at the end of its run if it is still
     * the current one.
     */
    private AppCatalogLoader appCatalogTask;
    /**
     * Non-null while a WorkspaceItemsLoader is queued or running, which stops startItemsLoader
     * from queuing a second one; the loader clears it at the end of run.
     */
    private WorkspaceItemsLoader iconTask;
    /**
     * Shared results of DesktopLoader, cleared at the start of each load on the loader thread.
     * bindItems passes these same list and map objects to the UI, which reads them on the main
     * thread.
     */
    final List<ItemInfo> shortcuts;
    final List<LauncherAppWidgetInfo> widgets;
    /**
     * Keyed by database id. Holds folders created by getOrCreateFolder, including folders created
     * only because a child row named them as its container.
     */
    final Map<Long, BaseItem> itemsById;
    /**
     * Built once in the constructor from the package manager's default activity icon and used
     * wherever an icon cannot be resolved or decoded.
     */
    private Bitmap defaultIcon;

	/**
	 * Each HandlerThread must be started before getLooper, which returns null for a thread that is
	 * not alive, so the start calls come first.
	 */
	static
	{
        loaderThread.start();
        catalogThread.start();
        loaderHandler = new Handler(LauncherModel.loaderThread.getLooper());
        catalogHandler = new Handler(LauncherModel.catalogThread.getLooper());
        collator = Collator.getInstance();
        // Raw anonymous Comparator, so compare casts its arguments; any element that is not an
        // AppEntry throws ClassCastException.
        titleComparator = new Comparator()
        {
            @Override
			public int compare(Object o1, Object o2)
            {
                return compareTitles((AppEntry)o1, (AppEntry)o2);
            }

            public final int compareTitles(AppEntry a, AppEntry b)
            {
                return LauncherModel.collator.compare(a.title.toString(), b.title.toString());
            }
        };
    }

    /**
     * Registers one receiver twice: with the application context for the agent notification
     * action, and with LocalBroadcastManager for the notification-read action. Both filters match
     * only those two notification actions.
     */
    LauncherModel(WorkspaceApp app, final IconCache iconCache)
    {
        loadFinished = false;
        mainExecutor = new MainThreadExecutor();
        shortcuts = new ArrayList<ItemInfo>();
        widgets = new ArrayList<LauncherAppWidgetInfo>();
        itemsById = new HashMap<Long, BaseItem>();
        receiver = new BroadcastReceiver()
        {
            @Override
			public void onReceive(Context context, Intent intent)
            {
                // Delegates to onReceive2 so the same handling can be called directly with package
                // and external-application intents, which the filters registered here do not
                // match.
                onReceive2(context, intent);
            }
        };
        context = app;
        modelHelper = new AppListManager(iconCache);
        this.iconCache = iconCache;
        defaultIcon = IconUtils.createIconBitmap(app.getPackageManager().getDefaultActivityIcon(), app);
        app.registerReceiver(receiver, new IntentFilter("com.lanrilor.agent.action.notification"));
        final IntentFilter updateFilter = new IntentFilter("com.lanrilor.workspace.action.NOTIFICATION_READ");
        LocalBroadcastManager.getInstance(WorkspaceApp.getInstance()).registerReceiver(receiver, updateFilter);
    }

    public Bitmap getDefaultIcon()
    {
        return Bitmap.createBitmap(defaultIcon);
    }

    /**
     * A container of -1 marks an item that has no database row yet, so it is inserted without a
     * change notification; any other value means the row exists and only its position is
     * rewritten.
     */
    static void addOrMoveItem(Context context, ItemInfo item, long container, int screen, int x, int y)
    {
        if(item.container == -1L)
            insertItem(context, item, container, screen, x, y, false);
        else
        	moveItemInDatabase(context, item, container, screen, x, y);
    }

    /**
     * Updates the in-memory item at once on the calling thread but posts the database write to
     * loaderHandler, so writes run in posting order behind any queued loader work. The URI is
     * built with notify set to false.
     */
    static void moveItemInDatabase(final Context context, final ItemInfo item, final long container, final int screen, final int cellX, final int cellY)
    {
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        final Uri uri = LauncherSettings.Favorites.getContentUri(item.id, false);
        final ContentValues values = new ContentValues();
        final ContentResolver cr = context.getContentResolver();
        values.put("container", item.container);
        values.put("cellX", item.cellX);
        values.put("cellY", item.cellY);
        values.put("screen", item.screen);
        LauncherModel.loaderHandler.post(new Runnable()
        {
            @Override
			public void run()
            {
                cr.update(uri, values, null, null);
            }
        });
    }

    /**
     * True when at least one favorites row has exactly this title and the intent's toUri(0)
     * string; both must match character for character. The cursor is closed in finally even when
     * moveToFirst throws.
     */
    static boolean hasFavorite(Context context, String title, Intent intent)
    {
        Cursor c;
        
        c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, new String[] {
            "title", "intent"
        }, "title=? and intent=?", new String[] {
            title, intent.toUri(0)
        }, null);
        
        
        try
        {
            return c.moveToFirst();
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Rewrites a home-screen placeholder for a package that has just been installed. The
     * placeholder is found by title plus a download intent built the same way createAppItem builds
     * it, then gets the real launch intent, label and icon. If the package has no launch intent,
     * every row with that title is deleted.
     */
    static void updateShortcutForPackage(Context context, String packageName, boolean isBlob)
    {
        String name;
        Intent intent;
        ContentResolver cr;
        ContentValues values;

        cr = context.getContentResolver();
        
        name = null;
		
		// isBlob selects the APP_DOWNLOAD_ACTION intent, the one createAppItem gives enterprise
		// apps; otherwise the market download intent is used, matching market apps.
		if (isBlob)
		{
			name = AppCatalog.getAppLabel(packageName);
			intent = new Intent("com.lanrilor.workspace.APP_DOWNLOAD_ACTION");
		}
		else
		{
			// The label is looked up in order: catalog label, then the formatted browser, inbox or
			// content-locker string with the company name. An unmatched package leaves name null,
			// so the method only logs.
			if (AppCatalog.isAppCataloged(packageName))
			{
				name = AppCatalog.getAppLabel(packageName);
			}
			else
			if (packageName.equalsIgnoreCase(WorkspaceNotifier.getBrowserPackage()))
			{
				name = WorkspaceApp.getInstance().getString(R.string.lanrilor_browser, new Object[] {
				WorkspaceApp.getInstance().getResources().getString(R.string.company_name)
				});
			}
			else
			if (packageName.equalsIgnoreCase(WorkspaceNotifier.getEmailPackage()))
			{
				name = WorkspaceApp.getInstance().getString(R.string.lanrilor_inbox, new Object[] {
				WorkspaceApp.getInstance().getResources().getString(R.string.company_name)
				});
			}
			else
			if (packageName.equalsIgnoreCase(WorkspaceNotifier.getContentLockerPackage()))
			{
				name = WorkspaceApp.getInstance().getString(R.string.lanrilor_contentlocker, new Object[] {
				WorkspaceApp.getInstance().getResources().getString(R.string.company_name)
				});
			}
			intent = new Intent("com.lanrilor.workspace.MARKET_APP_DOWNLOAD_ACTION");
		}
            
		// toUri(0) includes extras, so the packageName extra is needed for the where-clause string
		// to match the intent createAppItem stored for a non-installed app.
		intent.putExtra("packageName", packageName);
		values = new ContentValues();

		// Both branches above assign intent, so in practice this test only depends on name.
		if (name != null && intent != null)
		{	
			Bitmap bmp;
			final PackageManager packageManager = context.getPackageManager();
        
			try
			{
				// Packages with a workspace launcher get the workspace launch intent; others get
				// the package manager's launch intent, which is null when the package has no
				// launcher activity.
				final Intent launchIntent = WorkspaceNotifier.hasWorkspaceLauncher(packageName) ? LaunchIntents.getWorkspaceLaunchIntent(packageName) : packageManager.getLaunchIntentForPackage(packageName);
				// Throws NameNotFoundException when the package is not installed; the catch below
				// then logs and nothing is written.
				final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        			
				if (launchIntent != null)
				{	
					values.put("intent", launchIntent.toUri(0));
					values.put("title", applicationInfo.loadLabel(packageManager).toString());
					values.put("iconType", 1);
					values.put("iconPackage", packageName);
					bmp = IconUtils.createIconBitmap(packageManager.resolveActivity(launchIntent, 0).activityInfo.loadIcon(packageManager), context);

					if (bmp != null)
						values.put("icon", toPngBytes(bmp));

					// Only rows still holding the placeholder title and download intent are
					// matched; their title is replaced by the installed label, so a second call
					// for the same package finds nothing to update.
					cr.update(LauncherSettings.Favorites.CONTENT_URI, values, "title=? and intent=?", new String[] {
						name, intent.toUri(0)
					});
				}
				else
					cr.delete(LauncherSettings.Favorites.CONTENT_URI, "title=?", new String[] {
                            name
                    	});
			}
			catch (android.content.pm.PackageManager.NameNotFoundException e)
			{
				Log.i("AwWorkspace", (new StringBuilder()).append("Unable to add favorite: ").append(packageName).toString(), e);
			}
		}
		else
		{
			Logger.error("error updateGhostShortcutIconAndTitleIfAny");
		}
    }

    /**
     * Rebuilds the settings icon from the bundled drawable through IconUtils.createSettingsIcon
     * and stores it as PNG in every favorites row whose intent equals the settings item's intent.
     * onReceive2 calls it on each notification change, and the write is synchronous.
     */
    public void updateSettingsIcon(Context context)
    {
    	Logger.info("Updating settings icon in Workspace Screen");
        ContentValues settingsIconContentValues = new ContentValues();
        final ContentResolver cr = context.getContentResolver();
        Intent settingsIntent = createSettingsItem().intent;
        Bitmap settingsIcon = BitmapFactory.decodeResource(WorkspaceApp.getInstance().getResources(), R.drawable.workspace_setting);
        BitmapDrawable settingsDrawable = new BitmapDrawable(WorkspaceApp.getInstance().getResources(), settingsIcon);
        settingsIconContentValues.put("icon", toPngBytes(IconUtils.createSettingsIcon(WorkspaceApp.getInstance(), settingsDrawable)));
        cr.update(LauncherSettings.Favorites.CONTENT_URI, settingsIconContentValues, "intent=?", new String[] {settingsIntent.toUri(0)});
    }

    /**
     * Rewrites the stored intent of item types 0 and 1 whose component package has a workspace
     * launcher, giving the component class a "_WS" suffix; for example class a.b.Main becomes
     * a.b.Main_WS in the same package. Rows in container -101, other item types and unparseable
     * intents are left as they are.
     */
    public static void upgradeWorkspaceIntents()
    {
        final ContentResolver cr = WorkspaceApp.getInstance().getContentResolver();
        Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, null, null, null, null);
        
        if (c != null)
        {
            int idIndex = c.getColumnIndexOrThrow("_id");
            int intentIndex = c.getColumnIndexOrThrow("intent");
            int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
            int containerIndex = c.getColumnIndexOrThrow("container");
            
            try
            {
                while (c.moveToNext())
                {
                    int itemType = c.getInt(itemTypeIndex);
                    int container = c.getInt(containerIndex);
                    if (-101 != container && (1 == itemType || itemType == 0))
                    {
                        String intentDescription = c.getString(intentIndex);
                        Intent intent = null;
                        try
                        {
                            intent = Intent.parseUri(intentDescription, 0);
                        }
                        catch (URISyntaxException e)
                        {
                            Logger.error("Exception in parsing intent", e);
                        }
                        if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName() != null && WorkspaceNotifier.hasWorkspaceLauncher(intent.getComponent().getPackageName()))
                        {
                            final Intent launchIntent = LaunchIntents.createLaunchIntent(intent.getComponent().getPackageName());
                            launchIntent.setComponent(new ComponentName(intent.getComponent().getPackageName(), (new StringBuilder()).append(intent.getComponent().getClassName()).append("_WS").toString()));
                            // The flag value replaces every flag on the new launch intent, so
                            // flags set by createLaunchIntent are not kept.
                            launchIntent.setFlags(0x10208000);
                            ContentValues values = new ContentValues();
                            values.put("intent", launchIntent.toUri(0));
                            // Updates by _id so only the row under the cursor changes, even when
                            // several rows share the same intent.
                            cr.update(LauncherSettings.Favorites.CONTENT_URI, values, "_id=?", new String[] {
                                String.valueOf(c.getInt(idIndex))
                            });
                        }
                    }
                }
            }
            finally
            {
                c.close();
            }
        }
    }

    /**
     * Makes two passes in one cursor walk. Web clips (type 10) whose title no longer maps to a
     * catalog URL are deleted, and shortcut rows for launcher packages get iconPackage set to
     * their component package. That column is what OPERATION_REMOVE_APP deletes by.
     */
    public static void cleanupShortcuts()
    {
        final ContentResolver cr = WorkspaceApp.getInstance().getContentResolver();
        Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, null, null, null, null);
        
        if (c != null)
        {
            int idIndex = c.getColumnIndexOrThrow("_id");
            int intentIndex = c.getColumnIndexOrThrow("intent");
            int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
            int titleIndex = c.getColumnIndex("title");
            try
            {
                while (c.moveToNext())
                {
                    int itemType = c.getInt(itemTypeIndex);
                    if (10 == itemType)
                    {
                        // Web clips whose catalog entry is gone are removed
                        String title = c.getString(titleIndex);
                        String url = AppCatalog.getWebClipUrl(title);
                        // Deletes by title only, so any other row with the same title is removed
                        // too, whatever its type.
                        if (url == null || url.length() == 0)
                            cr.delete(LauncherSettings.Favorites.CONTENT_URI, "title=?", new String[] {
                                title
                            });
                    }
                    else
                    if (1 == itemType || itemType == 0)
                    {
                        String intentDescription = c.getString(intentIndex);
                        Intent intent = null;
                        try
                        {
                            intent = Intent.parseUri(intentDescription, 0);
                        }
                        catch (URISyntaxException e)
                        {
                            Logger.error("Exception in parsing intent", e);
                        }
                        if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName() != null && WorkspaceNotifier.isLauncherPackage(intent.getComponent().getPackageName()))
                        {
                        	ContentValues values = new ContentValues();
                            values.put("iconPackage", intent.getComponent().getPackageName());
                            // Setting iconPackage is idempotent, so running this cleanup again
                            // rewrites the same value.
                            cr.update(LauncherSettings.Favorites.CONTENT_URI, values, "_id=?", new String[] {
                                String.valueOf(c.getInt(idIndex))
                            });
                        }
                    }
                }
            }
            finally
            {
                c.close();
            }
        }
    }

    /**
     * The query already restricts itemType to 2, so the switch only ever takes the folder branch.
     * Returns null when no folder row has that id. The folder is registered in the given map
     * through getOrCreateFolder, so a second call returns the same object refreshed from the
     * database.
     */
    BaseItem loadItem(Context context, Map<Long, BaseItem> folders, long itemId)
    {
        BaseItem item = null;
        Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null, "_id=? and (itemType=?)", new String[] {
            String.valueOf(itemId), String.valueOf(2)
        }, null);
        try
        {
            if (!c.moveToFirst())
                return item;
            int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
            int titleIndex = c.getColumnIndexOrThrow("title");
            int containerIndex = c.getColumnIndexOrThrow("container");
            int screenIndex = c.getColumnIndexOrThrow("screen");
            int cellXIndex = c.getColumnIndexOrThrow("cellX");
            int cellYIndex = c.getColumnIndexOrThrow("cellY");
            switch (c.getInt(itemTypeIndex))
            {
            case 2:
                item = getOrCreateFolder(folders, itemId);
                break;
            }
            item.title = c.getString(titleIndex);
            item.id = itemId;
            item.container = c.getInt(containerIndex);
            item.screen = c.getInt(screenIndex);
            item.cellX = c.getInt(cellXIndex);
            item.cellY = c.getInt(cellYIndex);
        }
        finally
        {
            c.close();
        }
        return item;
    }

    /**
     * Sets the position, serializes the whole item and inserts synchronously on the caller's
     * thread. notify selects the URI that sends change notifications. The new id is path segment 1
     * of the returned URI, for example 42 from favorites/42. A null result leaves item.id
     * unchanged, and a non-numeric segment throws NumberFormatException.
     */
    static void insertItem(Context context, ItemInfo item, long container, int screen, int cellX, int cellY, boolean notify)
    {
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        item.toContentValues(values);
        Uri result = cr.insert(notify ? LauncherSettings.Favorites.CONTENT_URI : LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFY, values);
        if (result != null)
            item.id = Integer.parseInt((String)result.getPathSegments().get(1));
    }

    /**
     * Synchronous full-row rewrite by id, with change notification off.
     */
    static void updateItem(Context context, ItemInfo item)
    {
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        item.toContentValues(values);
        cr.update(LauncherSettings.Favorites.getContentUri(item.id, false), values, null, null);
    }

    /**
     * The URI is computed from item.id before posting, so later changes to the item do not affect
     * which row the loader thread deletes.
     */
    public static void deleteItem(Context context, ItemInfo item)
    {
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = LauncherSettings.Favorites.getContentUri(item.id, false);
        LauncherModel.loaderHandler.post(new Runnable()
        {
            @Override
			public void run()
            {
                cr.delete(uri, null, null);
            }
        });
    }

    /**
     * Deletes the folder row, then every row whose container equals the folder id. Both run
     * synchronously and only reach the folder's direct children.
     */
    static void deleteFolder(Context context, FolderInfo folder)
    {
        ContentResolver cr = context.getContentResolver();
        cr.delete(LauncherSettings.Favorites.getContentUri(folder.id, false), null, null);
        cr.delete(LauncherSettings.Favorites.CONTENT_URI, (new StringBuilder()).append("container=").append(folder.id).toString(), null);
    }

    /**
     * Tasks already posted keep their captured target, which no longer equals callbacks.get(), so
     * their results are dropped.
     */
    public void setCallbacks(LauncherCallbacks callbacks)
    {
        synchronized(loadLock)
        {
            this.callbacks = new WeakReference<LauncherCallbacks>(callbacks);
        }
    }

    /**
     * Turns package and notification intents into model tasks. Package actions map to
     * PackageUpdateTask codes: added becomes 1, removed becomes 3, and changed stays 2. A removal
     * during a replace becomes 0, which is ignored. For example, an app update sends
     * PACKAGE_REMOVED with REPLACING true, which is ignored, then PACKAGE_ADDED with REPLACING
     * true, which keeps 2 and refreshes the package.
     */
    public void onReceive2(Context context, Intent intent)
    {
        WorkspacePreferences pref = WorkspacePreferences.getInstance();
        if(intent == null || !pref.isDeviceEnrolled())
        {
        	Logger.error("Receiver.onReceive: start; intent is null or not enrolled");
            return;
        }
        // Enrollment is already known to be true here, so this returns whenever the
        // upgrade-manager version is 2 or lower.
        if(pref.getUpgradeManagerVersion() <= 2 && pref.isDeviceEnrolled())
            return;
        String action = intent.getAction();
        int action_type = 2;
        if("android.intent.action.PACKAGE_CHANGED".equals(action) || "android.intent.action.PACKAGE_REMOVED".equals(action) || "android.intent.action.PACKAGE_ADDED".equals(action))
        {
            // The package name is the scheme-specific part of the package data URI; an intent with
            // no data throws here.
            String s = intent.getData().getSchemeSpecificPart();
            boolean is_replacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
            if(s == null || s.length() == 0)
                return;
            WorkspacePreferences pref2 = WorkspacePreferences.getInstance();
            if(!pref2.isDeviceEnrolled())
                return;
            // A changed package, or one added while replacing, keeps the update type
            if(!"android.intent.action.PACKAGE_CHANGED".equals(action))
            {
                if("android.intent.action.PACKAGE_REMOVED".equals(action))
                {
                    if(!is_replacing)
                    {
                        // The removal path passes true and the install path below passes false as
                        // the first argument. Both are posted only for whitelisted packages and
                        // only when no replace is in progress.
                        if (AppManager.isPackageWhitelisted(s))
                            runHotSeatTask(new HotSeatUpdateTask(true, s));
                        String pref_value = pref2.getPersonalFavouriteHomeAppId();
                        // Clears the stored personal favourite home app id, compared
                        // case-insensitively, when that package is fully removed.
                        if(s.equalsIgnoreCase(pref_value))
                            pref2.setPersonalFavouriteHomeAppId("");
                        action_type = 3;
                    }
                    else
                        action_type = 0;
                } else
                if("android.intent.action.PACKAGE_ADDED".equals(action))
                {
                    if(!is_replacing)
                    {
                        if (AppManager.isPackageWhitelisted(s))
                        	runHotSeatTask(new HotSeatUpdateTask(false, s));
                        action_type = 1;
                    }
                } else
                    action_type = 0;
            }
            // Only packages listed by WorkspaceNotifier or whitelisted are passed to the model.
            if(action_type != 0 && (WorkspaceNotifier.getPackageNames().contains(s) || AppManager.isPackageWhitelisted(s)))
            {
                runPackageTask(new PackageUpdateTask(action_type, new String[] {
                    s
                }));
                // Adds and removals raise the new-managed-apps flag; in-place updates (code 2) do
                // not.
                if(action_type == 1 || action_type == 3)
                    pref2.setNewManagedAppsDataAvailable(true);
            }
        } else
        if("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE".equals(action))
        {
            // Every package on newly available storage is treated as added, without the list or
            // whitelist filter used above.
            String packages[] = intent.getStringArrayExtra("android.intent.extra.changed_package_list");
            runPackageTask(new PackageUpdateTask(1, packages));
            // A full desktop reload starts when no UI is attached or the UI reports its workspace
            // is not ready. startLoader then does nothing if the callbacks are absent.
            boolean flag = callbacks == null || callbacks.get() == null || !((LauncherCallbacks)callbacks.get()).isWorkspaceReady();
            if(flag)
                startLoader(this.context, false);
        } else
        if("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE".equals(action))
        {
            String packages[] = intent.getStringArrayExtra("android.intent.extra.changed_package_list");
            // Code 4 only removes the packages from modelHelper and reports them as removed with
            // permanent false; their favorites rows stay in the database.
            runPackageTask(new PackageUpdateTask(4, packages));
        } else
        if(("com.lanrilor.agent.action.notification".equals(action) || "com.lanrilor.workspace.action.NOTIFICATION_READ".equals(action)) && WorkspacePreferences.getInstance().isDeviceEnrolled())
        {
            if(callbacks != null && callbacks.get() != null)
                ((LauncherCallbacks)callbacks.get()).onNotificationChanged();
            updateSettingsIcon(context);
            Logger.info("Received new notification or deleted notification or read a notification");
        }
    }

    /**
     * Does nothing without live callbacks. A running loader is cancelled, and its high priority
     * carries over, so a launch-time load is not demoted by a later request. The new loader is
     * queued on loaderHandler behind any work already posted there.
     */
    public void startLoader(Context context, boolean isLaunching)
    {
        synchronized(loadLock)
        {
            if(callbacks != null && callbacks.get() != null)
            {
                DesktopLoader oldTask = loadTask;
                if(oldTask != null)
                {
                    if(oldTask.isHighPriority())
                        isLaunching = true;
                    oldTask.cancel();
                }
                loadTask = new DesktopLoader(context, isLaunching);
                loaderHandler.post(loadTask);
            }
        }
    }

    /**
     * Cancelling makes the loader stop reading rows, wakes it if it is waiting for the main
     * thread, and makes its pending bind runnables do nothing.
     */
    public void stopLoader()
    {
        synchronized(loadLock)
        {
            if(loadTask != null)
                loadTask.cancel();
        }
    }

    /**
     * Unlike the other starters this takes no lock, so it should be called from a single thread.
     */
    public void startItemsLoader(Context context)
    {
        if(callbacks != null && callbacks.get() != null && iconTask == null)
        {
            iconTask = new WorkspaceItemsLoader(context);
            catalogHandler.post(iconTask);
        }
    }

    /**
     * Does not cancel an earlier catalog loader; several can be queued and then run one after
     * another on the catalog thread, each rebuilding modelHelper.
     */
    public void startCatalogLoader(Context context, boolean downloadIcons)
    {
        synchronized(catalogLock)
        {
            if(callbacks != null && callbacks.get() != null)
            {
                appCatalogTask = new AppCatalogLoader(context, downloadIcons);
                catalogHandler.post(appCatalogTask);
            }
        }
    }

    /**
     * Posted to the catalog thread so the clear runs after any catalog or package task already
     * queued.
     */
    public void resetModel()
    {
        synchronized(catalogLock)
        {
            modelResetTask = new ModelResetTask();
            catalogHandler.post(modelResetTask);
        }
    }

    /**
     * Package updates share the catalog thread with catalog loads because both read and swap
     * modelHelper's lists.
     */
    void runPackageTask(PackageUpdateTask task)
    {
        catalogHandler.post(task);
    }

    void runHotSeatTask(HotSeatUpdateTask task)
    {
        loaderHandler.post(task);
    }

    /**
     * Without a cursor the icon comes only from the icon cache, then the default icon, and the
     * title only from the activity label, then the component class name.
     */
    public ShortcutInfo createItem(PackageManager pm, Intent intent, Context context)
    {
        return createItem(pm, intent, context, null, -1, -1);
    }

    /**
     * Returns null when the intent names no component; loadDatabaseItems then deletes that row.
     * The icon is tried in order: icon cache for the resolved activity, stored blob, default icon
     * with isBlank set. The title is tried in order: activity label, stored title, class name.
     * itemType is always set to 0.
     */
    public ShortcutInfo createItem(PackageManager manager, Intent intent, Context context, Cursor cursor, int iconIndex, int titleIndex)
    {
    	ShortcutInfo info = null;
    	Bitmap bmp;

    	info = new ShortcutInfo();
        bmp = null;
        ComponentName componentName = intent.getComponent();
        
        if(componentName != null)
        {
        	ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
        	
        	if(resolveInfo != null)
        		bmp = iconCache.getIcon(componentName, resolveInfo);
        	
        	if(bmp == null && cursor != null)
        		bmp = decodeIcon(cursor, iconIndex);
        	
            if(bmp == null)
            {
            	bmp = getDefaultIcon();
            	info.isBlank = true;
            }
            
            info.setIcon(bmp);
            
            if(resolveInfo != null)
            	info.title = resolveInfo.activityInfo.loadLabel(manager);
            
            if(info.title == null && cursor != null)
            	info.title = cursor.getString(titleIndex);
            
            if(info.title == null)
            	info.title = componentName.getClassName();
            
            info.itemType = 0;
    	}
        else
        	info = null;
        return info;
    }

    /**
     * Builds a type-1 item from stored columns. iconType 0 means a named resource: for launcher
     * packages it is loaded from that package's resources, then the stored blob, then the default.
     * iconType 1 means a stored bitmap, with customIcon true only when it decodes. Any other
     * iconType gets the default icon.
     */
    private ShortcutInfo createItemFromCursor(Cursor cursor, Context ctx, int iconTypeIndex, int iconPackageIndex, int iconResourceIndex, int iconIndex, int titleIndex)
    {
        Bitmap icon = null;
        ShortcutInfo info = new ShortcutInfo();
        info.itemType = 1;
        info.title = cursor.getString(titleIndex);
        int iconType = cursor.getInt(iconTypeIndex);
        switch(iconType)
        {
        case 0:
            String packageName = cursor.getString(iconPackageIndex);
            String resourceName = cursor.getString(iconResourceIndex);
            PackageManager packageManager = ctx.getPackageManager();
            if(packageName != null && WorkspaceNotifier.isLauncherPackage(packageName))
            {
            	info.customIcon = false;
            	try
            	{
            		Resources resources = packageManager.getResourcesForApplication(packageName);
            		if(resources != null && resourceName != null)
            		{
            			// With null type and package, the stored name must be the full
            			// package:type/name form. An unknown name gives id 0, getDrawable then
            			// throws, and the catch leaves icon null.
            			int id = resources.getIdentifier(resourceName, null, null);
            			icon = IconUtils.createIconBitmap(resources.getDrawable(id), ctx);
            		}
            	}
            	catch(Exception e)
            	{
            		Logger.debug("failed to create icon", e);
            	}
            }
            if(icon == null)
                icon = decodeIcon(cursor, iconIndex);
            if(icon == null)
            {
            	icon = getDefaultIcon();
            	info.isBlank = true;
            }
            break;

        case 1:
            icon = decodeIcon(cursor, iconIndex);
            if(icon == null)
            {
            	icon = getDefaultIcon();
            	info.customIcon = false;
            	info.isBlank = true;
            } else
            {
            	info.customIcon = true;
            }
            break;

        default:
        	icon = getDefaultIcon();
        	info.isBlank = true;
        	info.customIcon = false;
            break;
        }
        
        info.setIcon(icon);
        
        return info;
    }

    /**
     * Returns null for a missing blob, because the NullPointerException from data.length is
     * caught, and for bytes BitmapFactory cannot decode.
     */
    Bitmap decodeIcon(Cursor c, int iconIndex)
    {
    	Bitmap decodedIcon = null;
        byte data[] = c.getBlob(iconIndex);
        
        try
        {
        	decodedIcon = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        catch(Exception e)
        {
        	decodedIcon = null;
        	Logger.debug("Exception while decoding bitmap", e);
        }
        return decodedIcon;
    }

    /**
     * Always places the shortcut on container -100 and inserts it synchronously, so info.id is set
     * when this returns.
     */
    ShortcutInfo addShortcut(Context context, Intent data, CellLayout.CellPosition cellInfo, boolean notify)
    {
        ShortcutInfo info = createShortcutFromIntent(context, data);
        insertItem(context, info, -100L, cellInfo.screen, cellInfo.cellX, cellInfo.cellY, notify);
        return info;
    }

    /**
     * Reads the shortcut-install extras. A bitmap icon wins and marks the item custom; otherwise
     * an icon resource is loaded from the named package and kept in iconResource. Any failure
     * falls back to the default icon with isBlank set.
     */
    private ShortcutInfo createShortcutFromIntent(Context context, Intent data)
    {
    	ShortcutInfo info;
        Bitmap icon = null;
        boolean customIcon = false;
        Intent.ShortcutIconResource iconResource = null;
        Intent intent = (Intent)data.getParcelableExtra("android.intent.extra.shortcut.INTENT");
        String name = data.getStringExtra("android.intent.extra.shortcut.NAME");
        Parcelable bitmap = data.getParcelableExtra("android.intent.extra.shortcut.ICON");
        
        if(bitmap != null && (bitmap instanceof Bitmap))
        {
            icon = IconUtils.createIconBitmap(new BitmapHolder((Bitmap)bitmap), context);
            customIcon = true;
        } else
        {
        	Parcelable extra = data.getParcelableExtra("android.intent.extra.shortcut.ICON_RESOURCE");
        	if(extra != null && (extra instanceof Intent.ShortcutIconResource))
        	{
        		iconResource = null;
        		try
        		{
        			iconResource = (Intent.ShortcutIconResource)extra;
        			Resources res = context.getPackageManager().getResourcesForApplication(iconResource.packageName);
        			int id = res.getIdentifier(iconResource.resourceName, null, null);
        			icon = IconUtils.createIconBitmap(res.getDrawable(id), context);
        		}
        		catch(Exception e)
        		{
        			Log.w("AwWorkspace", (new StringBuilder()).append("Could not load shortcut icon: ").append(extra).toString(), e);
        		}
        	}
        }
        
        info = new ShortcutInfo();
        if(icon == null) 
        {
        	icon = getDefaultIcon();
        	info.isBlank = true;
        }
        
        info.setIcon(icon);
        info.title = name;
        info.intent = intent;
        info.customIcon = customIcon;
        info.iconResource = iconResource;
        return info;
    }

    /**
     * Only items using neither a custom nor a blank icon are checked. The row is rewritten when
     * there is no stored blob, when it fails to decode (the exception is caught and needSave stays
     * true), or when sameAs finds the pixels differ from the current icon.
     */
    @SuppressLint({"NewApi"})
	void updateIconIfChanged(Context context, ShortcutInfo app, Cursor cursor, int iconIndex)
    {
        boolean needSave = true;
        if(!app.customIcon && !app.isBlank)
        {
            byte data[] = cursor.getBlob(iconIndex);
            if(data != null)
                try
                {
                    Bitmap saved = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if(saved.sameAs(app.getIcon(iconCache)))
                        needSave = false;
                }
                catch(Exception e)
                {
                	Logger.debug("Exception while updating icon", e);
                }
            if(needSave)
            {
                Log.d("AwWorkspace", (new StringBuilder()).append("going to save icon bitmap for info=").append(app).toString());
                updateItem(context, app);
            }
        }
    }

    /**
     * Reuses an existing folder so child rows read before their folder row, and the folder row
     * itself, all land on one object. An entry of another type under that id is replaced.
     */
    private static FolderInfo getOrCreateFolder(Map<Long, BaseItem> folders, long id)
    {
        BaseItem item = folders.get(id);
        if(item == null || !(item instanceof FolderInfo))
        {
            FolderInfo tmp = new FolderInfo();
            folders.put(id, tmp);
            item = tmp;
        }
        return (FolderInfo)item;
    }

    /**
     * The intent gets an explicit component, and its toUri(0) string is the match key
     * updateSettingsIcon uses to find the settings rows.
     */
    private AppEntry createSettingsItem()
    {
        AppEntry appInfo = new AppEntry();
        appInfo.intent = new Intent("lanrilor.intent.action.VIEW_WORKSPACE_SETTINGS");
        appInfo.intent.setComponent(new ComponentName("com.lanrilor.workspace", "com.lanrilor.workspace.settings.EditPreferences"));
        appInfo.icon = BitmapFactory.decodeResource(WorkspaceApp.getInstance().getResources(), R.drawable.workspace_setting);
        appInfo.title = WorkspaceApp.getInstance().getResources().getString(R.string.settings);
        return appInfo;
    }

    /**
     * Maps the catalog type to an entry class; types other than enterprise, market and web give
     * null.
     */
    private AppEntry createItemForInfo(AppRecord info)
    {
        AppEntry appInfo = null;
        if(info.getApplicationType().equalsIgnoreCase(AppRecord.TYPE_ENTERPRISE))
            appInfo = (AppEntry)new AppDownloadItem(info);
        else
        if(info.getApplicationType().equalsIgnoreCase(AppRecord.TYPE_MARKET))
            appInfo = (AppEntry)new MarketAppItem(info);
        else
        if(info.getApplicationType().equalsIgnoreCase(AppRecord.TYPE_WEB))
            appInfo = (AppEntry)new WebAppEntry(info);
        return appInfo;
    }

    /**
     * Builds a home-screen item for a catalog record. Launcher packages get their launch intent
     * and count as installed. Enterprise and market apps get a download-action placeholder of type
     * 1. Web apps get a VIEW intent of type 10. Returns null for an installed launcher package
     * with no launch intent.
     */
    public ShortcutInfo createAppItem(AppRecord info, Context context)
    {
    	ShortcutInfo item = null;
        boolean isInstalled;
        Bitmap icon;
        final ContentResolver cr;

        isInstalled = true;

        icon = null;
        
        item = new ShortcutInfo();
        final PackageManager packageManager = context.getPackageManager();
        cr = context.getContentResolver();

        if (WorkspaceNotifier.isLauncherPackage(info.getPackageName()))
        {
        	item.intent = null;
        	final Intent launchIntent = WorkspaceNotifier.hasWorkspaceLauncher(info.getPackageName()) ? LaunchIntents.getWorkspaceLaunchIntent(info.getPackageName()) : packageManager.getLaunchIntentForPackage(info.getPackageName());
            item.intent = launchIntent;
            item.itemType = 0;
        }
        else
        if (info.getApplicationType().equalsIgnoreCase(AppRecord.TYPE_ENTERPRISE))
        {
        	item.intent = new Intent("com.lanrilor.workspace.APP_DOWNLOAD_ACTION");
        	item.itemType = 1;
        	isInstalled = false;
        }
        else
        if (info.getApplicationType().equalsIgnoreCase(AppRecord.TYPE_MARKET))
        {
        	item.intent = new Intent("com.lanrilor.workspace.MARKET_APP_DOWNLOAD_ACTION");
        	item.itemType = 1;
        	isInstalled = false;
        }
        else
        if (info.getApplicationType().equalsIgnoreCase(AppRecord.TYPE_WEB) && info.getAddToHome().contains("False"))
        {
        	item.intent = new Intent("android.intent.action.VIEW");
        	String name = info.getName();
        	item.intent.setData(Uri.parse(info.getUrl()));
        	item.intent.putExtra("BookmarkLabel", info.getName());
        	item.itemType = 10;
        	// Side effect: a web app no longer flagged for the home screen has its matching
        	// favorites row deleted while the item is built.
        	cr.delete(LauncherSettings.Favorites.CONTENT_URI, "title=? and intent=?", new String[] {
        	name, item.intent.toUri(0)
        	});
        	isInstalled = false;
        }
        else
        {
        	if (info.getApplicationType().equalsIgnoreCase(AppRecord.TYPE_WEB))
        	{
        		item.intent = new Intent("android.intent.action.VIEW");
        		item.intent.setData(Uri.parse(info.getUrl()));
        		item.intent.putExtra("BookmarkLabel", info.getName());
        		item.itemType = 10;
        	}
        	isInstalled = false;
        }
        
        // Adds the packageName extra to the placeholder intent; updateShortcutForPackage rebuilds
        // the same intent later to find this row after install.
        if(!isInstalled && (!"WebApplication".equalsIgnoreCase(info.getApplicationType())))
        	item.intent.putExtra("packageName", info.getPackageName());
        
        if(isInstalled && item.intent != null)
        {
        	icon = IconUtils.createIconBitmap(packageManager.resolveActivity(item.intent, 0).activityInfo.loadIcon(packageManager), context);
        }
        else
        {
        	if(isInstalled && item.intent == null)
        	{
        		Logger.info((new StringBuilder()).append("No launcher activity for the app: ").append(info.getPackageName()).toString());
        		item = null;
        		return item;
        	}
        	// Not-installed apps use icon bytes from the catalog, which the loaders fill through
        	// AppCatalog.setAppIcon after downloading.
        	if(info.getIconData() != null)
        	{
        		byte iconData[] = info.getIconData();
        		icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
        	}
        }
        
        // Icon choice: installed apps use the activity icon as is; web clips get the web-clip
        // frame or the bookmark drawable; other catalog apps get a catalog icon built from the
        // downloaded image or from this app's own launcher drawable.
        if (icon != null && isInstalled)
            item.setIcon(icon);
        else if (icon != null && item.itemType == 10)
        	item.setIcon(IconUtils.createWebClipIcon(context, icon));
        else if (icon == null && item.itemType == 10)
        	item.setIcon(BitmapFactory.decodeResource(WorkspaceApp.getInstance().getResources(), R.drawable.bookmark));
        else if (icon != null)
        {
        	final BitmapDrawable appIcon = new BitmapDrawable(WorkspaceApp.getInstance().getResources(), icon);
        	item.setIcon(IconUtils.createCatalogIcon(WorkspaceApp.getInstance(), appIcon));
        }
        else
        {
        	final BitmapDrawable appIcon = (BitmapDrawable) WorkspaceApp.getInstance().getResources().getDrawable(R.drawable.ic_launcher);
        	item.setIcon(IconUtils.createCatalogIcon(WorkspaceApp.getInstance(), appIcon));
        }
        item.title = info.getName();

        return item;
    }

    /**
     * Preallocates width times height times four bytes, for example 36864 for a 96 by 96 icon. PNG
     * is lossless, so the quality argument is ignored. Returns null if an IOException is thrown.
     */
    public static byte[] toPngBytes(Bitmap bmp)
    {
        byte result[] = null;
        int size;
        ByteArrayOutputStream stream;

        size = bmp.getWidth() * bmp.getHeight() * 4;

        stream = new ByteArrayOutputStream(size);

        try
        {
        	bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
        	stream.flush();
        	stream.close();
        	result = stream.toByteArray();
        }
        catch (IOException e)
        {
        	Log.w("Favorite", "Could not write icon", e);
        	result = null;
        }

        return result;
    }

	/**
	 * Builds a market-type record with the fixed remaining constructor values shown, so a missing
	 * built-in package still gets a catalog-style entry.
	 */
	private AppRecord newAppInfo(String packageName, String appName, String iconUrl)
    {
        AppRecord info = new AppRecord(packageName, appName, iconUrl, null, "Auto", "1.0", AppRecord.TYPE_MARKET, "", "");
        return info;
    }

    /**
     * Removes only the application-context registration made in the constructor.
     */
    public void unregisterReceiver()
    {
        WorkspaceApp.getInstance().unregisterReceiver(receiver);
    }

    /**
     * The current desktop loader. It is written under loadLock by startLoader, and the loader
     * clears it under the same lock when it finishes and is still current.
     */
    private DesktopLoader loadTask;

    /**
     * Clears modelHelper on the catalog thread, in order with the other catalog-thread tasks.
     */
    private class ModelResetTask
        implements Runnable
    {

        @Override
		public void run()
        {
            modelHelper.clearAll();
        }
    }

    /**
     * A one-shot task run on the catalog thread. It holds its context until the end of run and
     * then drops it.
     */
    private class AppCatalogLoader
        implements Runnable
    {

        /**
         * When the network is up and downloadIcons is set, sends a managed-apps request, then
         * downloads icons for catalog apps with an icon URL. The number counts only those apps, so
         * the third such app writes icon3.png. It then rebuilds modelHelper from scratch: catalog
         * apps, any missing browser, email and content-locker records, launchable apps, then
         * settings.
         */
        @SuppressLint({"DefaultLocale"})
        private List<AppEntry> loadAppCatalog()
        {
            List<AppRecord> apps;
            boolean containsBrowser;
            boolean containsEmail;
            boolean containsContentLocker;
            int entry;

            containsBrowser = false;
            containsEmail = false;
            containsContentLocker = false;
            entry = 1;

            if (NetworkUtility.isNetworkConnected(context) && downloadIcons)
            {
                (new GetManagedAppsListMessage(context)).send();
                Map<String, String> appIconUrls = AppCatalog.getAppIconUrls();
                for (AppRecord record: AppCatalog.getApps())
                {
                    if (appIconUrls.containsKey(record.getPackageName()))
                    {
                        String iconUri = record.getIconUrl();
                        Bitmap localBitmap = downloadIcon(iconUri, entry);
                        if (localBitmap != null)
                        {
                            byte[] stream = toPngBytes(localBitmap);
                            AppCatalog.setAppIcon(record.getPackageName(), stream);
                            localBitmap.recycle();
                        }
                        entry++;
                    }
                }

            }

            apps = AppCatalog.getApps();
            // Cleared before re-adding so repeated loads do not leave duplicate entries.
            modelHelper.clearAll();
            for (AppRecord info: apps)
            {
                // Flags are set when a record exists for each fixed package, compared
                // case-insensitively, so only packages missing from the catalog get a synthetic
                // record.
                if(info.getPackageName().equalsIgnoreCase("com.lanrilor.browser"))
                    containsBrowser = true;
                if(info.getPackageName().equalsIgnoreCase("com.lanrilor.email"))
                    containsEmail = true;
                if(info.getPackageName().equalsIgnoreCase("com.lanrilor.contentlocker"))
                    containsContentLocker = true;
            }
            if (!containsBrowser)
            {
                String name = context.getString(R.string.lanrilor_browser, new Object[] {
                    context.getResources().getString(R.string.company_name)
                });
                AppRecord newLanriLorBrowser = newAppInfo("com.lanrilor.browser", name, "");
                apps.add(newLanriLorBrowser);
            }
            if(!containsEmail)
            {
                String name = context.getString(R.string.lanrilor_inbox, new Object[] {
                    context.getResources().getString(R.string.company_name)
                });
                AppRecord newLanriLorEmail = newAppInfo("com.lanrilor.email", name, "");
                apps.add(newLanriLorEmail);
            }
            if(!containsContentLocker)
            {
                String name = context.getString(R.string.lanrilor_contentlocker, new Object[] {
                    context.getResources().getString(R.string.company_name)
                });
                AppRecord newLanriLorContenr = newAppInfo("com.lanrilor.contentlocker", name, "");
                apps.add(newLanriLorContenr);
            }
            
            for (AppRecord info: apps)
            {
                // Records whose package isLauncherPackage accepts are skipped here; installed
                // launcher activities are added afterwards by addLaunchableApps.
                if(!WorkspaceNotifier.isLauncherPackage(info.getPackageName()))
                {
                    AppEntry item = createItemForInfo(info);
                    modelHelper.addItem(item);
                }
            }

            addLaunchableApps();
            AppEntry settingsItem = createSettingsItem();
            modelHelper.addItem(settingsItem);
            // Returns modelHelper's own list; run copies it before posting, so later changes to
            // modelHelper do not alter what is bound.
            return modelHelper.workspaceItems;
        }

        /**
         * Saves the image as icon<num>.png in the download directory and decodes that file.
         * Returns null with no directory, or on Marshmallow and newer without storage write
         * access, after notifying. An old file of the same name is deleted first, so a failed
         * download cannot return a stale icon from an earlier run.
         */
        private Bitmap downloadIcon(String urlStr, int num)
        {
        	Bitmap bmp = null;
        	InputStream in;
        	FileOutputStream out;
        	byte[] buff;
        	File path;
        	
        	buff = new byte[1024];
        	in = null;
        	out = null;
        	
            path = AppDownloader.getInstance().getDownloadDir();

            if (path == null)
                Logger.error("SD card is not available to download images to.");
            else if (UiUtils.isMarshmallowOrNewer() && !WorkspaceNotifier.canWriteExternalStorage())
                WorkspaceNotifier.notifyIconUpdateFailed();
            else
            {
            	File file = new File(path, (new StringBuilder()).append("icon").append(num).append(".png").toString());
            	if(file.exists())
            		file.delete();
               
            	try
            	{
            		URL imageUrl = new URL(urlStr);
            		in = (InputStream)imageUrl.openConnection().getContent();
            		out = new FileOutputStream(file);
            		int count = 0;
            		
            		while((count = in.read(buff)) != -1) 
            		{
            			out.write(buff, 0, count);
            		}   
            	}
            	catch(IOException ioEx)
            	{
            		Logger.debug("io exception for downloaded files", ioEx);
            	}
            	finally
            	{
            		if(out != null)
            		{
            			try
            			{
            				out.close();
            			}
            			catch(IOException e)
            			{
            				Logger.debug("io exception for downloaded files", e);
            			}
            		}
            	}
            	
            	// Decoding runs even after an IOException; a missing or partial file decodes to
            	// null or to whatever BitmapFactory can read.
            	bmp = BitmapFactory.decodeFile(path.getAbsolutePath() + File.separator + "icon" + num + ".png");
            }

            return bmp;
        }

        private byte[] toPngBytes(Bitmap bmp)
        {
        	byte result[] = null;
        	int size;
        	ByteArrayOutputStream stream;

        	size = bmp.getWidth() * bmp.getHeight() * 4;

        	stream = new ByteArrayOutputStream(size);

        	try
        	{
        		bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
        		stream.flush();
        		stream.close();
        		result = stream.toByteArray();
        	}
        	catch (IOException e)
        	{
        		Log.w("Favorite", "Could not write icon", e);
        		result = null;
        	}

        	return result;
        }

        /**
         * Adds installed apps whose package is in WorkspaceNotifier's set or is one of the three
         * fixed packages, excluding this app's own package. Workspace-launcher activities come
         * first; a regular launcher activity is added only for packages that had none. For
         * example, a package with both kinds gets only its workspace entry.
         */
        private void addLaunchableApps()
        {
            Intent mainIntent = new Intent("android.intent.action.MAIN", null);
            mainIntent.addCategory("android.intent.category.LAUNCHER");
            Intent workspaceIntent = new Intent("android.intent.action.WORKSPACE_MAIN", null);
            workspaceIntent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
            
            final PackageManager packageManager = context.getPackageManager();
        	final List<ResolveInfo> launchableActivities = packageManager.queryIntentActivities(mainIntent, 0);
        	final List<ResolveInfo> workspaceLauncherActivities = packageManager.queryIntentActivities(workspaceIntent, 0);
            Set<String> workspaceLauncherPackagesAlreadyAdded = new HashSet<String>();

            Set<String> packageNames = WorkspaceNotifier.getPackageNameSet();
            packageNames.add("com.lanrilor.browser");
            packageNames.add("com.lanrilor.email");
            packageNames.add("com.lanrilor.contentlocker");

            for(ResolveInfo info : workspaceLauncherActivities)
            {
            	String packageName = info.activityInfo.applicationInfo.packageName;
                if(packageNames.contains(packageName))
                {
                	AppEntry item = new AppEntry(info, iconCache);
                    if(!packageName.equalsIgnoreCase(WorkspaceApp.getPackageId()))
                    {
                        modelHelper.addItem(item);
                        workspaceLauncherPackagesAlreadyAdded.add(packageName);
                    }
                }
            }
            
            // Packages already added through a workspace launcher activity are skipped
            for(ResolveInfo info : launchableActivities)
            {
                String packageName = info.activityInfo.applicationInfo.packageName;
                if(packageNames.contains(packageName))
                {
                	AppEntry item = new AppEntry(info, iconCache);
                    if(!packageName.equalsIgnoreCase(WorkspaceApp.getPackageId()) && !workspaceLauncherPackagesAlreadyAdded.contains(packageName))
                        modelHelper.addItem(item);
                }
            }
        }

        /**
         * Returns early without callbacks. Otherwise it binds the catalog on the main thread, but
         * only if the same callbacks are still attached and All Apps is visible; if not, the list
         * stays in modelHelper and is not delivered.
         */
        public void run()
        {
            LauncherCallbacks cb = null;
            
            if (LauncherModel.this.callbacks != null)
                cb = callbacks.get();
                
            if (cb == null)
            {
                Log.w("AwWorkspace", "Nobody to tell about the new app.  Launcher is probably loading.");
                return;
            }
            
            final List<AppEntry> appsToAdd = new ArrayList<AppEntry>();
            appsToAdd.addAll(loadAppCatalog());
            final LauncherCallbacks target;
                target = cb;
            mainExecutor.post(new Runnable()
            {
                @Override
				public void run()
                {
                    if(target == callbacks.get() && target.isAllAppsVisible())
                        target.bindAllApps(appsToAdd);
                }
            });
            
            context = null;
            
            // Cleared only if no newer catalog loader has replaced this one in the meantime.
            if(LauncherModel.this.appCatalogTask == this)
                LauncherModel.this.appCatalogTask = null;
            
            mainExecutor.post(new Runnable()
            {

                @Override
				public void run()
                {
                    System.gc();
                }
            });
        }

        private Context context;
        private boolean downloadIcons;

        AppCatalogLoader(Context ctx, boolean downloadIcons)
        {
            context = ctx;
            this.downloadIcons = downloadIcons;
        }
    }

    /**
     * Builds the list of catalog apps for the home screen. It first downloads every catalog icon
     * URL while the network is up, then posts bindBookmarks on the main thread. Runs on the
     * catalog thread, so its icon<N>.png files never clash with AppCatalogLoader's.
     */
    private class WorkspaceItemsLoader
        implements Runnable
    {

        @SuppressLint({"DefaultLocale"})
        private List<ShortcutInfo> loadWorkspaceItems()
        {
            if (NetworkUtility.isNetworkConnected(context))
            {
                Map<String, String> appIconUrls = AppCatalog.getAppIconUrls();
                if (!appIconUrls.isEmpty())
                {
                    int entry = 1;
                    for (Map.Entry<String, String> iconEntry : appIconUrls.entrySet())
                    {
                        String iconUri = iconEntry.getValue();
                        Bitmap localBitmap = downloadIcon(iconUri, entry);
                        if (localBitmap != null)
                        {
                            byte[] stream = toPngBytes(localBitmap);
                            AppCatalog.setAppIcon(iconEntry.getKey(), stream);
                            localBitmap.recycle();
                        }
                        entry++;
                    }
                }
            }

            List<AppRecord> apps = AppCatalog.getApps();
            List<ShortcutInfo> items = new ArrayList<ShortcutInfo>();
            if (apps != null && !apps.isEmpty())
            {
                for (AppRecord info : apps)
                {
                    if (!info.getPackageName().equalsIgnoreCase(WorkspaceApp.getPackageId()))
                    {
                        ShortcutInfo item = createAppItem(info, context);
                        if (item != null)
                        {
                            // Non-whitelisted apps with addToHome containing "true" are always
                            // added. Whitelisted apps and those marked "false" are never added.
                            // Any other record is added only when its push mode contains "auto";
                            // for example an empty addToHome with push mode Auto is added.
                            if (!AppManager.isPackageWhitelisted(info.getPackageName()) && info.getAddToHome().toLowerCase().contains("true"))
                            {
                                items.add(item);
                                continue;
                            }
                            // Remaining items are only shown when installed automatically
                            if (!AppManager.isPackageWhitelisted(info.getPackageName()) && info.getAddToHome().toLowerCase().contains("false")
                                    || AppManager.isPackageWhitelisted(info.getPackageName())
                                    || !info.getPushMode().toLowerCase().contains("auto"))
                                continue;
                            items.add(item);
                        }
                    }
                }
            }
            return items;
        }

        /**
         * Same file naming and failure handling as AppCatalogLoader.downloadIcon; one
         * icon<num>.png per numbered entry, replaced on each run.
         */
        private Bitmap downloadIcon(String urlStr, int num)
        {
        	Bitmap bmp = null;
        	InputStream in;
        	FileOutputStream out;
        	byte[] buff;
        	File path;
        	
        	buff = new byte[1024];
        	in = null;
        	out = null;
        	
            path = AppDownloader.getInstance().getDownloadDir();

            if (path == null)
                Logger.error("SD card is not available to download images to.");
            else if (UiUtils.isMarshmallowOrNewer() && !WorkspaceNotifier.canWriteExternalStorage())
                WorkspaceNotifier.notifyIconUpdateFailed();
            else
            {
            	File file = new File(path, (new StringBuilder()).append("icon").append(num).append(".png").toString());
            	if(file.exists())
            		file.delete();
               
            	try
            	{
            		URL imageUrl = new URL(urlStr);
            		in = (InputStream)imageUrl.openConnection().getContent();
            		out = new FileOutputStream(file);
            		int count = 0;
            		
            		while((count = in.read(buff)) != -1) 
            		{
            			out.write(buff, 0, count);
            		}   
            	}
            	catch(IOException ioEx)
            	{
            		Logger.debug("io exception for downloaded files", ioEx);
            	}
            	finally
            	{
            		if(out != null)
            		{
            			try
            			{
            				out.close();
            			}
            			catch(IOException e)
            			{
            				Logger.debug("io exception for downloaded files", e);
            			}
            		}
            	}
            	
            	bmp = BitmapFactory.decodeFile(path.getAbsolutePath() + File.separator + "icon" + num + ".png");
            }

            return bmp;
        }

        @Override
        public void run()
        {
            if ((LauncherModel.this.callbacks != null ? callbacks.get() : null) == null)
            {
                Log.w("AwWorkspace", "Nobody to tell about the new app.  Launcher is probably loading.");
                return;
            }

            final List<ShortcutInfo> items = loadWorkspaceItems();
            mainExecutor.post(new Runnable()
            {
                @Override
				public void run()
                {
                    // Unlike the other binds, this does not compare a captured target, so the list
                    // goes to whatever callbacks are current when it runs.
                    if(callbacks.get() != null)
                        callbacks.get().bindBookmarks(items);
                }
            });

            context = null;
            LauncherModel.this.iconTask = null;

            mainExecutor.post(new Runnable()
            {

                @Override
				public void run()
                {
                    System.gc();
                }
            });
        }

        private Context context;

        WorkspaceItemsLoader(Context ctx)
        {
            context = ctx;
        }
    }

    /**
     * A single use per startLoader call: reads every favorites row into shortcuts, widgets and
     * itemsById, posts the bind runnables, then holds the loader thread until the main thread is
     * idle. cancel can stop it at any of these stages.
     */
    private class DesktopLoader
        implements Runnable
    {
        /**
         * loadFinished is set and binding happens only when the read was not cancelled.
         */
        private void loadDesktop()
        {
        	loadDatabaseItems();
        	if (!isStopped)
        	{	
        		loadFinished = true;
        		bindItems();
        	}
        }

        /**
         * Posts an idle runnable and blocks until the main thread runs it or cancel is called. The
         * loader thread therefore stays busy until the posted binds have drained, so the next
         * loader or database write waits. Interrupts are ignored and the loop re-checks its
         * conditions.
         */
        private void waitForMainThread()
        {
            synchronized(this)
            {
                mainExecutor.postIdle(new Runnable()
                {
                    @Override
					public void run()
                    {
                    	synchronized(DesktopLoader.this)
                        {
                    		 isDone = true;
                    		 DesktopLoader.this.notify();
                        }
                    }
                });
                while(!isStopped && !isDone)
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException interruptedexception) { }
            }
        }

        /**
         * Launch-time loads run at default priority and others in the background; priority drops
         * before the wait so the UI thread is not starved. The memory cleanup is posted at once
         * for cancelled loads and at idle otherwise. Any exception is logged so the shared loader
         * thread keeps running.
         */
        @Override
		public void run()
        {
        	try
        	{
        		int priority = Process.THREAD_PRIORITY_BACKGROUND;
        		synchronized(loadLock)
        		{
        			Process.setThreadPriority(highPriority ? Process.THREAD_PRIORITY_DEFAULT : priority);
        		}
        		
        		loadDesktop();
        		if (!isStopped)
        		{	
        			synchronized (loadLock)
        			{
        				if (highPriority)
        					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        			}
        			waitForMainThread();
        		}
        		
        		context = null;
        		synchronized (loadLock)
        		{
        			if (loadTask == this)
        				loadTask = null;
        		}
        		
        		if (isStopped)
        			mainExecutor.post(new Runnable()
        			{
        			
        				@Override
        				public void run()
        				{
        					System.gc();
        				}
        			});
        		else
        			mainExecutor.postIdle(new Runnable()
        			{
        			
        				@Override
        				public void run()
        				{
        					System.gc();
        				}
        			});
        	}
        	catch (Exception e)
        	{
        		Log.e("AwWorkspace", "Unknow Error:", e);
        	}
        }

        /**
         * notify wakes waitForMainThread; loadDatabaseItems checks isStopped before each row and
         * getActiveCallbacks checks it before each bind.
         */
        public void cancel()
        {
            synchronized(this)
            {
                isStopped = true;
                this.notify();
            }
        }

        /**
         * Returns the expected callbacks only when this loader is not stopped and those callbacks
         * are still the current ones; otherwise null, so the binds of a cancelled or superseded
         * load do nothing.
         */
        LauncherCallbacks getActiveCallbacks(LauncherCallbacks expected)
        {
        	synchronized(loadLock)
        	{
        		LauncherCallbacks cb = null;
        		if(isStopped)
        			return cb;
        		if(callbacks == null)
        			return cb;
        		
        		cb = callbacks.get();
        		if(cb != expected)
        			cb = null;
        		else
        		if(cb == null)
        		{
        			Log.w("AwWorkspace", "no mCallbacks");
        			cb = null;
        		}
        		return cb;
        	}
        }

        
        /**
         * Indexes occupied as [screen][x][y]. The first pass checks every cell before the second
         * marks any, so a rejected item leaves no marks. For example, an item at 1,1 with span 2
         * by 1 claims [s][1][1] and [s][2][1]. Coordinates outside the array throw, and the
         * per-row catch skips that row.
         */
        private boolean placeInGrid(ItemInfo occupied[][][], ItemInfo item)
        {
            // Only desktop items take up cells; an overlap rejects the item
            if(item.container == -100L)
            {
                for(int x = item.cellX; x < item.cellX + item.spanX; x++)
                    for(int y = item.cellY; y < item.cellY + item.spanY; y++)
                        if(occupied[item.screen][x][y] != null)
                        {
                            Log.e("AwWorkspace", (new StringBuilder()).append("Error loading shortcut ").append(item).append(" into cell (").append(item.screen).append(":").append(x).append(",").append(y).append(") occupied by ").append(occupied[item.screen][x][y]).toString());
                            return false;
                        }

                for(int x = item.cellX; x < item.cellX + item.spanX; x++)
                    for(int y = item.cellY; y < item.cellY + item.spanY; y++)
                        occupied[item.screen][x][y] = item;

            }
            return true;
        }

        /**
         * Clears the shared results, then walks every favorites row while the loader is not
         * stopped. Any exception in a row is logged and only that row is skipped. Rows the code
         * cannot use are deleted, except those whose intent fails to parse. Widgets without a
         * provider are deleted after the cursor is closed.
         */
        private void loadDatabaseItems()
        {
            Context ctx = context;
            ContentResolver contentResolver = ctx.getContentResolver();
            PackageManager packageManager = ctx.getPackageManager();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
            boolean safeMode = packageManager.isSafeMode();
            shortcuts.clear();
            widgets.clear();
            itemsById.clear();
            final List<Long> invalidWidgetIds = new ArrayList<Long>();
            final Cursor c = contentResolver.query(LauncherSettings.Favorites.CONTENT_URI, null, null, null, null);
            if(c != null)
            {
                // The grid holds 5 screens of Launcher.cellCountX by cellCountY cells.
                final int dimens[] = {
                    5, Launcher.cellCountX, Launcher.cellCountY
                };
                final ItemInfo workspace[][][] = (ItemInfo[][][])Array.newInstance(ItemInfo.class, dimens);
                
                try
                {
                    final int idIndex = c.getColumnIndexOrThrow("_id");
                    final int intentIndex = c.getColumnIndexOrThrow("intent");
                    final int titleIndex = c.getColumnIndexOrThrow("title");
                    final int iconTypeIndex = c.getColumnIndexOrThrow("iconType");
                    final int iconIndex = c.getColumnIndexOrThrow("icon");
                    final int iconPackageIndex = c.getColumnIndexOrThrow("iconPackage");
                    final int iconResourceIndex = c.getColumnIndexOrThrow("iconResource");
                    final int containerIndex = c.getColumnIndexOrThrow("container");
                    final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
                    final int appWidgetIdIndex = c.getColumnIndexOrThrow("appWidgetId");
                    final int screenIndex = c.getColumnIndexOrThrow("screen");
                    final int cellXIndex = c.getColumnIndexOrThrow("cellX");
                    final int cellYIndex = c.getColumnIndexOrThrow("cellY");
                    final int spanXIndex = c.getColumnIndexOrThrow("spanX");
                    final int spanYIndex = c.getColumnIndexOrThrow("spanY");
                    while(!isStopped && c.moveToNext()) 
                    {
                        try
                        {
                            int itemType = c.getInt(itemTypeIndex);
                            
                            switch(itemType)
                            {
                            // Types 0, 1 and 10 carry an intent. Rows whose intent fails to parse
                            // are skipped but kept. Type 0 rows are resolved through the package
                            // manager; the others use their stored icon and title columns.
                            case 0:
                            case 1:
                            case 10:
                            	String intentDescription = c.getString(intentIndex);
                                Intent intent;
                                try
                                {
                                    intent = Intent.parseUri(intentDescription, 0);
                                }
                                catch(URISyntaxException e)
                                {
                                    break;
                                }
                                ShortcutInfo info;
                                if(itemType == 0)
                                    info = createItem(packageManager, intent, ctx, c, iconIndex, titleIndex);
                                else
                                    info = createItemFromCursor(c, ctx, iconTypeIndex, iconPackageIndex, iconResourceIndex, iconIndex, titleIndex);
                                // A null item comes only from createItem, for an intent with no
                                // component, and its row is deleted.
                                if(info != null)
                                {
                                    info.intent = intent;
                                    info.id = c.getLong(idIndex);
                                    updateIconIfChanged(ctx, info, c, iconIndex);
                                    int container = c.getInt(containerIndex);
                                    info.container = container;
                                    info.screen = c.getInt(screenIndex);
                                    info.cellX = c.getInt(cellXIndex);
                                    info.cellY = c.getInt(cellYIndex);
                                    if(placeInGrid(workspace, info))
                                        switch(container)
                                        {
                                        case -101: 
                                        case -100: 
                                        	shortcuts.add(info);
                                            break;

                                        default:
                                            FolderInfo folderInfo = getOrCreateFolder(itemsById, container);
                                            folderInfo.addContent(info);
                                            break;
                                        }
                                }
                                else
                                {
                                    long id = c.getLong(idIndex);
                                    Log.e("AwWorkspace", (new StringBuilder()).append("Error loading shortcut ").append(id).append(", removing it").toString());
                                    contentResolver.delete(LauncherSettings.Favorites.getContentUri(id, false), null, null);
                                }
                                break;
                            // getOrCreateFolder has already put the folder in itemsById under this
                            // id.
                            case 2: 
                                long id = c.getLong(idIndex);
                                FolderInfo folderInfo = getOrCreateFolder(itemsById, id);
                                folderInfo.title = c.getString(titleIndex);
                                folderInfo.id = id;
                                int container = c.getInt(containerIndex);
                                folderInfo.container = container;
                                folderInfo.screen = c.getInt(screenIndex);
                                folderInfo.cellX = c.getInt(cellXIndex);
                                folderInfo.cellY = c.getInt(cellYIndex);
                                if(placeInGrid(workspace, folderInfo))
                                {
                                    switch(container)
                                    {
                                    case -101:
                                    case -100:
                                    	shortcuts.add(folderInfo);
                                        break;

                                    default:
                                        break;
                                    }
                                    itemsById.put(folderInfo.id, folderInfo);
                                }
                                break;

                            case 4:
                                int appWidgetId = c.getInt(appWidgetIdIndex);
                                id = c.getLong(idIndex);
                                AppWidgetProviderInfo provider = appWidgetManager.getAppWidgetInfo(appWidgetId);
                                // Outside safe mode, a widget whose provider cannot be found is
                                // queued for deletion; in safe mode it is kept and loaded.
                                if(!safeMode && (provider == null || provider.provider == null || provider.provider.getPackageName() == null))
                                {
                                	invalidWidgetIds.add(Long.valueOf(id));
                                }
                                else
                                {
	                                LauncherAppWidgetInfo widgetInfo = new LauncherAppWidgetInfo(appWidgetId);
	                                widgetInfo.id = id;
	                                widgetInfo.screen = c.getInt(screenIndex);
	                                widgetInfo.cellX = c.getInt(cellXIndex);
	                                widgetInfo.cellY = c.getInt(cellYIndex);
	                                widgetInfo.spanX = c.getInt(spanXIndex);
	                                widgetInfo.spanY = c.getInt(spanYIndex);
	                                container = c.getInt(containerIndex);
	                                
	                                // Only widgets on container -100 are placed; others are logged
	                                // and left in the database.
	                                if(container != -100)
	                                    Log.e("AwWorkspace", "Widget found where container != CONTAINER_DESKTOP -- ignoring!");
	                                else
	                                {
	                                	widgetInfo.container = c.getInt(containerIndex);
	                                	if(placeInGrid(workspace, widgetInfo))
	                                		widgets.add(widgetInfo);
	                                }
                                }
                                break;
                            }
                        }
                        catch(Exception e)
                        {
                            Log.w("AwWorkspace", "Desktop items loading interrupted:", e);
                        }
                    }
                }
                finally
                {
                    if(c != null)
                        c.close();
                }
                // The deletes use one ContentProviderClient, released in finally, and run after
                // the cursor has been closed.
                if(!invalidWidgetIds.isEmpty())
                {
                    ContentProviderClient client = null;
                    try
                    {
                        client = contentResolver.acquireContentProviderClient(LauncherSettings.Favorites.CONTENT_URI);
                        for(Long widgetId : invalidWidgetIds)
                        {
                            long id = widgetId;
                            try
                            {
                                client.delete(LauncherSettings.Favorites.getContentUri(id, false), null, null);
                            }
                            catch(RemoteException e)
                            {
                                Log.w("AwWorkspace", (new StringBuilder()).append("Could not remove id = ").append(id).toString(), e);
                            }
                        }

                    }
                    finally
                    {
                        if(client != null)
                            client.release();
                    }
                }
            }
        }
		/**
		 * Runs on the loader thread and posts, in order: onLoadStarted, shortcut batches, folders,
		 * an empty runnable, current-screen widgets, the remaining widgets, onLoadFinished and
		 * another empty runnable. Each runnable re-checks getActiveCallbacks against the callbacks
		 * captured here.
		 */
		private void bindItems()
		{
			long startTime = SystemClock.uptimeMillis();
			final LauncherCallbacks launcher = callbacks.get();
			if (launcher == null)
				Log.w("AwWorkspace", "LoaderTask running with no launcher");
			else
			{
				mainExecutor.post(new Runnable()
				{
					@Override
					public void run()
					{
						 LauncherCallbacks cb = getActiveCallbacks(launcher);
		                    if(cb != null)
		                        cb.onLoadStarted();
					}
				});
				int currentWorkspaceScreen;
				int N = shortcuts.size();
				int i = 0;
				// Shortcuts are bound in batches of six
				for(; i < N; i += 6)
				{
					final int start = i;
					// The last batch takes the remainder; for 14 shortcuts the ranges are 0 to 6,
					// 6 to 12 and 12 to 14.
					final int count = i + 6 > N ? N - i : 6;
					mainExecutor.post(new Runnable()
					{

						@Override
						public void run()
						{
							LauncherCallbacks cb = getActiveCallbacks(launcher);
							if (cb != null)
								cb.bindItemsRange(shortcuts, start, start + count);
						}
					});

				}
				mainExecutor.post(new Runnable()
				{

					@Override
					public void run()
					{
						LauncherCallbacks cb = getActiveCallbacks(launcher);
						if (cb != null)
							cb.bindFolders(itemsById);
					}
				});

				mainExecutor.post(new Runnable()
				{

					@Override
					public void run()
					{
					}
				});
				// Called directly on the loader thread, not through mainExecutor.
				currentWorkspaceScreen = launcher.getCurrentScreen();

				N = widgets.size();

				// Widgets on the current screen are bound first
				for(i = 0; i < N; i++)
				{
					final LauncherAppWidgetInfo widget = widgets.get(i);
					if(widget.screen == currentWorkspaceScreen)
					{
						mainExecutor.post(new Runnable()
						{
							@Override
							public void run()
							{
								LauncherCallbacks cb = getActiveCallbacks(launcher);
								if (cb != null)
									cb.bindWidget(widget);
							}
						});
					}

				}

				for(i = 0; i < N; i++)
				{
					final LauncherAppWidgetInfo widget = widgets.get(i);
					if(widget.screen != currentWorkspaceScreen)
					{
						mainExecutor.post(new Runnable()
						{
							@Override
							public void run()
							{
								LauncherCallbacks cb = getActiveCallbacks(launcher);
								if (cb != null)
									cb.bindWidget(widget);
							}
						});
					}

				}
				mainExecutor.post(new Runnable()
				{

					@Override
					public void run()
					{
						LauncherCallbacks cb = getActiveCallbacks(launcher);
						if (cb != null)
							cb.onLoadFinished();
					}
				});

				mainExecutor.post(new Runnable()
				{
					@Override
					public void run()
					{
					}
				});
		}
	}
		/**
		 * isStopped and isDone are written under the DesktopLoader monitor by cancel and by the
		 * idle runnable, and the waiting loop reads them under that monitor.
		 */
		private boolean isStopped;
		private boolean highPriority;
		private Context context;
		private boolean isDone;
		DesktopLoader(Context ctx, boolean priority)
		{
			context = ctx;
			highPriority = priority;
		}
		boolean isHighPriority()
		{
			return highPriority;
		}
	}

	/**
	 * Runs on the loader thread and forwards the flag and package to bindHotSeatUpdate on the main
	 * thread, but only if the same callbacks are still attached.
	 */
	private class HotSeatUpdateTask implements Runnable {
		public HotSeatUpdateTask(boolean isInstalled, String packageName) {
			isInstall = isInstalled;
			this.packageName = packageName;
		}

		@Override
		public void run() {
			LauncherCallbacks target = null;
			if (callbacks != null)
				target = callbacks.get();
			if (target == null)
				Log.w("AwWorkspace", "Nobody to tell about the new hot seat update.  Launcher is probably loading or not being used.");
			else {
				final LauncherCallbacks finalTarget;
				finalTarget = target;
				mainExecutor.post(new Runnable() {
					@Override
					public void run() {
						if (finalTarget == callbacks.get())
							finalTarget.bindHotSeatUpdate(isInstall, packageName);
					}
				});
			}
		}

		private boolean isInstall;
		private String packageName;
	}
	
	/**
	 * Applies one operation to a list of packages on the catalog thread. It then takes
	 * modelHelper's added, removed and updated lists, replacing each with an empty one, drops icon
	 * cache entries for removed apps, and posts the matching binds.
	 */
	private class PackageUpdateTask implements Runnable {
		public PackageUpdateTask(int action, String packageNames[]) {
			this.action = action;
			this.packageNames = packageNames;
		}
		
		/**
		 * Clears notifications keyed by the package, and also clears the apps-update notification
		 * once the catalog reports no updates left.
		 */
		private void processPackage(String packageName) {
			NotificationHelper.removeByUniqueId(packageName);
            NotificationHelper2.cancelAppNotification(packageName);
            if(!AppCatalog.hasUpdatesAvailable())
            {
                NotificationHelper.removeByType(NotificationType.APPS_UPDATE_AVAILABLE_NOTIFICATION);
                NotificationHelper2.cancelAppsUpdateNotification();
            }
		}
		
		@Override
		public void run() {
			int operation;
			int N;
			List<AppEntry> added = null;
			List<AppEntry> modified = null;
			List<AppEntry> removed = null;
			LauncherCallbacks target = null;
			
			final Context contextmod = LauncherModel.this.context;
			final String packagesfixed[] = packageNames;
			operation = action;
			N = packagesfixed.length;
			switch (operation) {
			// For each added package: deletes its downloaded APK, swaps download placeholders in
			// modelHelper for installed items, and rewrites home-screen placeholders. Managed apps
			// use the APP_DOWNLOAD_ACTION key (isBlob true); cataloged or whitelisted apps use the
			// market key. Any pending sync for the package is then cancelled.
			case OPERATION_ADD_APP:
				for (int i = 0; i < N; i++) {
					removePackageApk(packagesfixed[i]);
					modelHelper.removeDownloadItems(packagesfixed[i]);
					modelHelper.loadPackageItems(contextmod, packagesfixed[i]);

					if (AppCatalog.isAppManaged(packagesfixed[i]))
						updateShortcutForPackage(LauncherModel.this.context, packagesfixed[i], true);
					else
						if (AppCatalog.isAppCataloged(packagesfixed[i]))
							updateShortcutForPackage(LauncherModel.this.context, packagesfixed[i], false);
						else if (AppManager.isPackageWhitelisted(packagesfixed[i])) {
							updateShortcutForPackage(LauncherModel.this.context, packagesfixed[i], false);
						}
					if("com.lanrilor.email".equalsIgnoreCase(packagesfixed[i]))
                    {
                        NotificationHelper.removeByType(NotificationType.AWEMAIL_INSTALL_NOTIFICATION);
                        NotificationHelper2.cancelNotification893();
                    }
					processPackage(packagesfixed[i]);
					LauncherModel.this.context.getSyncManager().cancelSync(packagesfixed[i]);
				}

				break;

			case OPERATION_UPDATE_APP:
				for (int i = 0; i < N; i++) {
					removePackageApk(packagesfixed[i]);
					modelHelper.refreshPackageItems(contextmod, packagesfixed[i]);
					processPackage(packagesfixed[i]);
				}

				break;

			// Deletes favorites rows whose iconPackage is the removed package, then falls through
			// to drop it from modelHelper. OPERATION_ADVANCED_REMOVE_APP skips the database
			// delete.
			case OPERATION_REMOVE_APP:
				ContentResolver r;
				r = contextmod.getContentResolver();

				for (int i = 0; i < N; i++)
					r.delete(LauncherSettings.Favorites.CONTENT_URI, "iconPackage=?", new String[] {
							packagesfixed[i]
					});

				// fall through
			case OPERATION_ADVANCED_REMOVE_APP:
				for (int i = 0; i < N; i++)
					modelHelper.removePackageItems(packagesfixed[i]);
				break;

			default:
				break;
			}
			// Swapping in fresh lists means the next task starts empty, while this task keeps sole
			// use of the lists it posts.
			if (!modelHelper.workspaceItems.isEmpty()) {
				added = LauncherModel.this.modelHelper.workspaceItems;
				modelHelper.workspaceItems = new ArrayList<AppEntry>();
			}
			if (!modelHelper.removedItems.isEmpty()) {
				removed = LauncherModel.this.modelHelper.removedItems;
				modelHelper.removedItems = new ArrayList<AppEntry>();
				for (AppEntry info : removed)
					iconCache.remove(info.intent.getComponent());
			}
			if (!modelHelper.updatedItems.isEmpty()) {
				modified = LauncherModel.this.modelHelper.updatedItems;
				modelHelper.updatedItems = new ArrayList<AppEntry>();
			}
			if (callbacks != null)
				target = callbacks.get();
			if (target == null)
				Log.w("AwWorkspace", "Nobody to tell about the new app.  Launcher is probably loading.");
			else {
				if (added != null) {
					final LauncherCallbacks targetfin;
					final List<AppEntry> addedfin;
					targetfin = target;
					addedfin = added;
					mainExecutor.post(new Runnable() {
						@Override
						public void run() {
							if (targetfin == callbacks.get())
								targetfin.bindAppsAdded(addedfin, false);
						}
					});
				}
				if (modified != null) {
					final LauncherCallbacks targetfin;
					final List<AppEntry> modifiedfin;
					targetfin = target;
					modifiedfin = modified;
					mainExecutor.post(new Runnable() {

						@Override
						public void run() {
							if (targetfin == callbacks.get())
								targetfin.bindAppsUpdated(modifiedfin);
						}
					});
				}
				if (removed != null) {
					final LauncherCallbacks targetfin;
					final List<AppEntry> removedfin;
					final boolean restored;
					boolean flag1;
					// permanent is true for every operation except OPERATION_ADVANCED_REMOVE_APP.
					if (action != OPERATION_ADVANCED_REMOVE_APP)
						flag1 = true;
					else
						flag1 = false;
					restored = flag1;
					targetfin = target;
					removedfin = removed;
					mainExecutor.post(new Runnable() {

						@Override
						public void run() {
							if (targetfin == callbacks.get())
								targetfin.bindAppsRemoved(removedfin, restored);
						}
					});
				}
			}
		}
		/**
		 * The APK file is named after the catalog label, for example Notes.apk for the label
		 * Notes. The preference key named after the package is removed and the update-available
		 * value reset to 0, even when no file exists.
		 */
		private void removePackageApk(String packageName) {
			final String appName =  AppCatalog.getAppLabel(packageName);
			final File path = AppDownloader.getInstance().getDownloadDir();
			File apk = new File(path, (new StringBuilder()).append(appName).append(".apk").toString());
			
			WorkspacePreferences.getInstance().removeKey(packageName);

			if(apk.exists() && apk.delete())
					Logger.debug((new StringBuilder()).append("Deleted Apk of App: ").append(appName).toString());

			AppCatalog.setUpdateAvailable(packageName, 0);
		}
		
		private int action;
		private String packageNames[];
		
		/**
		 * The codes match action_type in onReceive2: 1 for added, 2 for changed or replaced, 3 for
		 * removed and 4 for external storage unavailable.
		 */
		public static final int OPERATION_ADD_APP = 1;
		public static final int OPERATION_UPDATE_APP = 2;
		public static final int OPERATION_REMOVE_APP = 3;
		public static final int OPERATION_ADVANCED_REMOVE_APP = 4;
	}

	/**
	 * Set true by DesktopLoader after a load that was not cancelled.
	 */
	private boolean        loadFinished;
	/**
	 * Guards callbacks assignment, loadTask and the loader's priority changes.
	 */
	private final Object   loadLock = new Object();
	/**
	 * Guards the creation of catalog-loader and model-reset tasks.
	 */
	private final Object   catalogLock = new Object();
}
