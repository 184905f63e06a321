/*
 * Runs the managed home screen activity. Each lifecycle override calls super and then the matching
 * method of the delegate from DelegateUtils.attachDelegate, and the setup and checks sit in the
 * onCreate2, onResume2, onPause2, onNewIntent2, onSaveInstanceState2 and onDestroy2 methods.
 * onCreate2 either hands off to the personal home or wires up the model, widget host, views,
 * observers and receivers and starts the loader. onResume2 passes the user through the enrollment,
 * exit wizard, secure PIN and SSO checks before loading and Quick Start. LauncherModel then fills
 * the workspace, hotseat and all-apps view through the bind callbacks. Clicks, long presses,
 * dialogs and onActivityResult handle adding, opening and launching items, and pendingCell and
 * dialogShowing carry the add-item state across activity results and recreation.
 */
package com.lanrilor.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.core.NetworkUtils;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.AWService;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appcatalog.AppCatalogWebViewActivity;
import com.lanrilor.workspace.appcatalog.AppDownloader;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.AppRecord;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.settings.EditPreferences;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.sso.ui.SSOLoginActivity;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.ui.BaseActivity;
import com.lanrilor.workspace.ui.activity.QuickStartActivity;
import com.lanrilor.workspace.ui.activity.delegate.ActivityDelegate;
import com.lanrilor.workspace.ui.activity.delegate.DelegateUtils;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinActivity;
import com.lanrilor.workspace.ui.wizard.ExitWizardActivity;
import com.lanrilor.workspace.ui.wizard.StageChecks;
import com.lanrilor.workspace.ui.wizard.WelcomeEnrollmentWizard;
import com.lanrilor.workspace.utility.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Default launcher application.
 */
public final class Launcher extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,
		LauncherModel.LauncherCallbacks, ActivityDelegate
{
	/**
	 * Guards screenIndex, which is static and so shared by every Launcher instance; reads and
	 * writes go through getScreenIndex and setScreenIndex under this lock, so a value set on one
	 * thread is seen by another.
	 */
	private static final Object lock = new Object();
	/**
	 * Screen index shared across instances. It starts at 2, the same value getCurrentScreen
	 * returns while no workspace exists.
	 */
	private static int screenIndex = 2;
	/**
	 * Grid column and row counts, read from resources in onCreate2. They are static, so every
	 * instance sees the values set by the most recent onCreate2.
	 */
	static int cellCountX;
	static int cellCountY;

	private static final String LOG_TAG = "AwWorkspace";

	/**
	 * Host id for LauncherAppWidgetHost. Widget ids allocated by pickWidget, and deleted again on
	 * cancel or lack of space, belong to this host.
	 */
	private static final int APPWIDGET_HOST_ID = 1024;

	/**
	 * Request codes for startActivityForResult. onActivityResult handles the password, passcode
	 * and exit codes in their own branches; the other five go through the default branch, which
	 * needs a pendingCell.
	 */
	private static final int REQUEST_CREATE_SHORTCUT = 1;
	private static final int REQUEST_CREATE_APPWIDGET = 2;
	private static final int REQUEST_PICK_APPLICATION = 3;
	private static final int REQUEST_PICK_SHORTCUT = 4;
	private static final int REQUEST_PICK_APPWIDGET = 5;
	private static final int REQUEST_GET_PASSWORD = 6;
	private static final int REQUEST_GET_PASSCODE = 7;
	private static final int REQUEST_EXIT_WORKSPACE = 8;

	/**
	 * Managed dialog ids for showDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog refreshes the folder name field before each showing.
	 */
	private static final int DIALOG_CREATE_SHORTCUT = 1;
	private static final int DIALOG_RENAME_FOLDER = 2;
	private static final int DIALOG_CREATE_FOLDER = 3;

	/**
	 * Container ids stored with items. Newly added shortcuts get NO_ID, while widgets, folders and
	 * hotseat entries are given the desktop or hotseat container when passed to the model.
	 */
	private static final long NO_ID = -1L;
	private static final long CONTAINER_DESKTOP = -100L;
	private static final long CONTAINER_HOTSEAT = -101L;

	/**
	 * Compared with ItemInfo.itemType in bindItemsRange. Items of any other type are still
	 * recorded in workspaceItems but get no view.
	 */
	private static final int ITEM_TYPE_APPLICATION = 0;
	private static final int ITEM_TYPE_SHORTCUT = 1;
	private static final int ITEM_TYPE_FOLDER = 2;

	/**
	 * Compared with the status AppDownloader reports for a package in getLaunchIntent. Any other
	 * status lets a tap install an existing apk or start a download.
	 */
	private static final int DOWNLOAD_STATUS_PENDING = 1;
	private static final int DOWNLOAD_STATUS_ACTIVE = 2;
	private static final int DOWNLOAD_STATUS_PAUSED = 4;

	/**
	 * Keys of the saved-instance Bundle. onSaveInstanceState2 writes them, and restoreState,
	 * reserveCell and onLoadFinished read them back.
	 */
	private static final String RUNTIME_STATE_CURRENT_SCREEN = "launcher.current_screen";
	private static final String RUNTIME_STATE_USER_FOLDERS = "launcher.user_folder";
	private static final String APPS_VIEW_SHOWN = "launcher.all_apps_folder";
	private static final String RUNTIME_STATE_PENDING_ADD_SCREEN = "launcher.add_screen";
	private static final String RUNTIME_STATE_PENDING_ADD_CELL_X = "launcher.add_cellX";
	private static final String RUNTIME_STATE_PENDING_ADD_CELL_Y = "launcher.add_cellY";
	private static final String RUNTIME_STATE_PENDING_ADD_SPAN_X = "launcher.add_spanX";
	private static final String RUNTIME_STATE_PENDING_ADD_SPAN_Y = "launcher.add_spanY";
	private static final String RUNTIME_STATE_PENDING_ADD_COUNT_X = "launcher.add_countX";
	private static final String RUNTIME_STATE_PENDING_ADD_COUNT_Y = "launcher.add_countY";
	private static final String RUNTIME_STATE_PENDING_ADD_OCCUPIED_CELLS = "launcher.add_occupied_cells";
	private static final String RUNTIME_STATE_PENDING_FOLDER_RENAME = "launcher.rename_folder";
	private static final String RUNTIME_STATE_PENDING_FOLDER_RENAME_ID = "launcher.rename_folder_id";
	/**
	 * Key for the launch intent that waited for an SSO login, so onActivityResult can still replay
	 * it from savedState after the activity was recreated.
	 */
	private static final String PENDING_INTENT = "launcher.intent_after_sso";
	/**
	 * Key for the saved quickStartHandled value. When the instance was recreated, onResume2 only
	 * shows Quick Start if this value was true.
	 */
	private static final String GETTING_STARTED_IN_SHOWING = "launcher.intent_getting_started_showing";

	/**
	 * Extras of the launch intent that onResume2 and onNewIntent2 check to pick a branch.
	 */
	private static final String LAUNCH_PERSONAL = "personal";
	private static final String SHOW_SETTINGS = "showSettings";
	private static final String GETTING_STARTED_ACTION = "gettingstarted";
	/**
	 * Extra whose presence on the creating intent sets enrollmentComplete, which is later passed
	 * to the secure PIN screen as perform_silent_rotation.
	 */
	private static final String ENROLL_COMPLETE = "com.lanrilor.enrollment.NOTIFYENROLLCOMPLETE";

	private LauncherModel model;
	private IconCache iconCache;
	/** the preferences used to store and retrieve various configuration related items */
	private WorkspacePreferences settings;

	/** the system wide layout inflater */
	private LayoutInflater inflater;
	private Workspace workspace;
	/**
	 * Target cell of the add-item flow. It is set by a long press on an empty cell or rebuilt by
	 * restoreState, and onActivityResult places picked items only while it is non-null.
	 */
	private CellLayout.CellInfo pendingCell;
	/**
	 * True when restoreState recovered a pending add or folder rename. onCreate2 then skips its
	 * loader start, onResume2 starts the loader and clears the flag, and the add methods skip
	 * creating views while it is set.
	 */
	private boolean bindPending;

	/** whether the dialog related to an item in workspace is being shown */
	private boolean dialogShowing;
	/**
	 * Folder being renamed or created. Its id is saved while a dialog shows, and
	 * dismissFolderDialog clears it.
	 */
	private BaseItem renamingFolder;
	private LauncherAppWidgetHost widgetHost;
	private DeleteZone deleteZone;
	private AppInfoZone appInfoZone;
	private AllAppsView allAppsView;
	private AppWidgetManager widgetManager;
	private DragLayer dragLayer;
	/**
	 * Drag controller shared with the workspace, drop zones, all-apps view and open folders.
	 * onPause2 cancels any drag in progress.
	 */
	private PackageEvent dragController;
	/**
	 * Delegate returned by DelegateUtils.attachDelegate. Each lifecycle override forwards to it.
	 */
	private ActivityDelegate lifecycleHandler;
	/**
	 * Bundle given to onCreate2. It is kept until onLoadFinished reopens the saved folders from
	 * it, and reserveCell reads its saved occupied cells in the meantime.
	 */
	private Bundle pendingBundle;

	/**
	 * Last locale string and mobile country and network codes seen, kept in the
	 * launcher.preferences file. The -1 defaults mean no code has been recorded yet.
	 */
	private static class LocaleConfig
	{

		private String locale;
		private int mcc = -1;
		private int mnc = -1;
	}

	/**
	 * Static, so it is loaded once per process; updateLocaleConfig reads the file only while this
	 * is null.
	 */
	private static LocaleConfig localeConfig = null;
	/**
	 * Folders by item id. bindFolders replaces the whole map, createFolder adds to it and
	 * removeFromFolders deletes from it; being static, it is shared by every Launcher instance.
	 */
	private static HashMap<Long, BaseItem> itemsById = new HashMap<Long, BaseItem>();

	/**
	 * Collects typed characters in onKeyDown so that typing on the home screen can open search.
	 */
	private SpannableStringBuilder searchBuffer = null;
	/**
	 * Set to true before each loader start and cleared in onLoadFinished, so it is true while
	 * loading is under way. isLoadPending and renameFolder depend on it, and it starts true
	 * because onCreate2 starts a load.
	 */
	private boolean workspaceLoaded = true;
	/**
	 * Set by isWorkspaceReady when a model callback arrives while the activity is paused, so that
	 * onResume2 runs the loader again.
	 */
	private boolean loadOnResume;
	/**
	 * Starts true so that model callbacks arriving before the first onResume2 schedule a reload.
	 */
	private boolean paused = true;
	/**
	 * Bundle kept by onRestoreInstanceState. Its framework view state is restored in
	 * onLoadFinished, and onActivityResult reads the saved pending intent from it.
	 */
	private Bundle savedState;

	/**
	 * Every item and widget bound to the workspace. unbindWidgets recycles all of them on destroy,
	 * and removeWidget drops a single widget.
	 */
	private List<ItemInfo> workspaceItems = new ArrayList<ItemInfo>();

	/**
	 * Set when onCreate2 hands off to the personal home instead of building the launcher.
	 * onDestroy2 and onRetainNonConfigurationInstance then skip the teardown of parts that were
	 * never created.
	 */
	private boolean launchingPersonal = false;

	private final BroadcastReceiver systemDialogReceiver = new SystemDialogReceiver();
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	private final ContentObserver providerObserver = new ProviderObserver();
	private final BroadcastReceiver brandingReceiver = new BrandingReceiver();
	private final BroadcastReceiver unenrollReceiver = new UnenrollReceiver();
	private final BroadcastReceiver downloadFailedReceiver = new DownloadFailedReceiver();
	private final BroadcastReceiver allAppsRefreshReceiver = new AllAppsRefreshReceiver();
	/** ProgressDialog for showing loading message */
	private ProgressDialog progressDialog;

	/**
	 * Reused output buffer for the cell that reserveCell finds in addWidgetFromIntent.
	 */
	private final int[] tmpCoords = new int[2];
	/**
	 * Intent and view tag of a launch held back until the result of an SSO login arrives.
	 */
	private Intent pendingIntent = null;
	private Object pendingTag = null;
	/**
	 * True while an SSO, passcode or exit screen started from onResume2 or startSsoValidation is
	 * pending. onActivityResult clears it and, on some cancellations, leaves for the personal
	 * home.
	 */
	private boolean awaitingSso = false;

	private Hotseat hotseat;
	/**
	 * quickStartShown keeps onResume2 from starting Quick Start again within the same instance.
	 * quickStartHandled is saved so that a recreated instance can show it again.
	 */
	private boolean quickStartShown = false;
	private boolean quickStartHandled = false;

	/**
	 * True once a downloaded wallpaper bitmap has been applied, so that onDestroy2 recycles it.
	 */
	private boolean brandedWallpaper = false;
	private boolean enrollmentComplete = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every lifecycle override calls super first and then the matching method of this
		// delegate.
		lifecycleHandler = DelegateUtils.attachDelegate(this, this);
		lifecycleHandler.onCreate2(savedInstanceState);
	}

	/**
	 * True only for the hotseat's own CellLayout. A missing hotseat, a null view or any other view
	 * gives false.
	 */
	boolean isHotseatView(View v)
	{
		if (hotseat == null || v == null)
		{
			return false;
		}
		if (!(v instanceof CellLayout))
		{
			return false;
		}
		if (v == hotseat.getLayout())
		{
			return true;
		}
		return false;
	}

	Hotseat getHotseat()
	{
		return hotseat;
	}

	/**
	 * True only for ACTION_MAIN carrying CATEGORY_HOME, both matched case-insensitively, when the
	 * activity was not relaunched from the recents history. onCreate2 and onResume2 treat this as
	 * a press of the Home button.
	 */
	private boolean isHomeIntent()
	{
		boolean homeIntentFlag = false;
		Intent intent = getIntent();
		if (intent == null || intent.getAction() == null || intent.getCategories() == null)
		{
			return homeIntentFlag;
		}

		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN))
		{
			Set<String> categoriesSet = intent.getCategories();
			for (String category : categoriesSet)
			{
				if (category.equalsIgnoreCase(Intent.CATEGORY_HOME))
				{
					// Relaunches from history carry FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and are
					// not counted as Home presses.
					if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
					{
						homeIntentFlag = true;
						break;
					}
				}
			}
		}
		return homeIntentFlag;
	}

	/**
	 * Flushes the icon cache whenever the locale, MCC or MNC differ from the stored values. The
	 * first call runs readLocaleConfig on an AsyncTask; when it finishes on the main thread, the
	 * result is stored and the method calls itself again to compare. Later calls compare at once.
	 */
	private void updateLocaleConfig()
	{

		if (localeConfig == null)
		{

			new AsyncTask<Void, Void, LocaleConfig>()
			{

				@Override
				protected LocaleConfig doInBackground(final Void... params)
				{
					final LocaleConfig config = new LocaleConfig();
					Launcher.readLocaleConfig(Launcher.this, config);
					return config;
				}

				@Override
				protected void onPostExecute(final LocaleConfig result)
				{
					onLocaleLoaded(result);
				}

				// localeConfig is set before the second call, so that call takes the comparing
				// branch and cannot start another read.
				protected void onLocaleLoaded(final LocaleConfig result)
				{

					localeConfig = result;
					updateLocaleConfig();
				}

			}.execute();
		}
		else
		{
			final Configuration configuration = getResources().getConfiguration();
			final String previousLocale = localeConfig.locale;
			final String locale = configuration.locale.toString();
			final int previousMcc = localeConfig.mcc;
			final int mcc = configuration.mcc;
			final int previousMnc = localeConfig.mnc;
			final int mnc = configuration.mnc;

			// With no readable file the config keeps a null locale and -1 codes, so the first run
			// counts as changed: the cache is flushed and the current values are written. Example:
			// a stored en_US with codes 310 and 260, against a current en_GB with the same codes,
			// differs only in locale and still triggers a flush.
			boolean localeChanged = locale.equals(previousLocale) == false;
			localeChanged = localeChanged || mcc != previousMcc;
			localeChanged = localeChanged || mnc != previousMnc;

			if (localeChanged)
			{
				localeConfig.locale = locale;
				localeConfig.mcc = mcc;
				localeConfig.mnc = mnc;
				iconCache.flush();

				// The write runs on its own thread to keep file I/O off the main thread; it
				// captures the shared static object.
				final LocaleConfig tempCopy = localeConfig;

				new Thread("WriteLocaleConfiguration")
				{

					@Override
					public void run()
					{
						writeLocaleConfig(Launcher.this, tempCopy);
					}
				}.start();
			}
		}
	}

	/**
	 * Either hands off to the personal home or builds the launcher. The build creates the model,
	 * icon cache, drag controller, widget host, layout, views, observer and receivers, in that
	 * order. Views must exist before restoreState, which touches the workspace and all-apps view.
	 */
	@Override
	public void onCreate2(Bundle savedInstanceState)
	{
		// Phones are locked to portrait; tablets keep the orientation the system picks.
		if (!UiUtils.isTablet(this))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Load and set the number of rows and columns
		cellCountX = getResources().getInteger(R.integer.cell_count_x);
		// These are the static counts shared by all instances.
		cellCountY = getResources().getInteger(R.integer.cell_count_y);

		settings = WorkspacePreferences.getInstance();

		// The condition holds when the stored default home is not this package and the activity
		// was started by a Home press. In that case no launcher parts are created, and
		// launchingPersonal records this for the later teardown.
		if (!((settings.getCurrentDefaultHome().equalsIgnoreCase(getPackageName())) || !(isHomeIntent())))
		{
			Logger.info("Launching Personal Home from onCreate method because current default home app is Personal Home and this Activity is launched from hardware Home button");

			launchPersonalHome();
			closeLauncher();
			launchingPersonal = true;
		}
		else
		{
			// The model is taken from the application first, with this activity registered as its
			// callbacks, before any loader can run.
			final WorkspaceApp app = (WorkspaceApp) getApplication();

			// set the model first
			model = app.registerLauncher(this);
			// set the icon cache
			iconCache = app.getCacheManager();

			dragController = new PackageEvent(this);
			inflater = getLayoutInflater();
			widgetManager = AppWidgetManager.getInstance(this);
			widgetHost = new LauncherAppWidgetHost(this, APPWIDGET_HOST_ID);
			// startListening lets the host's widget views receive updates. onDestroy2 stops it,
			// and ProviderObserver starts it again on provider changes.
			widgetHost.startListening();

			// Must come after iconCache is set, because a detected locale change flushes the
			// cache.
			this.updateLocaleConfig();

			setContentView(R.layout.launcher);

			bindViews();

			registerProviderObserver();

			// Kept for reserveCell and for onLoadFinished, which reopens the saved folders and
			// then clears it.
			this.pendingBundle = savedInstanceState;

			restoreState(pendingBundle);

			// When a pending add or rename was restored, loading starts from onResume instead.
			if (!bindPending)
			{
				// Skipped when a pending add or rename was restored; onResume2 starts the loader
				// in that case.
				model.startLoader(this, true);
			}

			// Place the default apps into the hotseat only once.
			if (!settings.isHotseatRearranged())
			{
				// The rearranged flag set just below means the email, browser and content locker
				// entries are added on the first build only.
				addHotseatApp(WorkspaceNotifier.getEmailPackage());
				addHotseatApp(WorkspaceNotifier.getBrowserPackage());
				addHotseatApp(WorkspaceNotifier.getContentLockerPackage());

				settings.setHotseatRearranged(true);
			}

			// Empty buffer with the cursor at 0, ready for TextKeyListener in onKeyDown.
			this.searchBuffer = new SpannableStringBuilder();
			Selection.setSelection(searchBuffer, 0);

			// Register for intents
			IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			// The system dialog, wallpaper and unenroll receivers are registered on the context,
			// while branding and all-apps refresh use LocalBroadcastManager. onDestroy2
			// unregisters each receiver the same way it was registered.
			registerReceiver(systemDialogReceiver, filter);

			// Branding Intent
			IntentFilter filterBranding = new IntentFilter("com.lanrilor.workspace.action.APPLY_BRANDING");
			LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).registerReceiver(brandingReceiver, filterBranding);

			// Wallpaper downloaded Intent
			IntentFilter filterWallpaperIntent = new IntentFilter("com.lanrilor.workspace.action.SET_WALLPAPER");
			registerReceiver(wallpaperReceiver, filterWallpaperIntent);

			IntentFilter unenrollReceiverIntent = new IntentFilter("lanrilor.intent.action.UNENROLLING");
			registerReceiver(unenrollReceiver, unenrollReceiverIntent);

			// ALL APPS Refresh Intent
			IntentFilter allAppsRefresh = new IntentFilter("lanrilor.intent.ALL_APPS_REFRESH");
			LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).registerReceiver(allAppsRefreshReceiver, allAppsRefresh);
			enrollmentComplete = (getIntent() != null && getIntent().hasExtra(ENROLL_COMPLETE));

			startService(new Intent(this, AWService.class));
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();
		lifecycleHandler.onResume2();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		lifecycleHandler.onPause2();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		lifecycleHandler.onDestroy2();
	}

	@Override
	public void onStart2()
	{

	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		lifecycleHandler.onNewIntent2(intent);
	}

	/**
	 * Reads the locale configuration from the launcher.preferences file into the given localeConfig.
	 * 
	 * @param context
	 * @param localeConfig
	 */
	private static void readLocaleConfig(final Context context, final LocaleConfig localeConfig)
	{
		DataInputStream dataInputStream = null;
		try
		{
			// Reads the fields in the order writeLocaleConfig writes them: a UTF string, then two
			// ints. A missing file, or one that ends early, is only logged, and the fields not yet
			// read keep their defaults.
			dataInputStream = new DataInputStream(context.openFileInput("launcher.preferences"));
			localeConfig.locale = dataInputStream.readUTF();
			localeConfig.mcc = dataInputStream.readInt();
			localeConfig.mnc = dataInputStream.readInt();
		}
		catch (FileNotFoundException e)
		{
			Logger.debug("Locale file not found exception", e);
		}
		catch (IOException e)
		{
			Logger.debug("Locale io exception", e);
		}
		finally
		{
			if (dataInputStream != null)
			{
				try
				{
					dataInputStream.close();
				}
				catch (IOException e)
				{
					Logger.debug("Locale io exception", e);
				}
			}
		}
	}

	/**
	 * This is a helper method for writing to the launcher.preferences file.
	 * 
	 * @param context
	 * @param localeConfig
	 */
	private static void writeLocaleConfig(final Context context, LocaleConfig localeConfig)
	{
		DataOutputStream dataOutputStream = null;
		try
		{
			// MODE_PRIVATE replaces any earlier file.
			dataOutputStream = new DataOutputStream(context.openFileOutput("launcher.preferences", Context.MODE_PRIVATE));
			dataOutputStream.writeUTF(localeConfig.locale);
			dataOutputStream.writeInt(localeConfig.mcc);
			dataOutputStream.writeInt(localeConfig.mnc);
			dataOutputStream.flush();
		}
		catch (FileNotFoundException e)
		{
			Logger.debug("Locale file not found exception", e);
		}
		catch (IOException e)
		{
			Logger.debug("Locale io exception", e);
			// A failed write deletes the partial file, so the next read finds no file instead of
			// half-written data.
			context.getFileStreamPath("launcher.preferences").delete();
		}
		finally
		{
			if (dataOutputStream != null)
			{
				try
				{
					dataOutputStream.close();
				}
				catch (IOException e)
				{
					Logger.debug("Locale io exception", e);
				}
			}
		}
	}

	/**
	 * Both accessors lock on the same object, so a screen index set on one thread is seen on
	 * another.
	 */
	static int getScreenIndex()
	{
		synchronized (lock)
		{
			return screenIndex;
		}
	}

	static void setScreenIndex(int screenIndex)
	{
		synchronized (lock)
		{
			Launcher.screenIndex = screenIndex;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Every result ends the pending dialog or picker flow, so isLoadPending no longer blocks
		// long presses.
		dialogShowing = false;
		switch (requestCode)
		{

			case REQUEST_GET_PASSWORD:
				switch (resultCode)
				{

					case Activity.RESULT_OK:
						// If onResume2 started the login, clearing the flag is enough. Otherwise
						// the login was for a held launch, which is replayed from pendingIntent
						// or, after recreation, from the intent saved in the bundle.
						if (awaitingSso)
						{
							awaitingSso = false;
						}
						else
						{
							// Clearing the intent keeps the next onResume2 from acting again on
							// the extras that started this activity.
							setIntent(null);
							if (pendingIntent != null)
							{
								startActivitySafely(pendingIntent, pendingTag);
							}
							else if (savedState != null)
							{
								pendingIntent = savedState.getParcelable(PENDING_INTENT);
								if (pendingIntent != null)
								{
									startActivitySafely(pendingIntent, pendingTag);
								}
							}
						}
						break;
					// A cancelled login sends the user to the personal home and closes the
					// launcher.
					case Activity.RESULT_CANCELED:
						awaitingSso = false;

						Logger.info("Launching Personal Home on RESULT_CANCELED for request REQUEST_SSO_PASSWORD.");
						launchPersonalHome();
						closeLauncher();
						Logger.error(" launch cancelled due to invlid SSO Session");
						break;
				}
				break;

			case REQUEST_GET_PASSCODE:
				switch (resultCode)
				{
					case Activity.RESULT_OK:
						if (awaitingSso)
						{
							awaitingSso = false;
						}
						break;
					// A cancelled passcode screen closes the launcher only when onResume2 was
					// waiting for it.
					case Activity.RESULT_CANCELED:
						if (awaitingSso)
						{
							awaitingSso = false;
							closeLauncher();
						}

						break;
				}
				break;
			case REQUEST_EXIT_WORKSPACE:
				switch (resultCode)
				{
					case Activity.RESULT_OK:
						if (awaitingSso)
						{
							awaitingSso = false;
						}
						break;
					// A cancelled exit validation started by startSsoValidation leaves for the
					// personal home.
					case Activity.RESULT_CANCELED:
						if (awaitingSso)
						{
							awaitingSso = false;
							launchPersonalHome();
							closeLauncher();
						}
						break;
				}
				break;
			default:
				// Picker results place items only while pendingCell holds the cell from the
				// add-item dialog. Shortcut and widget picks can lead to a second activity, whose
				// result comes back here as a create code.
				if (resultCode == RESULT_OK && pendingCell != null)
				{
					switch (requestCode)
					{
						case REQUEST_CREATE_SHORTCUT:
							addAppFromIntent(data, pendingCell);
							break;
						case REQUEST_CREATE_APPWIDGET:
							addWidgetFromIntent(data, pendingCell);
							break;
						case REQUEST_PICK_APPLICATION:
							addIntentToWorkspace(this, data, pendingCell);
							break;
						case REQUEST_PICK_SHORTCUT:
							handleShortcut(data);
							break;
						case REQUEST_PICK_APPWIDGET:
							configureWidget(data);
							break;
					}
				}
				else if ((requestCode == REQUEST_PICK_APPWIDGET || requestCode == REQUEST_CREATE_APPWIDGET) && resultCode == RESULT_CANCELED
						&& data != null)
				{
					// Clean up the appWidgetId if we canceled
					int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
					// A cancelled widget pick or configuration releases the id that pickWidget
					// allocated.
					if (appWidgetId != -1)
					{
						widgetHost.deleteAppWidgetId(appWidgetId);
					}
				}
				break;
		}
	}

	@Override
	public void onResume2()
	{
		// The first matching check wins, in this order: the personal extra, offline timeout, the
		// settings extra, a clear command, an unenrolled device, and a pending exit wizard. Only
		// past all of them do the Home press and SSO checks run, followed by loading and Quick
		// Start. Early returns skip the loader start and the download-failed receiver
		// registration, and activate here is paired with deactivate in onPause2.
		WorkspaceApp.activate();

		Intent intent = getIntent();

		if (intent != null && intent.hasExtra(LAUNCH_PERSONAL))
		{
			Logger.info("Launching Personal Home on receiving extra personal in the launch intent.");
			launchPersonalHome();
			closeLauncher();
		}
		else if (intent != null && intent.hasExtra("offlineTimeout"))
		{
			showOfflineTimeout();
		}
		else if (intent != null && intent.hasExtra(SHOW_SETTINGS))
		{
			// Replacing the intent with an empty one keeps the settings extra from reopening
			// preferences on the next resume.
			setIntent(new Intent());
			// If Quick Start is on screen it counts as handled; otherwise it may be offered again
			// later.
			if (UiUtils.isGettingStartedShowing())
			{
				quickStartHandled = true;
			}
			else
			{
				quickStartShown = false;
			}
			openPreferences();
		}
		else if ((intent != null && intent.hasExtra("clear")) || SSOPreferences.getInstance().isClearPasscodeCommand())
		{
			// Reached by either a clear extra on the intent or a stored clear-passcode command.
			logoutSso();
		}
		else if (!settings.isDeviceEnrolled() && !isFinishing())
		{

			final Intent wizardIntent = new Intent(this, WelcomeEnrollmentWizard.class);
			// The enrolling extra tells the wizard whether initial setup is still in progress.
			wizardIntent.putExtra("enrolling", settings.isInitialSetup());
			startActivity(wizardIntent);
		}
		else
		{
			String currentLauncher = getPackageName();
			String defaultLauncher = settings.getCurrentDefaultHome();
			// With the stage checks incomplete and an exit wizard pending, the wizard takes over
			// and this activity finishes.
			if (!StageChecks.isCompleted() && settings.isExitWizardPending())
			{
				startActivity(new Intent(this, ExitWizardActivity.class));
				finish();
			}
			else
			{
				boolean shouldProceed;
				// A Home press while another package is the stored default home goes to the
				// personal home. shouldProceed is set to true only so that the rest of this call
				// can run while the activity finishes.
				if ((isHomeIntent()) && (!(currentLauncher.equalsIgnoreCase(defaultLauncher))))
				{
					Logger.info("Launching Personal Home from onResume method because current default home app is Personal Home and this Activity is launched from hardware Home button");

					launchPersonalHome();
					closeLauncher();
					shouldProceed = true;
				}
				else
				{
					if (!isFinishing())
					{
						// The PIN and SSO checks apply only after the first run; on the first run
						// loading goes ahead without them.
						if (settings.hasRunOnce())
						{

							Logger.debug("SSO validation starts: " + SystemClock.elapsedRealtime());

							// A secure PIN screen started by either check ends this resume;
							// onResume2 runs again when the activity returns to the front.
							if (checkSecurePin() || checkSecurePinRequired())
							{
								return;
							}
							else if (!AppWrapperSettings.isPasscodeEnforced(Launcher.this, WorkspaceApp.getPackageId()))
							{
								// Without an enforced app passcode, a required session end
								// restarts validation; otherwise the stored session validity
								// decides.
								if (SsoUtility.getInstance().isSessionEndRequired())
								{
									startSsoValidation();
									return;
								}
								else
								{
									shouldProceed = SsoUtility.getInstance(WorkspaceApp.getAppContext()).isSessionValid(getPackageName());
									// A package without SSO may still proceed when the persisted
									// compliance value is non-zero.
									if (!SsoUtility.getInstance().isSsoEnabledForPackage(getPackageName())
											&& WorkspacePreferences.getInstance().getPersistedCompliance() != 0)
									{
										shouldProceed = true;
									}

									Logger.debug("SSO validation almost done: " + SystemClock.elapsedRealtime());

									// An invalid session holds the current intent and opens the
									// login, and the REQUEST_GET_PASSWORD result replays that
									// intent.
									if (!shouldProceed)
									{
										awaitingSso = true;
										pendingIntent = intent;
										startSsoLogin();
										return;
									}
									setIntent(null);
								}
							}
							else
							{
								// Instead of Login Screen Passcode Screen will be shown
								showPasscodeLogin();
								// With an enforced passcode the passcode screen opens instead, and
								// Quick Start is not offered in this call.
								shouldProceed = false;
							}
						}
						else
						{
							shouldProceed = true;
						}

						// Records this package as the current default home, which onCreate2 and
						// the Home press check compare against.
						settings.setCurrentDefaultHome(currentLauncher);
					}
					else
					{
						shouldProceed = true;
					}
					Logger.debug("Workspace is launched from app drawer in personal home screen");
				}

				paused = false;
				// Loads now if restoreState deferred loading or a model callback arrived while the
				// activity was paused.
				if (bindPending || loadOnResume)
				{
					workspaceLoaded = true;
					model.startLoader(this, true);
					model.startCatalogLoader(this, false);
					bindPending = false;
					loadOnResume = false;
				}

				if (!isFinishing())
				{
					NotificationHelper2.refreshSwitchNotification(this);
				}

				boolean enrollCompleteToastShown = false;

				if (settings.isDeviceEnrolled())
				{
					// First run after enrollment: load the bookmarks and report the enrollment.
					if (settings.hasRunOnce() == false)
					{
						// This is the first run after enrollment. The progress dialog stays up
						// until bindBookmarks or onPause2 dismisses it, and markRanOnce makes this
						// branch run only once.
						progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
						model.startItemsLoader(WorkspaceApp.getAppContext());
						settings.markRanOnce();
						final String currentDate = UiUtils.getCurrentDate();
						settings.setLastRefreshDate(currentDate);
						Toast.makeText(this, getString(R.string.enrollment_successful), Toast.LENGTH_LONG).show();
						enrollCompleteToastShown = true;
					}
				}

				// Register for download failed Intent
				final IntentFilter downloadFailedFilter = new IntentFilter("lanrilor.intent.action.SHOW_DOWNLOAD_FAILED_ERROR");
				LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).registerReceiver(downloadFailedReceiver, downloadFailedFilter);

				// Quick Start is considered only when no enrollment toast was shown, an intent
				// exists, it was not already shown in this instance and the checks allowed going
				// on. After recreation it is shown only if it was being handled when the state was
				// saved.
				if (!enrollCompleteToastShown && intent != null && !(quickStartShown) && shouldProceed)
				{
					if (pendingBundle != null)
					{
						if (pendingBundle.getBoolean(GETTING_STARTED_IN_SHOWING))
						{
							if (showQuickStartIfNeeded())
							{
								return;
							}
						}
					}
					else
					{
						if (showQuickStartIfNeeded())
						{
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true only when it started a secure PIN activity, which ends onResume2, and it does
	 * nothing unless secure PIN is enabled. With no stored hash and the same mode, it stores the
	 * SSO passcode. With a hash, a token or a mode change opens the PIN screen; otherwise a
	 * pending key rotation opens the intent from getSecurePinIntent, if there is one. With no hash
	 * and a different mode, a token or pending rotation opens the PIN screen with CLEAR_TOP. The
	 * key rotation flag is cleared on paths that fall through.
	 */
	private boolean checkSecurePin()
	{
		boolean isPinEventHandled = false;
		if (SsoUtility.getInstance().isSecurePinEnabled())
		{
			boolean isPasscodeHashEmpty = SecurePinUtils.hasNoSsoToken();
			Logger.debug(LOG_TAG, "is passcode hash Empty.. " + isPasscodeHashEmpty);
			boolean isSamePinModeUsed = SecurePinUtils.isSamePasscodeMode(1);
			Logger.debug(LOG_TAG, "is same passcode mode returns.." + isSamePinModeUsed);
			if (isSamePinModeUsed)
			{
				KeyUtils.setKeyRotationFlag(false);
			}

			if (isPasscodeHashEmpty && isSamePinModeUsed)
			{
				// Passes SecurePinUtils the passcode that SSO holds for this package.
				SecurePinUtils.storePasscode(null, SsoUtility.getInstance().getStoredPasscode(WorkspaceApp.getPackageId()));
			}
			else
			{
				if (!isPasscodeHashEmpty)
				{
					boolean isChange = SecurePinUtils.isPasscodeModeChanged(1);

					Logger.debug(LOG_TAG, "is change in passcode mode returns.." + isChange);

					boolean isTokenExist = ApplicationStateManager.getInstance().hasToken((Context) WorkspaceApp.getAppContext());
					if (isTokenExist || isChange)
					{
						isPinEventHandled = true;
						Intent pinIntent = new Intent(this, SecurePinActivity.class);
						pinIntent.putExtra("fragment_type", 7);
						startActivity(pinIntent);
						return isPinEventHandled;
					}
					else if (KeyUtils.isKeyRotationPending())
					{
						if (KeyUtils.hasKeyRotationFlag(0))
						{
							KeyUtils.setKeyRotationFlag(false);
						}
						Intent pinIntent = SecurePinUtils.getSecurePinIntent(this);
						if (pinIntent != null)
						{
							isPinEventHandled = true;
							startActivity(pinIntent);
							return isPinEventHandled;
						}
					}

				}
				else if (ApplicationStateManager.getInstance().hasToken((Context) WorkspaceApp.getAppContext()) || KeyUtils.isKeyRotationPending())
				{
					isPinEventHandled = true;
					Intent pinIntent = new Intent(this, SecurePinActivity.class);
					pinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					pinIntent.putExtra("fragment_type", 4);
					startActivity(pinIntent);
					return isPinEventHandled;
				}

				if (KeyUtils.hasKeyRotationFlag(0))
				{
					KeyUtils.setKeyRotationFlag(false);
				}
			}

		}

		return isPinEventHandled;
	}

	private boolean checkSecurePinRequired()
	{
		boolean isPinEventHandled = false;

		// When a mandatory passcode is set or the mode changed, this package's SSO passcode and
		// session are cleared before the PIN screen opens, so neither remains while it runs.
		// Otherwise only the key rotation flag is cleared. Returns whether the screen was started.
		boolean isSecurityPolicyAppliedToDevice = SecurePinUtils.isPasscodeSetAndMandatory() || SecurePinUtils.isPasscodeModeChanged(2);

		if (isSecurityPolicyAppliedToDevice)
		{
			SsoUtility.getInstance().clearPasscode(WorkspaceApp.getPackageId());
			SsoUtility.getInstance().clearSessionForPackage(WorkspaceApp.getPackageId());
		}

		if (isSecurityPolicyAppliedToDevice)
		{
			isPinEventHandled = true;
			Intent pinIntent = new Intent(this, SecurePinActivity.class);
			pinIntent.putExtra("fragment_type", 0);
			// perform_silent_rotation carries enrollmentComplete, which is true only when the
			// creating intent had the enrollment-complete extra.
			pinIntent.putExtra("perform_silent_rotation", enrollmentComplete);
			startActivity(pinIntent);
		}
		else
		{

			if (KeyUtils.hasKeyRotationFlag(0))
			{
				KeyUtils.setKeyRotationFlag(false);
			}

		}
		return isPinEventHandled;

	}

	/**
	 * Opens the application settings page.
	 */
	private void openPreferences()
	{
		final Intent i = new Intent(this, EditPreferences.class);
		startActivity(i);
	}

	/**
	 * Adds a built in app to the hotseat, either as an installed app or as a badged shortcut.
	 * 
	 * @param pkgName
	 */
	private void addHotseatApp(final String pkgName)
	{
		// A cataloged package goes in either as the installed app or as a badged placeholder. An
		// uncataloged package is added only after the first run and only if installed; otherwise
		// nothing is added.
		if (AppCatalog.isAppCataloged(pkgName))
		{
			if (WorkspaceNotifier.isAppInstalled(pkgName))
			{
				addInstalledApp(pkgName);
			}
			else
			{
				addBadgedApp(pkgName);
			}

		}
		else if (settings.hasRunOnce() && WorkspaceNotifier.isAppInstalled(pkgName))
		{
			addInstalledApp(pkgName);
		}
	}

	/**
	 * Adds app from package name
	 * 
	 * @param pkgName
	 */
	private void addInstalledApp(final String pkgName)
	{
		// Badged packages get setWorkspaceActivity and others setLauncherActivity; both open in a
		// new task that is reset if needed.
		final Intent intent = LaunchIntents.createLaunchIntent(pkgName);
		final ShortcutInfo info = model.createItem(getPackageManager(), intent, getApplicationContext());
		if (info != null)
		{
			if (WorkspaceNotifier.isBadgedPackage(intent.getComponent().getPackageName()))
			{
				info.setWorkspaceActivity(intent.getComponent(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			else
			{
				info.setLauncherActivity(intent.getComponent(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
		}
		else
		{
			Log.e(LOG_TAG, "Couldn't find ActivityInfo for selected application: " + intent);
		}

		placeHotseatItem(intent.getComponent().getPackageName(), info);
	}

	/**
	 * Adds the inbox, browser or content locker icon to the hotseat as a badged app.
	 * 
	 * @param pkgName
	 */
	private void addBadgedApp(final String pkgName)
	{
		final Drawable iconDrawable;
		String title;
		// The title and icon are chosen for the three known packages. A catalog entry with a
		// non-empty app type then replaces the title with the catalog label and decides between
		// managed and unmanaged.
		if (WorkspaceNotifier.getEmailPackage().equals(pkgName))
		{
			title = WorkspaceApp.getAppContext().getString(R.string.lanrilor_inbox, WorkspaceApp.getAppContext().getResources()
					.getString(R.string.company_name));
			iconDrawable = getResources().getDrawable(R.drawable.inbox_badged);
		}
		else if (WorkspaceNotifier.getBrowserPackage().equals(pkgName))
		{
			title = WorkspaceApp.getAppContext().getString(R.string.lanrilor_browser, WorkspaceApp.getAppContext().getResources()
					.getString(R.string.company_name));
			iconDrawable = getResources().getDrawable(R.drawable.browser_icon_badged);
		}
		else if (WorkspaceNotifier.getContentLockerPackage().equals(pkgName))
		{
			title = WorkspaceApp.getAppContext().getString(R.string.lanrilor_contentlocker, WorkspaceApp.getAppContext().getResources()
					.getString(R.string.company_name));
			iconDrawable = getResources().getDrawable(R.drawable.scl_icon_badged);
		}
		else
		{
			iconDrawable = null;
			title = null;
		}

		String packageAppType = AppCatalog.getAppType(pkgName);
		boolean isManaged = false;

		if (packageAppType != null && packageAppType.length() > 0)
		{
			isManaged = packageAppType.equalsIgnoreCase(AppRecord.TYPE_MANAGED);
			title = AppCatalog.getAppLabel(pkgName);
		}

		// The icon is rendered and encoded as PNG bytes for the AppRecord, and the model builds
		// the hotseat item from that record.
		final Bitmap icon = IconUtils.createIconBitmap(iconDrawable, WorkspaceApp.getAppContext());
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
		final byte[] bitmap = stream.toByteArray();

		final AppRecord record = new AppRecord(pkgName, title, null, bitmap, null, "1.0", isManaged ? AppRecord.TYPE_MANAGED
				: AppRecord.TYPE_UNMANAGED, null, "");
		final ShortcutInfo appItem = model.createAppItem(record, this);
		placeHotseatItem(pkgName, appItem);
	}

	/**
	 * Places the given item in the hotseat at the position reserved for its package.
	 * 
	 * @param pkgName
	 * @param appItem
	 */
	public void placeHotseatItem(final String pkgName, final ShortcutInfo appItem)
	{
		// The hotseat column is half the hotseat count, offset by package: email -2, browser -1,
		// content locker +1, and any other package goes to column 0. Example: with a count of 5
		// the integer half is 2, so email goes to column 0, browser to 1 and content locker to 3,
		// all in row 0.
		LauncherModel.addOrMoveItem(Launcher.this, appItem, CONTAINER_HOTSEAT, 0, WorkspaceNotifier.getEmailPackage().equals(pkgName) ? getResources()
				.getInteger(R.integer.hotseat_count_x) / 2 - 2 : WorkspaceNotifier.getBrowserPackage().equals(pkgName) ? getResources().getInteger(R.integer.hotseat_count_x) / 2 - 1
				: WorkspaceNotifier.getContentLockerPackage().equals(pkgName) ? getResources().getInteger(R.integer.hotseat_count_x) / 2 + 1 : 0, 0);
	}

	/**
	 * Opens the Quick Start guide when the device is enrolled and the user has not chosen to hide it.
	 * 
	 * @return true if the Quick Start guide was started
	 */
	public boolean showQuickStartIfNeeded()
	{
		boolean showQuickStart = false;

		if (settings.isDeviceEnrolled() && (!settings.isDontShowAgain()))
		{
			final Intent startQuickStartGuide = new Intent(Launcher.this, QuickStartActivity.class);
			startActivity(startQuickStartGuide);
			// quickStartShown keeps onResume2 from starting it again in this instance;
			// quickStartHandled is saved for recreation.
			showQuickStart = quickStartShown = true;

			quickStartHandled = true;
		}
		return showQuickStart;
	}

	private void startSsoValidation()
	{
		// Clears this package's session and sets awaitingSso. If the session is then invalid, it
		// opens the login for REQUEST_EXIT_WORKSPACE and stores the personal favourite as the
		// current default home; onActivityResult decides whether to leave.
		SsoUtility.getInstance().clearSessionForPackage(getPackageName());

		awaitingSso = true;
		if (!SsoUtility.getInstance().isSessionValid(getPackageName()))
		{

			Intent ssoLoginIntent = new Intent(WorkspaceApp.getAppContext(), SSOLoginActivity.class);
			ssoLoginIntent.putExtra("dialog_type", 10);
			startActivityForResult(ssoLoginIntent, REQUEST_EXIT_WORKSPACE);
			settings.setCurrentDefaultHome(settings.getPersonalFavouriteHomeAppId());
		}

	}

	private void logoutSso()
	{
		// Marks the clear-passcode command pending, resets the exit mode and ends the SDK and SSO
		// sessions. With passcode authentication it also opens the login and clears the intent, so
		// a later onResume2 does not see the clear extra again.
		WorkspacePreferences.getInstance().setClearPasscodeCmdPending(true);
		final Context context = WorkspaceApp.getAppContext();
		WorkspacePreferences.getInstance().setWorkspaceExitMode(0);
		SDKManager.clearSdkSession();

		SsoUtility.getInstance().clearSessionForPackage(context.getPackageName());

		if (SsoUtility.getInstance().isPasscodeAuthEnabled())
		{
			SsoUtility.getInstance().clearSessionForPackage(getPackageName());
			Intent intent = new Intent(WorkspaceApp.getAppContext(), SSOLoginActivity.class);
			intent.putExtra("dialog_type", 11);
			startActivity(intent);
			setIntent(null);

		}
	}

	/**
	 * This method will be used whenever we need to close the launcher instance.
	 */
	public void closeLauncher()
	{
		// The switch notifications shown by refreshSwitchNotification are removed before the
		// activity finishes.
		NotificationHelper2.cancelSwitchNotifications(this);
		finish();
	}

	@Override
	public void onNewIntent2(Intent intent)
	{
		// Stored so that onResume2, which follows, inspects the new extras.
		setIntent(intent);

		// Show Quick Start again upon user request.
		if (intent.hasExtra(GETTING_STARTED_ACTION))
		{
			// A Getting Started request clears quickStartHandled. If the user chose not to show it
			// again, a notice dialog appears instead.
			quickStartHandled = false;

			if (settings.isDontShowAgain())
			{
				WorkspaceNotifier.createDialogBuilder(this).setTitle(getString(R.string.notice)).setMessage(getString(R.string.getstarted_alert))
						.setPositiveButton(getString(R.string.ok), null).show();
			}
		}

		final String action = intent.getAction();
		if (Intent.ACTION_MAIN.equals(action) && !isFinishing())
		{
			// On a Home press, dialogs close, the workspace returns to the default screen,
			// all-apps closes and the keyboard is hidden.
			dismissAllDialogs();
			final int count = intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
			// FLAG_ACTIVITY_BROUGHT_TO_FRONT is absent when Home is pressed while this screen is
			// already showing, and only then do the moves animate. Example: flags without that bit
			// give alreadyOnHome true, so with all-apps closed the return to the default screen
			// animates.
			boolean alreadyOnHome = (count != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			boolean allAppsVisible = isAllAppsVisible();
			if (!workspace.isDefaultScreenShowing())
			{
				workspace.moveToDefaultScreen(alreadyOnHome && !allAppsVisible);
			}
			showWorkspace(alreadyOnHome && allAppsVisible);
			final View v = getWindow().peekDecorView();
			if (v != null && v.getWindowToken() != null)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Launches the saved personal home app, or the system home chooser.
	 */
	void launchPersonalHome()
	{
		// When this package is the system home, it starts the saved personal home package and
		// records it as the current default home; with none saved, it asks the user to pick one in
		// preferences. Otherwise a plain Home intent lets the system's home handle it.
		if (UiUtils.getHomePackageName(getApplicationContext()).equals(this.getPackageName()))
		{
			String lastSavedPackage = settings.getPersonalFavouriteHomeAppId();
			if (lastSavedPackage.length() > 0)
			{

				final Intent homeIntent = LaunchIntents.createHomeIntent(lastSavedPackage);
				startActivity(homeIntent);

				settings.setCurrentDefaultHome(lastSavedPackage);
			}
			else
			{
				Toast.makeText(Launcher.this, R.string.menu_set_personal_home, Toast.LENGTH_LONG).show();
				startActivity(new Intent(Launcher.this, EditPreferences.class));
			}

		}
		else
		{
			final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(homeIntent);
		}

	}

	@Override
	public void onPause2()
	{
		// paused is set first so that model callbacks arriving from now on schedule a reload for
		// onResume2.
		paused = true;
		dragController.cancelDrag();
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}

		// Paired with the registration in onResume2.
		LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).unregisterReceiver(downloadFailedReceiver);

		WorkspaceApp.deactivate();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Always returns TRUE. Unless this instance handed off to the personal home, it stops the
		// loader and has the all-apps view surrender before the configuration change.
		Boolean launchingPersonalHome = Boolean.TRUE;
		if (launchingPersonal)
		{
		}
		else if (model != null && allAppsView != null)
		{
			model.stopLoader();
			allAppsView.surrender();
		}

		return launchingPersonalHome;
	}

	private boolean canShowSearch()
	{
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Typing opens search only when the soft keyboard is not in fullscreen mode.
		return !imm.isFullscreenMode();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		boolean handled = super.onKeyDown(keyCode, event);
		// Keys the superclass did not handle, other than Enter, go to TextKeyListener with
		// searchBuffer. When the listener accepts the key and the buffer holds text, search opens.
		// The menu key opens preferences only when this first condition fails.
		if (!handled && canShowSearch() && keyCode != KeyEvent.KEYCODE_ENTER && searchBuffer != null
				&& TextKeyListener.getInstance().onKeyDown(workspace, searchBuffer, keyCode, event) && searchBuffer != null
				&& searchBuffer.length() > 0)
		{
			handled = onSearchRequested();
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			startActivity(new Intent(Launcher.this, EditPreferences.class));
			handled = true;
		}

		return handled;
	}

	/**
	 * Restore the state of the launcher from saved instance.
	 * 
	 * @param savedState
	 *            Bundle containing the previous state of the launcher.
	 */
	private void restoreState(final Bundle savedState)
	{
		if (savedState == null)
		{
			return;
		}

		// Restores, in order: the all-apps view, the current screen, the pending add cell and the
		// pending folder rename. The last two set bindPending so that loading waits for onResume2.
		final boolean allApps = savedState.getBoolean(APPS_VIEW_SHOWN, false);
		if (allApps)
		{
			showAllApps(false);
			model.startCatalogLoader(WorkspaceApp.getAppContext(), false);
		}

		final int currentScreen = savedState.getInt(RUNTIME_STATE_CURRENT_SCREEN, -1);
		if (currentScreen > -1)
		{
			workspace.setCurrentScreen(currentScreen);
		}

		final int addScreen = savedState.getInt(RUNTIME_STATE_PENDING_ADD_SCREEN, -1);
		if (addScreen > -1)
		{
			// The cell is marked valid and gets the saved occupied grid and counts, so the picker
			// result can still find a free cell on that screen.
			pendingCell = new CellLayout.CellInfo();
			pendingCell.valid = true;
			pendingCell.screen = addScreen;
			pendingCell.cellX = savedState.getInt(RUNTIME_STATE_PENDING_ADD_CELL_X);
			pendingCell.cellY = savedState.getInt(RUNTIME_STATE_PENDING_ADD_CELL_Y);
			pendingCell.spanX = savedState.getInt(RUNTIME_STATE_PENDING_ADD_SPAN_X);
			pendingCell.spanY = savedState.getInt(RUNTIME_STATE_PENDING_ADD_SPAN_Y);
			pendingCell.updateOccupiedCells(savedState.getBooleanArray(RUNTIME_STATE_PENDING_ADD_OCCUPIED_CELLS),
					savedState.getInt(RUNTIME_STATE_PENDING_ADD_COUNT_X), savedState.getInt(RUNTIME_STATE_PENDING_ADD_COUNT_Y));

			bindPending = true;
		}

		final boolean renameFolder = savedState.getBoolean(RUNTIME_STATE_PENDING_FOLDER_RENAME, false);
		if (renameFolder)
		{
			final long id = savedState.getLong(RUNTIME_STATE_PENDING_FOLDER_RENAME_ID);
			// The folder is loaded from the model by its saved id, with itemsById passed along.
			renamingFolder = model.loadItem(this, itemsById, id);
			bindPending = true;
		}
	}

	private void bindViews()
	{
		// The workspace is the drag source, move target and a scroller; the delete and app info
		// zones are drop targets and scrollers; the drag layer is the scroll view. setupWallpaper
		// comes last because it needs the drag layer.
		final PackageEvent dragController = this.dragController;

		dragLayer = (DragLayer) findViewById(R.id.drag_layer);
		dragLayer.setDragController(dragController);

		hotseat = (Hotseat) findViewById(R.id.hotseat);
		if (hotseat != null)
		{
			hotseat.setup(this);
			hotseat.setOnLongClickListener(this);
		}

		allAppsView = (AllAppsView) dragLayer.findViewById(R.id.all_apps_view);
		allAppsView.setLauncher(this);
		allAppsView.setDragController(dragController);
		((View) allAppsView).setWillNotDraw(false);
		((View) allAppsView).setFocusable(false);

		workspace = (Workspace) dragLayer.findViewById(R.id.workspace);
		final Workspace workspace = this.workspace;
		workspace.setHapticFeedbackEnabled(false);

		deleteZone = (DeleteZone) dragLayer.findViewById(R.id.delete_zone);
		appInfoZone = (AppInfoZone) dragLayer.findViewById(R.id.appinfo_zone);

		workspace.setOnLongClickListener(this);
		workspace.setDragController(dragController);
		workspace.setLauncher(this);

		deleteZone.setLauncher(this);
		deleteZone.setDragController(dragController);

		appInfoZone.setLauncher(this);
		appInfoZone.setDragController(dragController);

		dragController.addDragSource((DragSource) workspace);
		dragController.addDropTarget((PackageEvent.DropTarget) deleteZone);
		dragController.addDropTarget((PackageEvent.DropTarget) appInfoZone);
		dragController.setScrollView(dragLayer);

		dragController.setMoveTarget(workspace);
		dragController.addDragScroller((DragScroller) workspace);
		dragController.addDragScroller((DragScroller) deleteZone);
		dragController.addDragScroller((DragScroller) appInfoZone);

		setupWallpaper();
	}

	public void previousScreen(View v)
	{
		// Paging is ignored while the all-apps view is up.
		if (!isAllAppsVisible())
		{
			workspace.scrollLeft();
		}
	}

	public void nextScreen(View v)
	{
		if (!isAllAppsVisible())
		{
			workspace.scrollRight();
		}
	}

	/**
	 * Ends the SSO session and switches to the personal home.
	 */
	public void logoutAndHome()
	{
		// Resets the exit mode and ends the SDK and SSO sessions before leaving for the personal
		// home.
		WorkspacePreferences.getInstance().setWorkspaceExitMode(0);
		SDKManager.clearSdkSession();
		SsoUtility.getInstance().clearSessionForPackage(getPackageName());
		Logger.info("Launching Personal Home and logging out of sso session");
		launchPersonalHome();
		closeLauncher();
	}

	/**
	 * Called by the All Apps button to toggle between the workspace and the All Apps drawer.
	 */
	public void toggleAllApps()
	{
		if (isAllAppsVisible())
		{
			showWorkspace(true);
		}
		else
		{
			showAllApps(true);
			// A pending refresh-from-cloud request is passed to the catalog loader once and then
			// cleared.
			model.startCatalogLoader(WorkspaceApp.getAppContext(), settings.isRefreshFromCloud());
			settings.setRefreshFromCloud(false);
		}
	}

	/**
	 * Creates a view representing a shortcut.
	 * 
	 * @param info
	 *            The data structure describing the shortcut.
	 * @return A View inflated from R.layout.application.
	 */
	View createShortcutView(final ShortcutInfo info)
	{
		// The current screen's CellLayout is only the parent for layout parameters; the view is
		// not attached to it.
		return createShortcutViewInGroup(R.layout.application, (ViewGroup) workspace.getChildAt(workspace.getCurrentScreen()), info);
	}

	/**
	 * Creates a view representing a shortcut inflated from the given layout.
	 * 
	 * @param layoutResId
	 *            The id of the XML layout used to create the shortcut.
	 * @param parent
	 *            The group the shortcut belongs to.
	 * @param info
	 *            The data structure describing the shortcut.
	 * @return A View inflated from layoutResId.
	 */
	View createShortcutViewInGroup(final int layoutResId, final ViewGroup parent, final ShortcutInfo info)
	{
		final BubbleTextView favorite = (BubbleTextView) inflater.inflate(layoutResId, parent, false);
		// The item's icon is drawn again through IconUtils.createIconBitmap before being set as
		// the top compound drawable.
		final Drawable icon = new BitmapDrawable(getResources(), info.getIcon(iconCache));
		final Bitmap bitmap = IconUtils.createIconBitmap(icon, this);
		favorite.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bitmap), null, null);

		favorite.setText(info.title);
		final String primaryTextColorHex;
		if (settings.isBrandingEnabled())
		{
			// Branding uses the RGB bits of the primary text colour with alpha dropped; otherwise
			// the text is black. Example: 0x80336699 gives "#336699", which parseColor reads as
			// opaque.
			primaryTextColorHex = String.format("#%06X", (0xFFFFFF & settings.getPrimaryTextColor()));
		}
		else
		{
			primaryTextColorHex = String.format("#%06X", 0);
		}

		favorite.setTextColor(Color.parseColor(primaryTextColorHex));
		favorite.setTag(info);
		favorite.setOnClickListener(this);
		return favorite;
	}

	/**
	 * Add a picked application to the workspace.
	 * 
	 * @param sourceContext
	 * @param data
	 * @param cell
	 */
	void addIntentToWorkspace(final Context sourceContext, final Intent data, final CellLayout.CellInfo cell)
	{
		// The item goes on the current screen in the first free cell. Badged packages get
		// setWorkspaceLauncherActivity, and either kind gets container NO_ID.
		cell.screen = workspace.getCurrentScreen();

		if (findFreeCell(cell))
		{
			final ShortcutInfo info = model.createItem(sourceContext.getPackageManager(), data, sourceContext);

			if (info != null)
			{
				if (WorkspaceNotifier.isBadgedPackage(data.getComponent().getPackageName()))
				{
					info.setWorkspaceLauncherActivity(data.getComponent(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					info.container = NO_ID;
				}
				else
				{
					info.setLauncherActivity(data.getComponent(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					info.container = NO_ID;
				}
				workspace.addApplicationShortcut(info, cell, isLoadPending());
			}
			else
			{
				Log.e(LOG_TAG, "Couldn't find ActivityInfo for selected application: " + data);
			}
		}

	}

	private void addAppFromIntent(final Intent itemIntent, final CellLayout.CellInfo cell)
	{
		boolean animate = true;
		cell.screen = workspace.getCurrentScreen();

		// model.addShortcut stores the item. A view is made only when no bind is pending;
		// otherwise the later load shows the item.
		if (findFreeCell(cell))
		{
			final ShortcutInfo info = model.addShortcut(this, itemIntent, cell, false);

			if (bindPending == false)
			{
				final View view = createShortcutView(info);
				workspace.addInCurrentScreen(view, info.container, cell.cellX, cell.cellY, 1, 1, isLoadPending());
				// An intent brought to the front returns to the default screen without animation.
				if ((itemIntent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
				{
					animate = false;
				}

				if (!workspace.isDefaultScreenShowing())
				{
					workspace.moveToDefaultScreen(animate);
				}
			}
		}
	}

	private void addWidgetFromIntent(Intent data, CellLayout.CellInfo cell)
	{
		final Bundle extras = data.getExtras();

		// The id is -1 when the extra is missing.
		final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		final AppWidgetProviderInfo appWidget = widgetManager.getAppWidgetInfo(appWidgetId);
		// assign the correct span sizes
		final int[] spans = ((CellLayout) workspace.getChildAt(cell.screen)).rectToCell(appWidget.minWidth,
				appWidget.minHeight);
		final int[] xy = tmpCoords;

		// Spans come from the widget's minimum size through rectToCell. With no room, the id is
		// deleted; otherwise the widget is stored on the current desktop screen, and it gets a
		// host view only when no bind is pending.
		if (reserveCell(cell, xy, spans[0], spans[1]) == false)
		{
			if (appWidgetId != -1)
			{
				widgetHost.deleteAppWidgetId(appWidgetId);
			}
		}
		else
		{
			final LauncherAppWidgetInfo launcherInfo = new LauncherAppWidgetInfo(appWidgetId);
			launcherInfo.spanX = spans[0];
			launcherInfo.spanY = spans[1];

			LauncherModel.insertItem(this, launcherInfo, CONTAINER_DESKTOP, workspace.getCurrentScreen(), xy[0], xy[1], false);

			if (!bindPending)
			{
				workspaceItems.add(launcherInfo);
				launcherInfo.hostView = widgetHost.createView(this, appWidgetId, appWidget);
				launcherInfo.hostView.setAppWidget(appWidgetId, appWidget);
				launcherInfo.hostView.setTag(launcherInfo);

				workspace.addInCurrentScreen(launcherInfo.hostView, launcherInfo.container, xy[0], xy[1], launcherInfo.spanX,
						launcherInfo.spanY, isLoadPending());
			}
		}
	}

	/**
	 * Process a picked shortcut.
	 * 
	 * @param data
	 */
	void handleShortcut(final Intent data)
	{
		// Handle case where user selected "Applications"
		final String applicationName = getResources().getString(R.string.group_applications);
		// The "Applications" entry added by pickShortcut opens an activity picker for
		// REQUEST_PICK_APPLICATION; any other choice is started for REQUEST_CREATE_SHORTCUT.
		final String shortcutName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

		if (applicationName != null && applicationName.equals(shortcutName))
		{
			final Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
			pickIntent.putExtra(Intent.EXTRA_INTENT, intent);
			pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_application));
			startActivityForTarget(pickIntent, REQUEST_PICK_APPLICATION);
		}
		else
		{
			startActivityForTarget(data, REQUEST_CREATE_SHORTCUT);
		}

	}

	void removeFromFolders(final BaseItem item)
	{
		// Only the folder map changes here; views are left alone.
		itemsById.remove(item.id);
	}

	/**
	 * Applies the downloaded branded wallpaper, or the default wallpaper when none can be used.
	 */
	@SuppressLint("NewApi")
	private void setupWallpaper()
	{
		// The branded file named wallpaper in the files directory is decoded at about the display
		// size. Any exception falls back to the default drawable. Called from bindViews,
		// BrandingReceiver and WallpaperReceiver.
		Logger.debug("setupWorkspaceWallpaper Time before: " + SystemClock.elapsedRealtime());
		boolean wallpaperAdded = false;
		dragLayer = (DragLayer) findViewById(R.id.drag_layer);
		File wallpaperFile = new File(WorkspaceApp.getAppContext().getFilesDir().toString() + File.separator + "wallpaper");
		if (settings.isBrandingEnabled() && wallpaperFile.exists())
		{
			FileInputStream fileInputStream = null;
			try
			{
				Logger.info("Applying downloaded wallpaper");
				fileInputStream = new FileInputStream(wallpaperFile);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				Bitmap fullWallpaper = UiUtils.decodeSampledBitmap(fileInputStream, metrics.widthPixels, metrics.heightPixels, "wallpaper");

				BitmapDrawable bitmapDrawable = new BitmapDrawable(fullWallpaper);
				// setBackground exists from API 16; older versions use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					dragLayer.setBackgroundDrawable(bitmapDrawable);
				}
				else
				{
					dragLayer.setBackground(bitmapDrawable);
				}
				wallpaperAdded = true;
				brandedWallpaper = true;
				Logger.info("Applied customised branded wallpaper");
			}
			catch (Exception e)
			{
				wallpaperAdded = false;
				Logger.warn("Exception while setting branded background image: ", e);

			}
			finally
			{
				if (fileInputStream != null)
				{
					try
					{
						fileInputStream.close();
					}
					catch (IOException e)
					{
						Logger.info("Error in closing keystore stream:", e);
					}
				}
			}
		}
		if (!wallpaperAdded)
		{
			dragLayer.setBackgroundResource(R.drawable.wallpaper);
			Logger.info("Applied default AW wallpaper");
		}
		Logger.debug("setupWorkspaceWallpaper Time after: " + SystemClock.elapsedRealtime());
	}

	/**
	 * This method is used to define the icon position on the workspace for each bookmark.
	 * 
	 * @param context
	 * @param bookmarkInfo
	 * @param cell
	 * @param index
	 */
	void placeAppAtIndex(Context context, ShortcutInfo bookmarkInfo, CellLayout.CellInfo cell, int index)
	{

		// Bookmarks fill the bottom two rows, switching row every countX items, and cellX is the
		// index modulo countX. On square grids of 3 to 6, the screen changes at each multiple of
		// 2*countX, to screens 1, 3, 0 and 4. Example on 4x4: indexes 0-3 take row 3 and 4-7 take
		// row 2; index 8 moves to screen 1 in row 3, and index 9 lands at column 1, row 3.
		final int countX = getResources().getInteger(R.integer.cell_count_x);
		final int countY = getResources().getInteger(R.integer.cell_count_y);

		if (countX == 3 && countY == 3)
		{
			if (index == 6)
			{
				workspace.setCurrentScreen(1);
				cell.screen = 1;
			}
			else if (index == 12)
			{
				workspace.setCurrentScreen(3);
				cell.screen = 3;
			}
			else if (index == 18)
			{
				workspace.setCurrentScreen(0);
				cell.screen = 0;
			}
			else if (index == 24)
			{
				workspace.setCurrentScreen(4);
				cell.screen = 4;
			}

		}
		else if (countX == 4 && countY == 4)
		{
			if (index == 8)
			{
				workspace.setCurrentScreen(1);
				cell.screen = 1;
			}
			else if (index == 16)
			{
				workspace.setCurrentScreen(3);
				cell.screen = 3;
			}
			else if (index == 24)
			{
				workspace.setCurrentScreen(0);
				cell.screen = 0;
			}
			else if (index == 32)
			{
				workspace.setCurrentScreen(4);
				cell.screen = 4;
			}
		}
		else if (countX == 5 && countY == 5)
		{
			if (index == 10)
			{
				workspace.setCurrentScreen(1);
				cell.screen = 1;
			}
			else if (index == 20)
			{
				workspace.setCurrentScreen(3);
				cell.screen = 3;
			}
			else if (index == 30)
			{
				workspace.setCurrentScreen(0);
				cell.screen = 0;
			}
			else if (index == 40)
			{
				workspace.setCurrentScreen(4);
				cell.screen = 4;
			}
		}

		else if (countX == 6 && countY == 6)
		{
			if (index == 12)
			{
				workspace.setCurrentScreen(1);
				cell.screen = 1;
			}
			else if (index == 24)
			{
				workspace.setCurrentScreen(3);
				cell.screen = 3;
			}
			else if (index == 36)
			{
				workspace.setCurrentScreen(0);
				cell.screen = 0;
			}
			else if (index == 48)
			{
				workspace.setCurrentScreen(4);
				cell.screen = 4;
			}
		}

		// From 7*countX on, cellY keeps its previous value.
		if (index < countX)
		{
			cell.cellY = countY - 1;
		}
		else if (index < countX * 2)
		{
			cell.cellY = countY - 2;
		}
		else if (index < countX * 3)
		{
			cell.cellY = countY - 1;
		}
		else if (index < countX * 4)
		{
			cell.cellY = countY - 2;
		}
		else if (index < countX * 5)
		{
			cell.cellY = countY - 1;
		}
		else if (index < countX * 6)
		{
			cell.cellY = countY - 2;
		}
		else if (index < countX * 7)
		{
			cell.cellY = countY - 1;
		}

		cell.cellX = index % countX;
		// Every placement returns the workspace to its default screen, animated.
		workspace.moveToDefaultScreen(true);

		if (bookmarkInfo != null)
		{
			bookmarkInfo.container = NO_ID;
			workspace.addApplicationShortcut(bookmarkInfo, cell, isLoadPending());
		}

	}

	public void removeWidget(final LauncherAppWidgetInfo launcherInfo)
	{
		workspaceItems.remove(launcherInfo);
		launcherInfo.hostView = null;
	}

	/**
	 * Method to return the app widget host
	 * 
	 * @return
	 */
	public LauncherAppWidgetHost getWidgetHost()
	{
		return widgetHost;
	}

	/**
	 * Closes the open panels and the folder rename dialog.
	 */
	void dismissAllDialogs()
	{
		// dismissDialog throws when the rename dialog was never shown, so the exception is only
		// logged.
		getWindow().closeAllPanels();
		try
		{
			dismissDialog(DIALOG_RENAME_FOLDER);
		}
		catch (final Exception e)
		{
			Logger.debug("dismiss dialog exception", e);
		}
		this.dialogShowing = false;

	}

	/**
	 * The framework restore is put off until onLoadFinished, after the items are bound;
	 * onActivityResult also reads this bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Do not call super here
		savedState = savedInstanceState;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		lifecycleHandler.onSaveInstanceState2(outState);
	}

	/**
	 * Stores the workspace state so it can be restored later.
	 */
	@Override
	public void onSaveInstanceState2(final Bundle outState)
	{
		// Nothing is saved when no workspace was built, as after a hand-off to the personal home.
		if (workspace == null)
		{
			return;
		}
		outState.putInt(RUNTIME_STATE_CURRENT_SCREEN, workspace.getCurrentScreen());

		// Open folders are saved by id so that onLoadFinished can reopen them.
		final List<Folder> folders = workspace.getOpenFolders();
		if (!folders.isEmpty())
		{
			final int count = folders.size();
			final long[] ids = new long[count];
			for (int i = 0; i < count; i++)
			{
				final Folder folder = folders.get(i);
				ids[i] = folder.getInfo().id;
			}
			outState.putLongArray(RUNTIME_STATE_USER_FOLDERS, ids);
		}
		else
		{
			super.onSaveInstanceState(outState);
		}

		if (isAllAppsVisible())
		{
			outState.putBoolean(APPS_VIEW_SHOWN, true);
		}

		// The pending add cell is saved only while a dialog or picker is under way, together with
		// the grid size and occupied cells that reserveCell needs after recreation.
		if (pendingCell != null && pendingCell.valid && dialogShowing)
		{
			final CellLayout.CellInfo cell = pendingCell;
			final CellLayout cellLayout = (CellLayout) workspace.getChildAt(cell.screen);
			outState.putInt(RUNTIME_STATE_PENDING_ADD_SCREEN, cell.screen);
			outState.putInt(RUNTIME_STATE_PENDING_ADD_CELL_X, cell.cellX);
			outState.putInt(RUNTIME_STATE_PENDING_ADD_CELL_Y, cell.cellY);
			outState.putInt(RUNTIME_STATE_PENDING_ADD_SPAN_X, cell.spanX);
			outState.putInt(RUNTIME_STATE_PENDING_ADD_SPAN_Y, cell.spanY);
			outState.putInt(RUNTIME_STATE_PENDING_ADD_COUNT_X, cellLayout.getCountX());
			outState.putInt(RUNTIME_STATE_PENDING_ADD_COUNT_Y, cellLayout.getCountY());
			outState.putBooleanArray(RUNTIME_STATE_PENDING_ADD_OCCUPIED_CELLS, cellLayout.getOccupiedCells());
		}

		if (renamingFolder != null && dialogShowing)
		{
			outState.putBoolean(RUNTIME_STATE_PENDING_FOLDER_RENAME, true);
			outState.putLong(RUNTIME_STATE_PENDING_FOLDER_RENAME_ID, renamingFolder.id);
		}

		// pendingIntent is written even when null, in which case nothing is replayed.
		outState.putParcelable(PENDING_INTENT, pendingIntent);
		outState.putBoolean(GETTING_STARTED_IN_SHOWING, quickStartHandled);

	}

	/**
	 * This method unregisters the receivers registered in onCreate along with stopping the widget host etc
	 */
	@Override
	public void onDestroy2()
	{
		// Teardown is skipped after a personal home hand-off, since onCreate2 created none of
		// these parts.
		if (!launchingPersonal)
		{
			try
			{
				// A NullPointerException while stopping the host is logged rather than rethrown.
				widgetHost.stopListening();
			}
			catch (NullPointerException ex)
			{
				Log.w(LOG_TAG, "problem while stopping AppWidgetHost during Launcher destruction", ex);
			}

			TextKeyListener.getInstance().release();
			model.stopLoader();

			// Recycles every bound item, not only widgets.
			unbindWidgets();

			getContentResolver().unregisterContentObserver(providerObserver);

			// Only a downloaded wallpaper bitmap is recycled; the default resource background is
			// left alone.
			if (brandedWallpaper)
			{
				clearWallpaper();
			}

			unregisterReceiver(systemDialogReceiver);
			unregisterReceiver(wallpaperReceiver);
			LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).unregisterReceiver(brandingReceiver);
			unregisterReceiver(unenrollReceiver);
			LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).unregisterReceiver(allAppsRefreshReceiver);
		}
	}

	private class UnenrollReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			try
			{
				Logger.info("Received Broadcast: " + intent.getAction());
				// Flushes the icon cache, resets the model and finishes. Any exception is logged
				// so that the broadcast does not crash the app.
				iconCache.flush();
				model.resetModel();
				finish();
			}
			catch (Exception e)
			{
				Logger.warn("Exception in Clearing All Apps list", e);
			}

		}
	}

	public void clearWallpaper()
	{
		// Detaches the drawable's callback and recycles its bitmap before removing the background.
		Drawable dragLayerBg = dragLayer.getBackground();
		if (dragLayerBg != null)
		{
			dragLayerBg.setCallback(null);
			if (dragLayerBg instanceof BitmapDrawable)
			{
				Bitmap dragLayerBgBitmap = ((BitmapDrawable) dragLayerBg).getBitmap();
				if (dragLayerBgBitmap != null)
				{
					dragLayerBgBitmap.recycle();
				}
			}
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			dragLayer.setBackgroundDrawable(null);
		}
		else
		{
			dragLayer.setBackground(null);
		}
	}

	@Override
	public void startActivityForResult(final Intent intent, final int requestCode)
	{

		// Any non-negative request code marks a dialog or picker flow; onActivityResult clears the
		// mark.
		if (requestCode >= 0)
		{
			dialogShowing = true;
		}
		super.startActivityForResult(intent, requestCode);

	}

	/**
	 * Check whether the workspace is still loading or a dialog is in progress.
	 * 
	 * @return true while loading or while a dialog is showing, false otherwise
	 */
	public boolean isLoadPending()
	{
		// True while a load is under way (workspaceLoaded is set before each loader start and
		// cleared in onLoadFinished) or while a dialog flow is open. onLongClick refuses presses
		// then, and added views get this value.
		return workspaceLoaded || this.dialogShowing;
	}

	void configureWidget(Intent data)
	{
		final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		final AppWidgetProviderInfo appWidget = widgetManager.getAppWidgetInfo(appWidgetId);
		// Widgets without a configure activity skip that step and go straight to the
		// REQUEST_CREATE_APPWIDGET handling, which places them only while pendingCell is set.
		if (appWidget.configure != null)
		{
			final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(appWidget.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivityForTarget(intent, REQUEST_CREATE_APPWIDGET);
		}
		else
		{
			// Don't have to configure this widget
			onActivityResult(REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK, data);
		}

	}

	private boolean findFreeCell(final CellLayout.CellInfo cell)
	{
		final int[] xy = new int[2];
		// Reserves a single cell and copies its coordinates into the given cell info.
		if (reserveCell(cell, xy, 1, 1))
		{
			cell.cellX = xy[0];
			cell.cellY = xy[1];
			return true;
		}
		return false;
	}

	private boolean reserveCell(final CellLayout.CellInfo cell, final int[] vec, final int spanX, final int spanY)
	{
		// First searches the cell info's own vacancy data. Failing that, it searches every vacant
		// cell of the workspace, using the saved occupied grid after recreation, and shows the
		// out-of-space toast if both searches fail.
		if (cell.findCellForSpan(vec, spanX, spanY) == false)
		{
			boolean[] occupied = null;
			if (pendingBundle != null)
			{
				occupied = pendingBundle.getBooleanArray(RUNTIME_STATE_PENDING_ADD_OCCUPIED_CELLS);
			}
			if (workspace.findAllVacantCells(occupied).findCellForSpan(vec, spanX, spanY) == false)
			{
				Toast.makeText(this, getString(R.string.out_of_space), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	private void registerProviderObserver()
	{
		// Passing true also reports changes to URIs below the provider's content URI.
		getContentResolver().registerContentObserver(LauncherProvider.CONTENT_URI, true, providerObserver);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event)
	{
		// Home key presses, down and up, are consumed here and never reach the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_HOME:
					return true;
			}
		}
		else if (event.getAction() == KeyEvent.ACTION_UP)
		{
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_HOME:
					return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		// Back closes all-apps, then an open folder. Otherwise it finishes only when this package
		// is not the system home.
		if (isAllAppsVisible())
		{
			showWorkspace(true);
		}
		else if (workspace != null && workspace.getOpenFolder() != null)
		{
			closeOpenFolder();
		}
		else if (!UiUtils.getHomePackageName(this).equalsIgnoreCase(this.getPackageName()))
		{
			finish();
		}
	}

	private void closeOpenFolder()
	{
		final Folder openFolder = workspace.getOpenFolder();
		if (openFolder != null)
		{
			closeFolder(openFolder);
		}

	}

	/**
	 * Closes the given folder.
	 * 
	 * @param folder
	 */
	void closeFolder(final Folder folder)
	{
		// Marks the folder closed, detaches it and stops it scrolling drags before onClose.
		folder.getInfo().opened = false;

		final ViewGroup parent = (ViewGroup) folder.getParent();
		if (parent != null)
		{
			parent.removeView(folder);
			if (folder instanceof DragScroller)
			{
				dragController.removeDragScroller((DragScroller) folder);
			}
		}
		folder.onClose();
	}

	private void restartWidgetHost()
	{
		// Called on provider changes so that widget views keep receiving updates.
		widgetHost.startListening();
	}

	private void unbindWidgets()
	{
		// Each bound item is recycled through ItemInfo.recycle.
		int count = workspaceItems.size();
		ItemInfo info = null;
		for (int i = 0; i < count; i++)
		{
			info = workspaceItems.get(i);
			info.recycle();
		}
	}

	/**
	 * Custom content observer which listens for changes to {@link LauncherProvider}.
	 */
	private class ProviderObserver extends ContentObserver
	{

		public ProviderObserver()
		{
			// The Handler belongs to the thread that creates the observer, which is the main
			// thread in onCreate2.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange)
		{
			restartWidgetHost();
		}
	}

	@Override
	public void onClick(View v)
	{
		Logger.info(" onclick");

		// Shortcuts resolve to a launch intent that may be null when getLaunchIntent already
		// acted. Any other BaseItem opens as a folder.
		final Object tag = v.getTag();
		if (tag instanceof ShortcutInfo)
		{
			final Intent intent = getLaunchIntent(tag);
			if (intent != null)
			{
				final int[] pos = new int[2];
				v.getLocationOnScreen(pos);
				// The icon's screen rectangle goes into the intent as source bounds.
				intent.setSourceBounds(new Rect(pos[0], pos[1], pos[0] + v.getWidth(), pos[1] + v.getHeight()));
				startActivitySafely(intent, tag);
			}
		}
		else if (tag instanceof BaseItem)
		{
			openFolderItem((BaseItem) tag);
		}
	}

	public Intent getLaunchIntent(Object tag)
	{
		// Returns null whenever this method handled the tap itself. An installed package launches
		// directly. A download shortcut checks the download state and then installs or downloads
		// the app. A market shortcut opens the store listing. The package name always comes from
		// the packageName extra.
		Intent launchIntent = ((ShortcutInfo) tag).intent;

		// If the app is already installed, open it
		if (launchIntent != null && WorkspaceNotifier.isAppInstalled(launchIntent.getStringExtra("packageName")))
		{
			// The package's own launch intent is started here, so null is returned to keep onClick
			// from starting anything else.
			startActivitySafely(getPackageManager().getLaunchIntentForPackage(launchIntent.getStringExtra("packageName")), tag);
			launchIntent = null;
		}
		else if (launchIntent != null && launchIntent.getAction().equalsIgnoreCase("com.lanrilor.workspace.APP_DOWNLOAD_ACTION")
				&& !WorkspaceNotifier.isAppInstalled(launchIntent.getStringExtra("packageName")))
		{
			String appName = ((ShortcutInfo) tag).title.toString();
			int appDownloadStatus = AppDownloader.getInstance().getStatusByPackage(launchIntent.getStringExtra("packageName"));

			// An active, paused or pending download only shows a toast.
			if (appDownloadStatus == DOWNLOAD_STATUS_ACTIVE)
			{
				Toast.makeText(WorkspaceApp.getAppContext(), R.string.app_download_in_progress, Toast.LENGTH_SHORT).show();
				launchIntent = null;
			}
			else if (appDownloadStatus == DOWNLOAD_STATUS_PAUSED)
			{
				Toast.makeText(WorkspaceApp.getAppContext(), R.string.app_download_is_paused, Toast.LENGTH_SHORT).show();
				launchIntent = null;
			}
			else if (appDownloadStatus == DOWNLOAD_STATUS_PENDING)
			{
				Toast.makeText(WorkspaceApp.getAppContext(), R.string.app_download_is_pending, Toast.LENGTH_SHORT).show();
				launchIntent = null;
			}
			else
			{
				// No download directory means the apk cannot be reached, so nothing happens.
				File availableDir = AppDownloader.getInstance().getDownloadDir();
				if (availableDir == null)
				{
					Logger.info("Downloaded Apk is not available to use as SD card is not mounted or being used in PC");
					launchIntent = null;

				}
				else
				{
					// From Marshmallow on, storage permission is requested first and the tap does
					// nothing more.
					if (UiUtils.isMarshmallowOrNewer() && !WorkspaceNotifier.hasStoragePermission())
					{
						WorkspaceNotifier.requestStoragePermission(this, getString(R.string.storage_permission_required));
						launchIntent = null;
					}
					else
					{
						// The apk file is looked up by the shortcut's title; if it exists it is
						// installed, otherwise a download starts when a network is available.
						File file = new File(availableDir, appName + ".apk");
						if (file.exists())
						{
							WorkspaceNotifier.installApk(file);
							launchIntent = null;
						}
						else
						{
							if (NetworkUtils.isNetworkAvailable(this))
							{
								Toast.makeText(this, String.format(getResources().getString(R.string.downloading_app),
										appName), Toast.LENGTH_SHORT).show();
								WorkspaceNotifier.downloadApk(launchIntent.getStringExtra("packageName"), appName);
								launchIntent = null;
							}
							else
							{
								Toast.makeText(this, R.string.no_network_message, Toast.LENGTH_SHORT).show();
								launchIntent = null;
							}
						}
					}

				}
			}
		}
		else if (launchIntent != null && launchIntent.getAction().equalsIgnoreCase("com.lanrilor.workspace.MARKET_APP_DOWNLOAD_ACTION")
				&& !WorkspaceNotifier.isAppInstalled(launchIntent.getStringExtra("packageName")))
		{
			// Opens the store details page for the package; a missing store app only shows a
			// toast.
			if (NetworkUtils.isNetworkAvailable(this))
			{
				String packageId = launchIntent.getStringExtra("packageName");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + packageId));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException en)
				{
					Logger.debug("playstore application not available", en);
					Toast.makeText(this, R.string.play_store_app_missing, Toast.LENGTH_SHORT).show();
				}
				launchIntent = null;
			}
			else
			{
				Toast.makeText(this, R.string.no_network_message, Toast.LENGTH_SHORT).show();
				launchIntent = null;
			}

		}
		else if (launchIntent != null && launchIntent.getAction().equalsIgnoreCase("com.lanrilor.workspace.APP_DOWNLOAD_ACTION"))
		{
			// A download shortcut whose package counts as installed here resolves to that
			// package's launch intent.
			launchIntent = getPackageManager().getLaunchIntentForPackage(launchIntent.getStringExtra("packageName"));
		}
		return launchIntent;

	}

	/**
	 * Starts the given intent. Apps that need a valid SSO session ask for a login first; bookmarks open in the app catalog, their own target or
	 * the browser.
	 */
	void startActivitySafely(final Intent intent, final Object tag)
	{

		// isProtected stays true unless the target package has SSO enabled, in which case it
		// becomes this package's session validity. A failure to resolve the target is logged and
		// leaves packageName null.
		boolean isProtected = true;

		String packageName = null;
		SsoUtility mSsoUtility = SsoUtility.getInstance(WorkspaceApp.getAppContext());

		PackageManager packageManager = getPackageManager();

		try
		{
			ComponentName resolvedComponent = intent.resolveActivity(packageManager);

			packageName = resolvedComponent.getPackageName();

			Logger.debug("Clicked app package name: " + packageName);

		}
		catch (Exception e)
		{
			Logger.error("unable to get package clicked");
		}

		if (packageName != null && mSsoUtility.isSsoEnabledForPackage(packageName))
		{
			isProtected = mSsoUtility.isSessionValid(this.getPackageName());
		}

		boolean isTokenExist = ApplicationStateManager.getInstance().hasToken((Context) WorkspaceApp.getAppContext());

		// A launch without a token, without a valid session and aimed at a third-party package is
		// held, and the SSO login starts; its result replays the launch.
		if (!isTokenExist && !isProtected && isThirdPartyLaunch(intent))
		{
			pendingIntent = intent;
			pendingTag = tag;
			startSsoLogin();
		}
		else
		{

			// Launches from the launcher always use a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try
			{
				boolean opensBrowser = false;
				if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) && intent.hasExtra("BookmarkLabel"))
				{
					String type = AppCatalog.getWebClipUrl(intent.getStringExtra("BookmarkLabel"));
					// Lowercasing uses the en_US locale so that locale-specific case rules do not
					// change the match.
					if (type != null && (type.toLowerCase(new Locale("en", "US")).contains("catalog/appcatalog") || type.toLowerCase(
							new Locale("en", "US")).contains("catalog/viewcatalog")))
					{
						Intent in = new Intent(Launcher.this, AppCatalogWebViewActivity.class);
						in.putExtra("AppCatalogUrl", type);
						startActivity(in);
						return;
					}

					else if (type != null && type.toLowerCase(new Locale("en", "US")).startsWith("default://"))
					{
						intent.setData(Uri.parse(type.replace("default://", "")));
					}
					else
					{
						if (ensureBrowserInstalled())
						{
							intent.setPackage(WorkspaceNotifier.getBrowserPackage());
							opensBrowser = true;
						}
						else
						{
							return;
						}
					}
				}

				startActivity(intent);

				// Launching the personal home package records it as the current default and closes
				// the launcher.
				if (packageName != null && packageName.equalsIgnoreCase(settings.getPersonalFavouriteHomeAppId()))
				{
					Logger.info("launcher:startActivitySafely def home is: " + packageName);
					settings.setCurrentDefaultHome(packageName);

					closeLauncher();
				}
				if (opensBrowser)
				{
					// Removes the browser pin from the intent after the launch.
					intent.setPackage(null);
				}
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
				Log.e(LOG_TAG, "Unable to launch. tag=" + tag + " intent=" + intent, e);
			}
			catch (SecurityException e)
			{
				Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
				Log.e(LOG_TAG,
						"Launcher does not have the permission to launch " + intent + ". Make sure to create a MAIN intent-filter for the corresponding activity "
								+ "or use the exported attribute for this activity. " + "tag=" + tag + " intent=" + intent, e);
			}
		}
	}

	private boolean ensureBrowserInstalled()
	{

		// A missing browser prompts its download and returns false.
		if (!(WorkspaceNotifier.isAppInstalled(WorkspaceNotifier.getBrowserPackage())))
		{
			WorkspaceNotifier.promptBrowserDownload(this);
			return false;
		}
		return true;

	}

	private boolean isThirdPartyLaunch(Intent intent)
	{
		// True when the target is neither the personal home package nor this package.
		ComponentName info = intent.resolveActivity(getPackageManager());
		String packageName = info.getPackageName();
		if (!(packageName.equalsIgnoreCase(settings.getPersonalFavouriteHomeAppId())) && !(packageName.equalsIgnoreCase(getPackageName())))
		{
			return true;
		}
		return false;
	}

	void startActivityForTarget(final Intent intent, final int target)
	{
		try
		{
			// A missing target or a SecurityException shows a toast instead of crashing.
			startActivityForResult(intent, target);
		}
		catch (final ActivityNotFoundException e)
		{
			Logger.debug("application not installed", e);
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		}
		catch (final SecurityException e)
		{
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
			Log.e(LOG_TAG,
					"Launcher does not have the permission to launch " + intent + ". Make sure to create a MAIN intent-filter for the corresponding activity "
							+ "or use the exported attribute for this activity.", e);
		}
	}

	/**
	 * Open folder.
	 * 
	 * @param folderInfo
	 */
	private void openFolderItem(final BaseItem folderInfo)
	{
		// A closed folder closes any other open folder and then opens. An open one closes; if it
		// was on another screen, the folder on the current screen closes and this folder opens
		// fresh there.
		if (!folderInfo.opened)
		{
			// Close any open folder
			closeOpenFolder();
			// Open the requested folder
			openFolder(folderInfo);
		}
		else
		{
			final Folder openFolder = workspace.getFolderForTag(folderInfo);
			if (openFolder != null)
			{
				final int folderScreen = workspace.getScreenForView(openFolder);
				closeFolder(openFolder);
				// Open folder was on a different screen
				if (folderScreen != workspace.getCurrentScreen())
				{
					// Close any folder open on the current screen
					closeOpenFolder();
					// Pull a fresh folder for the same info
					openFolder(folderInfo);
				}
			}
		}
	}

	/**
	 * Opens the user folder described by the specified info.
	 * 
	 * @param info
	 *            The item describing the folder to open.
	 */
	private void openFolder(final BaseItem info)
	{
		// Only FolderInfo items open. The folder view is added to the current screen at cell 0,0
		// spanning 4x4.
		if (info instanceof FolderInfo)
		{
			final Folder openFolder = UserFolder.fromXml((Context) this);
			openFolder.setDragController(dragController);
			openFolder.setLauncher(this);
			openFolder.bind(info);
			info.opened = true;
			workspace.addInScreen(openFolder, CONTAINER_DESKTOP, workspace.getCurrentScreen(), 0, 0, 4, 4);
			openFolder.onOpen();
		}
	}

	@Override
	public boolean onLongClick(View v)
	{

		// Long presses are refused while loading or while a dialog flow is open.
		if (isLoadPending())
		{
			return false;
		}

		// Item views are replaced by their parent so that the CellLayout's CellInfo tag is read.
		if (!(v instanceof CellLayout))
		{
			v = (View) v.getParent();
		}

		CellLayout.CellInfo cellInfo = (CellLayout.CellInfo) v.getTag();

		// This happens when long clicking an item with the dpad/trackball
		if (cellInfo == null)
		{
			// A null tag still returns true, consuming the press.
			return true;
		}

		if (workspace.allowLongPress())
		{
			if (cellInfo.cell == null)
			{
				// A valid empty cell opens the add-item dialog. An item other than a folder starts
				// a drag, except a text item whose label matches the workspace lock string.
				if (cellInfo.valid)
				{
					workspace.setAllowLongPress(false);
					// Find somewhere to place the item
					showAddItemDialog(cellInfo);
				}

			}
			else if (!(cellInfo.cell instanceof Folder))
			{

				if (cellInfo.cell instanceof TextView
						&& ((TextView) cellInfo.cell).getText().toString().equalsIgnoreCase(getString(R.string.workspace_lock)))
				{
					Toast.makeText(this, getString(R.string.cant_move_exit_shortcut_message), Toast.LENGTH_LONG).show();
					return true;
				}

				workspace.startDrag(cellInfo);
			}
		}

		return true;
	}

	private void showAddItemDialog(final CellLayout.CellInfo cellInfo)
	{

		// The cell is kept in pendingCell for the picker results in onActivityResult.
		pendingCell = cellInfo;
		this.dialogShowing = true;
		showDialog(DIALOG_CREATE_SHORTCUT);
	}

	Workspace getWorkspace()
	{
		return workspace;
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Managed dialogs are built here once and then reused by showDialog.
		switch (id)
		{
			case DIALOG_CREATE_SHORTCUT:
			{
				return new AddItemDialog().createDialog();
			}
			case DIALOG_RENAME_FOLDER:
			{
				return new RenameFolderDialog(DIALOG_RENAME_FOLDER).createDialog();
			}
			case DIALOG_CREATE_FOLDER:
			{
				return new RenameFolderDialog(DIALOG_CREATE_FOLDER).createDialog();
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		switch (id)
		{
			// Before each showing, the name field is filled and fully selected: with the current
			// title for a rename, or the default folder name for a create.
			case DIALOG_RENAME_FOLDER:
			{
				if (renamingFolder != null)
				{
					final EditText input = (EditText) dialog.findViewById(R.id.folder_name);
					final CharSequence text = renamingFolder.title;
					input.setText(text);
					input.setSelection(0, text.length());
				}
				break;
			}
			case DIALOG_CREATE_FOLDER:
			{
				if (renamingFolder != null)
				{
					final EditText input = (EditText) dialog.findViewById(R.id.folder_name);
					final CharSequence text = getString(R.string.folder_name);
					input.setText(text);
					input.setSelection(0, text.length());
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Shows the rename or create folder dialog for the given folder.
	 * 
	 * @param folder
	 * @param dialogId
	 */
	void showFolderDialog(final BaseItem folder, final int dialogId)
	{
		// Stores the folder for onPrepareDialog and the rename itself; dialog ids other than
		// rename and create show nothing.
		renamingFolder = folder;
		dialogShowing = true;
		switch (dialogId)
		{
			case DIALOG_RENAME_FOLDER:
				showDialog(DIALOG_RENAME_FOLDER);
				break;
			case DIALOG_CREATE_FOLDER:
				showDialog(DIALOG_CREATE_FOLDER);
				break;
			default:
				break;
		}
	}

	/**
	 * Dialog for adding a shortcut, widget or folder to the workspace.
	 */
	private class AddItemDialog implements AlertDialog.OnCancelListener, AlertDialog.OnDismissListener, DialogInterface.OnShowListener,
			View.OnClickListener
	{

		/**
		 * Builds the add dialog with shortcut, widget and folder choices.
		 */
		Dialog createDialog()
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(Launcher.this);
			final View view = Launcher.this.getLayoutInflater().inflate(R.layout.add_to_home_dialog_layout, null);
			builder.setView(view);
			builder.setTitle(Launcher.this.getString(R.string.menu_item_add_item));
			builder.setInverseBackgroundForced(true);
			((TextView) view.findViewById(R.id.add_shortcut)).setOnClickListener(this);
			((TextView) view.findViewById(R.id.add_widget)).setOnClickListener(this);
			((TextView) view.findViewById(R.id.add_folder)).setOnClickListener(this);

			final android.app.AlertDialog dialog = builder.create();
			dialog.setOnCancelListener(this);
			dialog.setOnDismissListener(this);
			dialog.setOnShowListener(this);
			// Touching outside cancels the dialog, which also ends the dialog flow.
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}

		@Override
		public void onCancel(final DialogInterface dialog)
		{
			// Cancelling ends the dialog flow so long presses work again.
			Launcher.this.dialogShowing = false;
			dismissAddDialog();
		}

		@Override
		public void onDismiss(final DialogInterface dialog)
		{
			Logger.debug("dialog dismissed");
		}

		private void dismissAddDialog()
		{
			try
			{
				dismissDialog(DIALOG_CREATE_SHORTCUT);
			}
			catch (final Exception e)
			{
				Logger.debug("dismiss dialog exception", e);
			}
		}

		@Override
		public void onShow(final DialogInterface dialog)
		{
			// dialogShowing is set again on show because showDialog reuses this dialog.
			Launcher.this.dialogShowing = true;
		}

		@Override
		public void onClick(final View v)
		{
			// The dialog is dismissed before the chosen flow starts.
			dismissAddDialog();
			switch (v.getId())
			{
				case R.id.add_shortcut:
				{
					pickShortcut();
					break;
				}
				case R.id.add_widget:
				{
					pickWidget();
					break;
				}
				case R.id.add_folder:
				{
					showDialog(DIALOG_CREATE_FOLDER);
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Dialog for renaming or creating folders.
	 */
	private class RenameFolderDialog
	{

		private EditText folderNameInput;
		private int mode;

		RenameFolderDialog(final int dialogId)
		{
			// mode is the dialog id and picks create or rename for the title, the positive button
			// and the dismissal.
			mode = dialogId;
		}

		Dialog createDialog()
		{
			final View layout = View.inflate(Launcher.this, R.layout.rename_folder, null);
			folderNameInput = ((EditText) layout.findViewById(R.id.folder_name));
			final AlertDialog.Builder builder = new AlertDialog.Builder(Launcher.this);
			builder.setIcon(R.drawable.ic_launcher_folder);

			if (mode == DIALOG_CREATE_FOLDER)
			{
				builder.setTitle(Launcher.this.getString(R.string.add_folder));
			}
			else
			{
				builder.setTitle(Launcher.this.getString(R.string.rename_folder_title));
			}

			builder.setInverseBackgroundForced(true);
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					dismissFolderDialog();
				}
			});

			builder.setNegativeButton(Launcher.this.getString(R.string.cancel_action), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int id)
				{
					dismissFolderDialog();
				}
			});
			builder.setPositiveButton(Launcher.this.getString(R.string.rename_action), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int id)
				{
					if (mode == DIALOG_CREATE_FOLDER)
					{
						createFolder();

					}
					else
					{
						renameFolder();
					}
				}
			});

			builder.setView(layout);
			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				/**
				 * Shows the keyboard alongside this dialog.
				 */
				@Override
				public void onShow(final DialogInterface dialog)
				{
					// Focuses the name field and opens the soft keyboard for it.
					Launcher.this.dialogShowing = true;
					folderNameInput.requestFocus();
					final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(folderNameInput, 0);
				}
			});

			return dialog;
		}

		private void renameFolder()
		{
			// An empty name leaves the folder as it is. Otherwise the title is stored through the
			// model; during a load the loader restarts, and otherwise the folder icon's text is
			// updated, or the loader restarts if no icon view is found.
			final String name = folderNameInput.getText().toString();
			if (!TextUtils.isEmpty(name))
			{
				// Make sure we have the right folder info
				renamingFolder = itemsById.get(renamingFolder.id);
				renamingFolder.title = name;
				LauncherModel.updateItem((Context) Launcher.this, (ItemInfo) renamingFolder);

				if (workspaceLoaded)
				{
					model.startLoader(Launcher.this, false);
				}
				else
				{
					final FolderIcon folderIcon = (FolderIcon) workspace.getViewForTag(renamingFolder);
					if (folderIcon != null)
					{
						folderIcon.setText(name);
						getWorkspace().requestLayout();
					}
					else
					{
						workspaceLoaded = true;
						model.startLoader(Launcher.this, false);
					}
				}
			}
			dismissFolderDialog();
		}

		void createFolder()
		{
			// Ends the dialog flow, then titles the folder, using the default name when none was
			// typed, and puts it in a free cell on the current screen of pendingCell. With no free
			// cell it returns before storing anything.
			dialogShowing = false;
			final FolderInfo folderInfo = new FolderInfo();

			final String name = folderNameInput.getText().toString();
			folderNameInput.setText("");
			if (!TextUtils.isEmpty(name))
			{
				folderInfo.title = name;
			}
			else
			{
				folderInfo.title = getText(R.string.folder_name);
			}

			CellLayout.CellInfo cellInfo = pendingCell;

			cellInfo.screen = workspace.getCurrentScreen();

			if (!findFreeCell(cellInfo))
			{
				return;
			}

			LauncherModel.insertItem(Launcher.this, folderInfo, CONTAINER_DESKTOP, workspace.getCurrentScreen(), cellInfo.cellX, cellInfo.cellY, false);

			// Registered by id so that renameFolder and onLoadFinished can find the folder.
			itemsById.put(folderInfo.id, folderInfo);

			final FolderIcon newFolder = FolderIcon.fromXml(R.layout.folder_icon, Launcher.this,
					(ViewGroup) workspace.getChildAt(workspace.getCurrentScreen()), folderInfo);

			final String primaryTextColorHex;
			// Same colour rule as shortcut labels: branded RGB or black.
			if (settings.isBrandingEnabled())
			{
				primaryTextColorHex = String.format("#%06X", (0xFFFFFF & settings.getPrimaryTextColor()));
			}
			else
			{
				primaryTextColorHex = String.format("#%06X", 0);
			}
			newFolder.setTextColor(Color.parseColor(primaryTextColorHex));

			workspace.addInCurrentScreen(newFolder, folderInfo.container, cellInfo.cellX, cellInfo.cellY, 1, 1, isLoadPending());
			dismissFolderDialog();
		}

		private void dismissFolderDialog()
		{
			// Dismisses whichever dialog this mode showed, ends the dialog flow and forgets the
			// folder.
			if (mode == DIALOG_CREATE_FOLDER)
			{
				dismissDialog(DIALOG_CREATE_FOLDER);
			}
			else
			{
				dismissDialog(DIALOG_RENAME_FOLDER);
			}
			dialogShowing = false;
			renamingFolder = null;
		}

	}

	/**
	 * Launches the shortcut picker.
	 */
	private void pickShortcut()
	{
		// Adds an "Applications" entry with its icon to the system shortcut picker; handleShortcut
		// turns that choice into an activity picker.
		final Bundle bundle = new Bundle();

		final ArrayList<String> shortcutNames = new ArrayList<String>();
		shortcutNames.add(getString(R.string.group_applications));
		bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);

		final ArrayList<Parcelable> shortcutIcons = new ArrayList<Parcelable>();
		shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher_application));
		bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);

		final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_shortcut));
		pickIntent.putExtras(bundle);
		startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT);
	}

	private void pickWidget()
	{
		// The id is allocated before picking so the picker can bind a widget to it; a cancel or
		// lack of space deletes it again.
		int appWidgetId = widgetHost.allocateAppWidgetId();
		Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
	}

	@Override
	public boolean isAllAppsVisible()
	{
		// False until the all-apps view exists.
		return allAppsView != null ? allAppsView.isVisible() : false;
	}

	void showAllApps(boolean animated)
	{
		// The all-apps view zooms in while the workspace zooms out; the drop zones hide at once.
		// The workspace is set to GONE only when the animation ends.
		final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.all_apps_zoom_in);
		((View) allAppsView).startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				allAppsView.zoom(1f, true);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				((View) allAppsView).setFocusable(true);
				((View) allAppsView).requestFocus();
				workspace.setVisibility(View.GONE);
			}
		});

		final Animation animationLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.workspace_zoom_out);
		workspace.startAnimation(animationLeft);
		deleteZone.setVisibility(View.GONE);
		appInfoZone.setVisibility(View.GONE);
	}

	void showWorkspace(boolean animated)
	{
		// Acts only when all-apps is up and the workspace is already GONE. While the all-apps
		// animation still runs, a call does nothing.
		if (allAppsView.isVisible() && workspace.getVisibility() == View.GONE)
		{

			final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.all_apps_zoom_out);
			((View) allAppsView).startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					workspace.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					allAppsView.zoom(0f, true);
					((View) allAppsView).setFocusable(false);
					workspace.getChildAt(workspace.getCurrentScreen()).requestFocus();
				}
			});

			final Animation animationLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.workspace_zoom_in);
			workspace.startAnimation(animationLeft);
		}
	}

	/**
	 * Marks the loader to run again on resume when the launcher is paused.
	 * 
	 * @return true if the launcher is paused
	 */
	@Override
	public boolean isWorkspaceReady()
	{
		boolean isNotReady = false;
		// Returns true while paused and schedules a reload for onResume2. The bind callbacks call
		// it for this side effect and ignore the result.
		if (paused)
		{
			Log.i(LOG_TAG, "setLoadOnResume");
			loadOnResume = true;
			isNotReady = true;
		}
		return isNotReady;
	}

	@Override
	public int getCurrentScreen()
	{
		// 2 is returned until the workspace exists.
		return this.workspace != null ? workspace.getCurrentScreen() : 2;
	}

	@Override
	public void onLoadStarted()
	{
		// Empties every screen and the hotseat before the model binds items again.
		final Workspace workspace = this.workspace;
		final int count = workspace.getChildCount();
		for (int i = 0; i < count; i++)
		{
			((ViewGroup) workspace.getChildAt(i)).removeAllViewsInLayout();
		}
		hotseat.resetLayout();
	}

	@Override
	public void bindItemsRange(List<ItemInfo> shortcuts, int start, int end)
	{
		// Binds items start through end - 1. Each item is recorded in workspaceItems, applications
		// and shortcuts get shortcut views, and folders get folder icons inflated against the
		// current screen.
		isWorkspaceReady();

		final Workspace workspace = this.workspace;
		for (int i = start; i < end; i++)
		{
			final ItemInfo item = shortcuts.get(i);
			workspaceItems.add(item);
			switch (item.itemType)
			{
				case ITEM_TYPE_APPLICATION:
				case ITEM_TYPE_SHORTCUT:
				{
					final View shortcut = createShortcutView((ShortcutInfo) item);
					if (shortcut != null)
					{
						workspace.addItemInScreen(shortcut, item.container, item.screen, item.cellX, item.cellY, 1, 1, false);
					}
					break;
				}
				case ITEM_TYPE_FOLDER:
				{
					workspace.addItemInScreen(FolderIcon.fromXml(R.layout.folder_icon, this, (ViewGroup) workspace.getChildAt(workspace.getCurrentScreen()),
							(FolderInfo) item), item.container, item.screen, item.cellX, item.cellY, 1, 1, false);
					break;
				}
			}
		}

		workspace.requestLayout();
	}

	@Override
	public void bindFolders(Map<Long, BaseItem> folders)
	{
		isWorkspaceReady();
		// Replaces the whole folder map with the model's folders.
		itemsById.clear();
		itemsById.putAll(folders);
	}

	@Override
	public void bindWidget(LauncherAppWidgetInfo launcherInfo)
	{
		isWorkspaceReady();
		final Workspace workspace = this.workspace;
		final int appWidgetId = launcherInfo.appWidgetId;
		// Creates the host view for the widget id, tags it with its info and adds it at the stored
		// cell and span.
		final AppWidgetProviderInfo appWidget = widgetManager.getAppWidgetInfo(appWidgetId);

		launcherInfo.hostView = widgetHost.createView(this, appWidgetId, appWidget);

		launcherInfo.hostView.setAppWidget(appWidgetId, appWidget);
		launcherInfo.hostView.setTag(launcherInfo);

		workspace.addItemInScreen(launcherInfo.hostView, launcherInfo.container, launcherInfo.screen, launcherInfo.cellX, launcherInfo.cellY,
				launcherInfo.spanX, launcherInfo.spanY, false);
		workspace.requestLayout();

		workspaceItems.add(launcherInfo);
	}

	@Override
	public void onLoadFinished()
	{
		isWorkspaceReady();

		// Uses pendingBundle once: it restores focus, reopens the saved folders, focuses the last
		// open folder and then drops the bundle.
		if (pendingBundle != null)
		{
			if (!workspace.hasFocus())
			{
				workspace.getChildAt(workspace.getCurrentScreen()).requestFocus();
			}

			// Restore the previous folders
			final long[] userFolders = pendingBundle.getLongArray(RUNTIME_STATE_USER_FOLDERS);
			if (userFolders != null)
			{
				for (final long folderId : userFolders)
				{
					final BaseItem info = itemsById.get(folderId);
					if (info != null)
					{
						openFolder(info);
					}
				}
				final Folder openFolder = workspace.getOpenFolder();
				if (openFolder != null)
				{
					// Make sure the keyboard focus is on the folder
					openFolder.requestFocus();
				}
			}

			pendingBundle = null;
		}

		// The framework restore put off in onRestoreInstanceState runs now that the views exist.
		if (savedState != null)
		{
			// Restore state
			super.onRestoreInstanceState(savedState);
			savedState = null;
		}

		// Ends the loading state that isLoadPending reports.
		workspaceLoaded = false;
		// One-time steps: removing the workspace message icon and updating the settings icon, each
		// guarded by its own preference flag.
		if (!(settings.isWorkspaceMessageIconRemoved()))
		{
			workspace.removeWorkspaceMessageIcon();
			settings.setWorkspaceMessageIconRemoved(true);
		}

		if (!(settings.isOldSettingsIconChanged()))
		{
			model.updateSettingsIcon((Context) this);
			settings.setOldSettingsIconChanged(true);
		}

	}

	@Override
	public void bindAllApps(List<AppEntry> apps)
	{
		// Sets the all-apps list.
		isWorkspaceReady();
		allAppsView.setApps(apps);
	}

	@Override
	public void bindAppsRemoved(List<AppEntry> apps, boolean permanent)
	{
		isWorkspaceReady();
		// Removed apps leave both the workspace and the all-apps view.
		workspace.removeItems(apps);
		allAppsView.removeApps(apps);
	}

	@Override
	public void bindAppsAdded(List<AppEntry> apps, boolean fromFileSync)
	{
		// Added apps reach the workspace only when they come from a file sync; they always reach
		// all-apps.
		if (fromFileSync)
		{
			workspace.addItems(apps);
		}
		allAppsView.addApps(apps);
	}

	@Override
	public void bindAppsUpdated(List<AppEntry> apps)
	{
		allAppsView.updateApps(apps);
	}

	@Override
	public void bindBookmarks(List<ShortcutInfo> bookmarks)
	{
		// Dismisses the first-run progress dialog and offers Quick Start before placing bookmarks.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}

		showQuickStartIfNeeded();

		// An empty or null list places nothing and starts no load.
		if (bookmarks == null || bookmarks.size() == 0)
		{

		}
		else
		{

			// Bookmarks are placed in one shared cell info, one index per bookmark, through
			// placeAppAtIndex.
			if (pendingCell == null)
			{
				pendingCell = new CellLayout.CellInfo();
			}
			int index = 0;
			for (final ShortcutInfo bookmark : bookmarks)
			{

				placeAppAtIndex(this, bookmark, pendingCell, index);
				index++;
			}
			// A fresh load follows so the stored bookmarks are bound from the model.
			workspaceLoaded = true;
			model.startLoader(this, true);
			bindPending = false;
		}
	}

	@Override
	public void bindHotSeatUpdate(boolean proceed, String pkgName)
	{

	}

	@Override
	public void onNotificationChanged()
	{
		allAppsView.refreshSettingsIcon();
		Logger.info("Updating settings icon in All apps screen");
	}

	public void startSsoLogin()
	{
		Intent intent = new Intent(WorkspaceApp.getAppContext(), SSOLoginActivity.class);
		// The login screen gets a different dialog type when passcode authentication is enabled;
		// its result comes back as REQUEST_GET_PASSWORD.
		if (SsoUtility.getInstance().isPasscodeAuthEnabled())
		{
			intent.putExtra("dialog_type", 12);
		}
		else
		{
			intent.putExtra("dialog_type", 1);
		}

		startActivityForResult(intent, REQUEST_GET_PASSWORD);

	}

	private void showOfflineTimeout()
	{
		Logger.info("Launching SSO Message to show that offline timeout has expired.");
		// Clears this package's session before showing the offline timeout message. Its result
		// arrives as REQUEST_GET_PASSWORD, so cancelling leaves for the personal home.
		SsoUtility.getInstance().clearSessionForPackage(WorkspaceApp.getPackageId());
		Intent ssoLoginIntent = new Intent(WorkspaceApp.getAppContext(), SSOLoginActivity.class);
		ssoLoginIntent.putExtra("dialog_type", 15);
		startActivityForResult(ssoLoginIntent, REQUEST_GET_PASSWORD);
	}

	public void showPasscodeLogin()
	{
		// Opens the passcode screen only when an app passcode is enforced for this package.
		if (AppWrapperSettings.isPasscodeEnforced(WorkspaceApp.getAppContext(), WorkspaceApp.getAppContext().getPackageName()))
		{
			Intent intent = new Intent(WorkspaceApp.getAppContext(), SSOLoginActivity.class);
			intent.putExtra("dialog_type", 20);
			startActivityForResult(intent, REQUEST_GET_PASSCODE);
		}
	}

	public void reloadModel()
	{
		// Reloads the catalog with a cloud refresh.
		model.startCatalogLoader(WorkspaceApp.getAppContext(), true);
	}

	void openAppSettings(ComponentName componentName)
	{
		String pkg = componentName.getPackageName();
		// Opens the system app details page for the package, kept out of recents.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	public void uninstallApp(AppEntry appEntry)
	{
		String pkg = appEntry.componentName.getPackageName();
		String cls = appEntry.componentName.getClassName();
		// The class name goes in as the URI fragment of the package URI for ACTION_DELETE.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", pkg, cls));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	/**
	 * This method is used to show the toast when there is no space.
	 * 
	 * @param isHotseat
	 *            true for the hotseat, false for the workspace
	 */
	void showToastForOutOfSpace(boolean isHotseat)
	{
		// Picks the hotseat or the workspace out-of-space message.
		Toast.makeText(Launcher.this, getString(isHotseat ? R.string.hotseat_out_of_space : R.string.out_of_space), Toast.LENGTH_SHORT).show();
	}

	private class DownloadFailedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase("lanrilor.intent.action.SHOW_DOWNLOAD_FAILED_ERROR"))
			{
				// An empty appId gives the general catalog download error; otherwise the message
				// names the app id.
				String appId = intent.getStringExtra("appId");
				boolean isSimpleError = appId.length() == 0 ? true : false;
				if (isSimpleError)
				{
					UiUtils.showAlertDialog(Launcher.this, getResources().getString(R.string.error),
							getResources().getString(R.string.download_failed_desc_app_catalog), getResources().getString(R.string.ok), null, null, null,
							null, null);
				}
				else
				{
					String message = getResources().getString(R.string.download_failed_desc, appId);
					UiUtils.showAlertDialog(Launcher.this, getResources().getString(R.string.error), message, getResources().getString(R.string.ok), null,
							null, null, null, null);
				}

			}

		}
	}

	private class BrandingReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reapplies the wallpaper and all-apps branding, then reloads so that labels pick up
			// the branded text colour.
			if (intent.getAction().equalsIgnoreCase("com.lanrilor.workspace.action.APPLY_BRANDING"))
			{
				setupWallpaper();
				allAppsView.applyBranding();
				workspaceLoaded = true;
				model.startLoader(Launcher.this, true);
			}

		}
	}

	private class AllAppsRefreshReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase("lanrilor.intent.ALL_APPS_REFRESH"))
			{
				// Reloads the catalog without a cloud refresh.
				model.startCatalogLoader(Launcher.this, false);
			}
		}
	}

	private class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reapplies the wallpaper when a new file has been downloaded.
			setupWallpaper();
		}
	}

	private class SystemDialogReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			Launcher.this.dismissAllDialogs();
			// Every close-system-dialogs broadcast dismisses the launcher dialogs. Except for the
			// homekey reason, all-apps also closes, animated unless paused or the reason is lock.
			final String reason = intent.getStringExtra("reason");
			if (!"homekey".equals(reason))
			{
				final boolean animate = !paused && !"lock".equals(reason);
				showWorkspace(animate);
			}
		}
	}

}
