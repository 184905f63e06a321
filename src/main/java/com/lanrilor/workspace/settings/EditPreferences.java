/*
 * Runs the settings screen either as one flat preference list or as a list of headers, each
 * opening its own fragment; onCreate picks the mode from the platform level and the
 * suppressHeaders flag, which onBuildHeaders can set. In flat mode setupPreferences wires the
 * entries and onSharedPreferenceChanged reacts to stored changes. In header mode the nested
 * fragments do the same work for their own XML. Broadcast receivers keep the unenroll entry, the
 * unread-notification summary and the unenrollment flow in step with app events. Default-launcher
 * switching, app hiding and the hidden-apps check are shared by both modes.
 */
package com.lanrilor.workspace.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.widget.Toast;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.core.NetworkUtils;
import com.lanrilor.launcher.FakeHome;
import com.lanrilor.launcher.IconUtils;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspaceConstants;
import com.lanrilor.workspace.WorkspaceIntentService;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appcatalog.AppDownloader;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.debug.SystemLogSender;
import com.lanrilor.workspace.notification.InboxActivity;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.settings.troubleshoot.DeviceStatusActivity;
import com.lanrilor.workspace.settings.troubleshoot.DeviceStatusLogHelper;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.ui.ClearDefaultLauncherActivity;
import com.lanrilor.workspace.ui.activity.HiddenAppsActivity;
import com.lanrilor.workspace.ui.activity.QuickStartActivity;
import com.lanrilor.workspace.ui.wizard.WelcomeEnrollmentWizard;
import com.lanrilor.workspace.utility.DeviceUtility;
import com.lanrilor.workspace.utility.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen activity.
 * 
 */

@SuppressWarnings(value = { "deprecation" })
public class EditPreferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener, InboxPreferenceFragment.InboxListener {
	// Application context, set in onCreate and used for home-package checks, network checks and
	// preference lookups after that point.
	public Context context;
	// Always true, so isValidFragment never rejects a name on this flag alone.
	private final boolean ready = true;
	// True when the screen runs as one flat list instead of headers; kept across recreation
	// through onSaveInstanceState.
	boolean suppressHeaders = false;
	// False while launchHomeChooser still expects the user to come back and finish choosing a home
	// app; onResume retries while it stays false.
	boolean launcherChooserDone = true;
	// Set once the user has been sent to clear another app's home default; while true, turning the
	// default off does not disable the FakeHome component.
	boolean awaitingLauncherReset = false;
	// Unread count shown last, so notificationReceiver can skip redrawing when the count has not
	// moved.
	private int unreadCount = 0;
	// Shown by startUnenrollment and dismissed by unenrolledReceiver when the unenrolled broadcast
	// arrives.
	private ProgressDialog progressDialog;
	// Singleton captured once when the class loads and shared with the static nested fragments.
	static WorkspacePreferences appSettings = WorkspacePreferences
			.getInstance();
	// Header whose summary carries the unread count in header mode; stays null in flat mode.
	private Header notificationHeader;
	// Only set in flat mode by setupPreferences; header mode never assigns it.
	ListPreference homeAppPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// PreferenceActivity.onCreate builds headers through onBuildHeaders on header-capable
		// platforms, which can set suppressHeaders before the check below reads it.
		super.onCreate(savedInstanceState);
		// With readAgain false, defaults from the XML are written only the first time, so values
		// the user has already stored are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		context = WorkspaceApp.getAppContext();
		// A recreated activity takes back the mode it had before, so it does not switch between
		// flat and header layouts on rotation.
		if (savedInstanceState != null) {
			suppressHeaders = savedInstanceState
					.getBoolean("editPreferences.supressHeaders");
		}

		// Flat layout: before Honeycomb there are no headers, and with headers suppressed the
		// whole tree is loaded from one XML.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB
				|| suppressHeaders) {
			addPreferencesFromResource(R.xml.preferences);
			setupPreferences();
		}
		// These three receivers stay registered for the activity's whole life and are released in
		// onDestroy.
		registerReceiver(finishReceiver, new IntentFilter(
				"lanrilor.intent.action.UNENROLLING"));

		IntentFilter iFilter = new IntentFilter(
				"com.lanrilor.agent.action.notification");
		registerReceiver(notificationReceiver, iFilter);
		IntentFilter intentFilter = new IntentFilter(
				"lanrilor.intent.action.UNENROLLED");
		registerReceiver(unenrolledReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is only attached in flat mode; in header mode the fragments handle their
		// own preference changes.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB
				|| suppressHeaders) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			settings.unregisterOnSharedPreferenceChangeListener(this);
		}

		WorkspaceApp.deactivate();
	}

	// The normal-unenrollment flag makes SettingsFinishReceiver ignore the unenrolling broadcast,
	// so this screen stays open to show the progress dialog until unenrolledReceiver closes it.
	public void startUnenrollment() {
		WorkspacePreferences.getInstance().setNormalUnEnrollment(true);
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.un_enrollment_in_progress), true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on resume and dropped on pause, so stored changes made while the screen is in
		// the background are not handled here.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB
				|| suppressHeaders) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			settings.registerOnSharedPreferenceChangeListener(this);
		}

		WorkspaceApp.activate();
		// Keeps the unenroll entry enabled only while a network is connected.
		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		updateNotificationSummary();

		// Re-syncs the checkbox with the real home app, which may have changed in the system
		// chooser while this screen was paused.
		CheckBoxPreference mPref = (CheckBoxPreference) findPreference("set_default_launcher");
		if (mPref != null) {
			if (UiUtils.getHomePackageName(context).equalsIgnoreCase(
					this.getPackageName())) {
				mPref.setChecked(true);
			} else {
				mPref.setChecked(false);
			}
		}
		// Coming back from ClearDefaultLauncherActivity, the chooser flow is run again and picks
		// its branch from the home package at that moment.
		if (!launcherChooserDone) {
			launchHomeChooser();
		}
		// The stored flag in WorkspacePreferences, not the checkbox's saved value, decides the
		// state shown.
		CheckBoxPreference mPreference = (CheckBoxPreference) findPreference("app_hiding");
		if (mPreference != null) {
			if (WorkspacePreferences.getInstance().isAppHidingEnabled()) {
				((CheckBoxPreference) findPreference("app_hiding"))
						.setChecked(true);
			} else {
				((CheckBoxPreference) findPreference("app_hiding"))
						.setChecked(false);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so onCreate can restore the same layout mode after recreation.
		outState.putBoolean("editPreferences.supressHeaders", suppressHeaders);

		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings(value = { "deprecation" })
	private void setupPreferences() {
		// The home-app list is filled first and then removed from the screen unless this app is
		// the current home.
		homeAppPreference = (ListPreference) findPreference("prefList_homeapp_select");
		populateHomeAppList(homeAppPreference);
		if (!UiUtils.getHomePackageName(this).equalsIgnoreCase(
				this.getPackageName())) {
			getPreferenceScreen().removePreference(homeAppPreference);
		}
		// OFF removes the whole passcode screen; username-and-password keeps the screen but drops
		// only its change-passcode entry; any other type keeps both.
		int authenticationType = SsoUtility.getInstance().getAuthenticationType(
				WorkspaceApp.getPackageId());
		if (authenticationType == WorkspaceConstants.SSOAuthenticationType.OFF.value) {
			Preference changePasscode = findPreference("passcode_preferences");
			this.getPreferenceScreen().removePreference(changePasscode);
		} else if (authenticationType == WorkspaceConstants.SSOAuthenticationType.USERNAME_PASSWORD
				.value) {
			PreferenceScreen PS = (PreferenceScreen) findPreference("passcode_preferences");
			Preference changePasscodePref = (Preference) PS.findPreference("change_passcode_preferences");
			PS.removePreference(changePasscodePref);
		}

		Preference UnenrollPref = findPreference("unenroll_pref");
		String companyName = context.getString(R.string.company_name);
		UnenrollPref.setSummary(context.getString(
				R.string.unenroll_preference_summary, companyName));
		// Starting state only; connectivityReceiver flips it as the network comes and goes.
		if (NetworkUtility.isNetworkConnected(context)) {
			UnenrollPref.setEnabled(true);
		} else {
			UnenrollPref.setEnabled(false);
		}
		Preference versionPref = findPreference("version_pref");
		versionPref.setSummary(WorkspacePreferences.getAppVersion());
		// Main Preferences
		findPreference("troubleshoot_userdetails_server").setSummary(
				appSettings.getDeviceServicesHost());
		findPreference("troubleshoot_userdetails_groupid").setSummary(
				appSettings.getBeaconCustomerGroupCode());
		findPreference("troubleshoot_userdetails_username").setSummary(
				appSettings.getEncryptedUserName());
		if (appSettings.isCompromisedProtection()) {
			findPreference("compromised_protection").setSummary(
					getString(R.string.enabled));
		} else {
			findPreference("compromised_protection").setSummary(
					getString(R.string.disabled));
		}
		// Each switch option reads its stored value, defaulting to true when nothing has been
		// stored yet.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		((CheckBoxPreference) findPreference("switch_options_app_icon"))
				.setChecked(settings.getBoolean(
						"switch_options_app_icon", true));
		((CheckBoxPreference) findPreference("switch_options_notification"))
				.setChecked(settings.getBoolean(
						"switch_options_notification", true));
		((CheckBoxPreference) findPreference("switch_options_manual_gesture"))
				.setChecked(settings.getBoolean(
						"switch_options_manual_gesture", true));
		// Every click listener here returns false, so the click is not marked as handled and any
		// default action of the entry still runs.
		findPreference("privacy_policy").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent i4 = new Intent(EditPreferences.this,
								PrivacyPolicyActivity.class);
						i4.putExtra("PrivacyPolicyUrl",
								"http://www.workspace-vendor.example/downloads/privacy_policy.txt");
						startActivity(i4);
						return false;
					}

				});
		// Open source license of preferences
		findPreference("open_source_license").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent openSourceLicense = new Intent(EditPreferences.this,
								com.lanrilor.ui.activity.OpenSourceLicenseActivity.class);
						openSourceLicense.putExtra("open_source_file_name",
								"open_source_license.txt");
						startActivity(openSourceLicense);
						return false;
					}

				});

		// Troubleshoot Preferences
		findPreference(
				"troubleshoot_getting_started")
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent i8 = new Intent(EditPreferences.this,
								QuickStartActivity.class);
						i8.putExtra("launchedFromSettings", "");
						startActivity(i8);
						return false;
					}

				});
		// Cancels downloads still waiting in the downloader's queue and confirms with a short
		// toast.
		findPreference("troubleshoot_cancel_downloads")
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AppDownloader.getInstance().cancelQueuedDownloads();
						Toast.makeText(EditPreferences.this, R.string.done,
								Toast.LENGTH_SHORT).show();
						return false;
					}
				});
		// Final so the troubleshoot-screen listener further down can hand it to HiddenAppsTask.
		final Preference hiddenAppsPreference = findPreference("troubleshoot_hidden_apps");
		hiddenAppsPreference
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent i6 = new Intent(EditPreferences.this,
								HiddenAppsActivity.class);
						startActivity(i6);
						return false;
					}

				});

		// Without a network only a toast is shown; otherwise app services are refreshed and the
		// user is told commands are being checked.
		findPreference("troubleshoot_sync").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (!NetworkUtils.isNetworkAvailable(context)) {
							Toast.makeText(context, R.string.no_network_message,
									Toast.LENGTH_SHORT).show();
						} else {
							WorkspaceNotifier.refreshAppServices(
									WorkspaceApp.getAppContext(), null);
							Toast.makeText(getApplicationContext(),
									R.string.check_for_command,
									Toast.LENGTH_SHORT).show();
						}
						return false;
					}

				});

		// Disabled when no status log file exists, so its click listener cannot fire until the
		// screen is set up again.
		Preference deviceStatusPreference = findPreference("device_status_logs");
		if(!DeviceStatusLogHelper.logFileExists())
		{
			deviceStatusPreference.setEnabled(false);
		}
		deviceStatusPreference
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i7 = new Intent(EditPreferences.this,
						DeviceStatusActivity.class);
				startActivity(i7);
				return false;
			}

		});


		// Same network guard as sync; the log is sent asynchronously so the click returns at once.
		findPreference("troubleshoot_debug").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (!NetworkUtils.isNetworkAvailable(WorkspaceApp.getAppContext())) {
							Toast.makeText(WorkspaceApp.getAppContext(), R.string.no_network_message,
									Toast.LENGTH_SHORT).show();
						} else {
							SystemLogSender.sendAsync();
							Toast.makeText(getApplicationContext(),
									R.string.debug_log_sent, Toast.LENGTH_SHORT).show();
						}
						return false;
					}
				});

		findPreference("troubleshoot_profiles").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(EditPreferences.this, ProfileActivity.class);
						startActivity(intent);
						return false;
					}

				});
		findPreference("notifications").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent inboxIntent = new Intent(EditPreferences.this,
								InboxActivity.class);
						startActivity(inboxIntent);

						return false;
					}
				});
		// The troubleshoot screen is nested inside the main screen, so it is looked up through its
		// parent.
		PreferenceScreen settingsScreen = (PreferenceScreen) findPreference("workspace_preference_screen");
		PreferenceScreen troubleShootingScreen = (PreferenceScreen) settingsScreen.findPreference("troubleshoot");
		troubleShootingScreen
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			// Runs each time the troubleshoot screen is opened: with app hiding on, HiddenAppsTask
			// enables or disables the hidden-apps entry from what it finds; with hiding off the
			// entry is disabled. Returning false lets the nested screen open while the task runs.
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(WorkspacePreferences.getInstance().isAppHidingEnabled()){
					new HiddenAppsTask(EditPreferences.this,hiddenAppsPreference).execute();
				}else{
					findPreference("troubleshoot_hidden_apps").setEnabled(false);
				}
				return false;
			}
		});    

	}
	// Turns this app's role as default home on or off and records the user's choice; called from
	// onSharedPreferenceChanged when the set_default_launcher value changes.
	public void setDefaultLauncher(boolean isDefaultLauncher) {
		PackageManager packageManager = getPackageManager();

		ComponentName fakeHomeComponentName = new ComponentName(this,
				FakeHome.class);

		// Turning off: clears this package's preferred activities so it stops being the default,
		// then hides the home-app list, which only applies while this app is home.
		if (!isDefaultLauncher) {
			getPackageManager().clearPackagePreferredActivities(
					getPackageName());
			getPreferenceScreen().removePreference(homeAppPreference);
			// While a reset of another launcher is pending, FakeHome stays enabled so the coming
			// chooser still lists it.
			if (!awaitingLauncherReset) {
				packageManager.setComponentEnabledSetting(
						fakeHomeComponentName,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			}
			sendBroadcast(new Intent(
					"lanrilor.intent.action.CLEARED_WS_AS_DEFAULT_HOME"));
			// Switch notifications only make sense while this app is home, so they are cancelled
			// and their checkbox is unchecked and locked; if the stored value changes, the change
			// listener also sees it.
			NotificationHelper2.cancelSwitchNotifications(context);
			((CheckBoxPreference) findPreference("switch_options_notification"))
					.setChecked(false);
			((CheckBoxPreference) findPreference("switch_options_notification"))
					.setEnabled(false);
		} else {
			// Turning on: FakeHome is enabled before the chooser starts so the system has a home
			// entry for this app to offer.
			packageManager.setComponentEnabledSetting(fakeHomeComponentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			((CheckBoxPreference) findPreference("switch_options_notification"))
					.setChecked(true);
			((CheckBoxPreference) findPreference("switch_options_notification"))
					.setEnabled(true);
			launchHomeChooser();
		}

		appSettings.setHasUserChosenDefault(isDefaultLauncher);
	}

	private void launchHomeChooser() {
		// Chooses one of three paths from the home package reported now. launcherChooserDone is
		// cleared first and set back to true only when the generic chooser is started.
		String firstLauncher = UiUtils.getHomePackageName(this);
		launcherChooserDone = false;
		// The package name "android" starts the generic home intent, letting the system show its
		// home chooser.
		if (firstLauncher.equalsIgnoreCase("android")) {
			Intent selector = new Intent(Intent.ACTION_MAIN);
			selector.addCategory(Intent.CATEGORY_HOME);
			selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(selector);
			launcherChooserDone = true;
			Logger.info("Invoking home app chooser dialog by using the generic home app intent.");
		}

		else if (!firstLauncher.equalsIgnoreCase(this.getPackageName())) {
			Intent resetLauncherIntent = new Intent(this,
					ClearDefaultLauncherActivity.class);
			resetLauncherIntent.putExtra("pkgName",
					firstLauncher);
			startActivity(resetLauncherIntent);
			launcherChooserDone = false;
			awaitingLauncherReset = true;
			Logger.info("Starting ClearDefaultLauncherActivity without finishing as we expect user to come back.");
		} else {
			// This app is already home, so its Launcher is started directly.
			Intent launchWorkspaceIntent = new Intent(this, Launcher.class);
			startActivity(launchWorkspaceIntent);
			Logger.info("Starting Launcher directly as user has chosen not to set WS as default.");
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Key matching ignores case. Keys not listed here are ignored.
		if (key.equalsIgnoreCase("switch_options_notification")) {
			if (sharedPreferences.getBoolean(key, true)) {
				NotificationHelper2.refreshSwitchNotification(context);
			} else {
				NotificationHelper2.cancelSwitchNotifications(context);
			}
		} else if (key.equalsIgnoreCase("prefList_homeapp_select")) {
			PackageManager pm = getPackageManager();
			ApplicationInfo ai;
			try {
				// An empty or uninstalled package throws NameNotFoundException; the stack trace is
				// printed and the summary and stored favourite stay as they were.
				String packageName = sharedPreferences.getString(key, "");
				ai = pm.getApplicationInfo(packageName, 0);
				final String appName = pm.getApplicationLabel(ai).toString();

				homeAppPreference.setSummary(getResources().getString(
						R.string.homeapp_set_to, appName));
				appSettings.setPersonalFavouriteHomeAppId(packageName);
			} catch (final NameNotFoundException e) {
				e.printStackTrace();
			}

		} else if (key.equalsIgnoreCase("do_not_disturb")) {
			// Defaults to true when the key has no value; the notifier call runs on its own
			// thread, off the UI thread.
			final boolean isDndEnabled = sharedPreferences.getBoolean(key, true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					new WorkspaceNotifier().setDndMode(isDndEnabled);
				}
			}).start();
		} else if (key
				.equalsIgnoreCase("set_default_launcher")) {
			// Defaults to true if the key has no stored value.
			boolean enable = sharedPreferences.getBoolean(
					"set_default_launcher", true);
			setDefaultLauncher(enable);

		}

		else if (key.equalsIgnoreCase("app_hiding")) {
			// Unlike the other flags, app hiding defaults to false.
			boolean hideApps = sharedPreferences.getBoolean(
					"app_hiding", false);
			setAppHiding(hideApps);
		}

	}

	// Starts WorkspaceIntentService with a hide or unhide action and stores the new flag first.
	// When hiding, HiddenAppsTask runs with no preference, so it reports its result in an alert
	// dialog instead of toggling an entry.
	private void setAppHiding(boolean hide) {
		Intent appHidingIntent = new Intent(this,
				WorkspaceIntentService.class);
		if (hide) {
			appHidingIntent.setAction("hide_all_apps");
			new HiddenAppsTask(this, null).execute();
		} else {
			appHidingIntent.setAction("uhide_all_apps");
			Toast.makeText(EditPreferences.this, R.string.unhiding_apps,
					Toast.LENGTH_SHORT).show();
		}
		WorkspacePreferences.getInstance().setAppHidingEnabled(hide);
		startService(appHidingIntent);
	}

	@Override
	@TargetApi(19)
	protected boolean isValidFragment(String f) {
		// On Android 4.4 and later, PreferenceActivity only starts a fragment if this returns
		// true; here only fragment class names listed in the headers XML are accepted, and null is
		// rejected.
		if (!ready || f == null) {
			return false;
		}
		List<Header> headers = new ArrayList<Header>();
		// Headers are reloaded from XML on every check, so the accepted list matches the resource
		// even if headers were filtered for display.
		loadHeadersFromResource(R.xml.preference_headers, headers);
		for (Header header : headers) {
			if (f.equals(header.fragment)) {
				return true;
			}
		}
		return false;
	}

	@TargetApi(11)
	@Override
	public void onBuildHeaders(List<Header> target) {
		// When the suppressHeader resource is true no headers are loaded and the flag makes
		// onCreate use the flat XML instead.
		if (getResources().getBoolean(R.bool.suppressHeader )){
			suppressHeaders = true;
		}else{

			loadHeadersFromResource(R.xml.preference_headers, target);
			removeHiddenHeaders(target);
		}

	}

	@TargetApi(11)
	private void removeHiddenHeaders(List<Header> target) {
		// Filters and updates headers in place. The index only moves on when the item at it was
		// kept; after a removal the next header slides into the same slot and is checked on the
		// next pass. Example: [A, personal home, B] with this app not home removes index 1, B
		// moves to index 1, and i stays 1 to check B.
		String homePackageName = UiUtils.getHomePackageName(this);
		for (int i = 0; i < target.size();) {
			Header header = target.get(i);
			int id = (int) header.id;
			// The personal home-app header only applies while this app is the current home.
			if (id == R.id.set_personal_home) {
				if (!homePackageName.equalsIgnoreCase(this.getPackageName())) {
					target.remove(i);
				}
			} else if (id == R.id.unenroll) {
				// The summary is filled in even when the header is then removed for lack of a
				// network.
				String companyName = WorkspaceApp.getAppContext().getString(
						R.string.company_name);
				header.summary = WorkspaceApp.getAppContext().getString(
						R.string.unenroll_preference_summary, companyName);
				if (!NetworkUtility.isNetworkConnected(WorkspaceApp.getAppContext())) {
					target.remove(i);
				}
			}else if (id == R.id.notification_preferences){
				// The header is kept so later unread-count updates can write its summary, then
				// filled at once.
				Logger.debug("Notification prefrence header updating with unreadnotifications");
				notificationHeader = header;
				updateNotificationSummary();
			}
			else if (id == R.id.change_passcode_preferences){
				// With SSO authentication OFF there is no passcode to change, so the header is
				// dropped.
				int authenticationType = SsoUtility.getInstance().getAuthenticationType(
						WorkspaceApp.getPackageId());
				if(authenticationType == WorkspaceConstants.SSOAuthenticationType.OFF.value){
					target.remove(i);
				}
			}
			// If we haven't removed the item, advance.
			if (i < target.size() && target.get(i) == header) {
				i++;
			}
		}
	}

	@SuppressWarnings({ "unchecked" })
	private void populateHomeAppList(ListPreference list) {
		// Builds the list only while this app is the home app; otherwise the list is left empty
		// and setupPreferences removes it.
		String homePackageName = UiUtils.getHomePackageName(this);
		if (this.getPackageName().equalsIgnoreCase(homePackageName)) {
			final PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> infos = packageManager.queryIntentActivities(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
					PackageManager.MATCH_DEFAULT_ONLY);

			// Despite its name this holds the kept activities: every home activity except those
			// from com.android.settings.
			List<ResolveInfo> omittedActivities = new ArrayList<ResolveInfo>();
			for (ResolveInfo info : infos) {
				if (!(info.activityInfo.packageName
						.equalsIgnoreCase("com.android.settings"))) {
					omittedActivities.add(info);
				}
			}

			// One slot less than the kept activities, leaving out this app's own entry. Example:
			// home activities from this app, one other launcher and com.android.settings leave two
			// kept entries and arrays of length one.
			CharSequence[] allHomeApps = new CharSequence[omittedActivities
					.size() - 1];
			CharSequence[] allHomeAppsPackages = new CharSequence[omittedActivities
					.size() - 1];

			String myPackageName = getPackageName();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String personalFavoriteApp = sharedPreferences.getString("prefList_homeapp_select", "");

			// With nothing stored under the list key, the favourite saved in WorkspacePreferences
			// is used instead.
			if ((personalFavoriteApp != null) && (personalFavoriteApp.equalsIgnoreCase("")))
				personalFavoriteApp = WorkspacePreferences.getInstance().getPersonalFavouriteHomeAppId();
			int pos = 0;
			for (ResolveInfo info : omittedActivities) {
				if (!(info.activityInfo.packageName.equalsIgnoreCase(myPackageName))) {
					allHomeApps[pos] = info.activityInfo.loadLabel(packageManager)
							.toString();
					allHomeAppsPackages[pos] = info.activityInfo.packageName;
					pos++;
				}
			}

			// With a single other launcher there is nothing to choose, so its name is shown and
			// the list is disabled.
			if (allHomeApps.length == 1) {
				list.setSummary(getResources().getString(
						R.string.homeapp_set_to, allHomeApps[0].toString()));
				list.setEnabled(false);
			}
			list.setEntries(allHomeApps);
			list.setEntryValues(allHomeAppsPackages);

			// The matching entry's label becomes the summary and its index is selected. This runs
			// from onCreate, before onResume registers the change listener, so any value written
			// here does not reach onSharedPreferenceChanged.
			if (!personalFavoriteApp.equalsIgnoreCase("")) {
				for (int i = 0; i < allHomeAppsPackages.length; i++) {
					if (allHomeAppsPackages[i].toString().equalsIgnoreCase(
							personalFavoriteApp)) {
						list.setSummary(this
								.getResources()
								.getString(R.string.homeapp_set_to,
										allHomeApps[i].toString()));
						list.setValueIndex(i);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receivers registered in onCreate and onResume.
		unregisterReceiver(finishReceiver);
		unregisterReceiver(notificationReceiver);
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(unenrolledReceiver);
	}

	// Closes this screen when the unenrolling broadcast arrives, unless the unenrollment was
	// started here through startUnenrollment.
	private class SettingsFinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			if (WorkspacePreferences.getInstance().isNormalUnEnrollment()) {
				return;
			}
			Logger.info("Finishing Settings screen...");
			finish();
		}
	}

	private final BroadcastReceiver finishReceiver = new SettingsFinishReceiver();

	// On the unenrolled broadcast: removes it as a sticky broadcast so later registrations do not
	// get it again, closes the progress dialog, and restarts the app at the enrollment wizard in a
	// fresh task.
	private BroadcastReceiver unenrolledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			removeStickyBroadcast(intent);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Intent i = new Intent(WorkspaceApp.getAppContext(), WelcomeEnrollmentWizard.class);
			i.putExtra("normalUnenroll", "");
			// CLEAR_TASK together with NEW_TASK drops every activity in the task, so the user
			// cannot go back into settings after unenrolling.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
			finish();
		}

	};

	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context1, final Intent intent) {
			Logger.debug("Notification Broadcast recevied");
			// Redraws only when the count differs from the one last shown.
			if (unreadCount != IconUtils.getUnreadNotificationCount())
				updateNotificationSummary();
		}
	};

	// Updates the unenroll entry in flat mode; in header mode findPreference returns null and only
	// onContentChanged runs.
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Preference pref = findPreference("unenroll_pref");
			if (pref != null) {

				if (NetworkUtility.isNetworkConnected(context)) {
					pref.setEnabled(true);
				} else {
					pref.setEnabled(false);
				}
			}

			onContentChanged();
		}

	};

	// Callback from InboxPreferenceFragment, used so the unread count shown here follows changes
	// made in the inbox.
	@Override
	public void refresh() {
		updateNotificationSummary();
	}

	@SuppressLint("NewApi")
	private void updateNotificationSummary() {
		// Stores the count so notificationReceiver can compare against it. Example: 3 unread gives
		// bold red text starting with "3 " plus the unread label; 0 gives an empty summary.
		unreadCount = IconUtils.getUnreadNotificationCount();
		String unreadMsg = "";
		if (unreadCount > 0) {
			unreadMsg = "<font color='#EE0000'><b>" + unreadCount + " "
					+ WorkspaceApp.getAppContext().getString(R.string.unread_notifications)
					+ "</b></font>";
		}
		Logger.debug("Unread Notification count is shown in red color using html");
		// Flat mode writes the preference summary, header mode writes the saved header's summary;
		// if neither exists nothing is written.
		Preference pref = findPreference("notifications");
		if (pref != null)
			pref.setSummary(Html.fromHtml(unreadMsg));
		else if (notificationHeader != null)
		{
			notificationHeader.summary = Html.fromHtml(unreadMsg);
		}
		onContentChanged();
	}

	// Header-mode version of the troubleshoot entries from setupPreferences; its XML name comes
	// from the header's "resource" argument.
	@TargetApi(11)
	public static class TroubleshootPreferenceFragment extends PreferenceFragment {
		private final boolean ready = true;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// getIdentifier resolves the XML by name and returns 0 when no such resource exists.
			int troubleshootResourceId = getActivity()
					.getResources()
					.getIdentifier(
							this.getArguments().getString(
									"resource"),
							"xml", getActivity().getPackageName());

			addPreferencesFromResource(troubleshootResourceId);

			findPreference(
					"troubleshoot_getting_started")
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent i8 = new Intent(TroubleshootPreferenceFragment.this.getActivity(),
									QuickStartActivity.class);
							i8.putExtra("launchedFromSettings", "");
							
							startActivity(i8);
							return false;
						}

					});
			
			findPreference("troubleshoot_cancel_downloads")
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							AppDownloader.getInstance().cancelQueuedDownloads();
							Toast.makeText(TroubleshootPreferenceFragment.this.getActivity(), R.string.done,
									Toast.LENGTH_SHORT).show();
							return false;
						}
					});
			// Troubleshoot - hidden apps preference
			final Preference hiddenApps = findPreference("troubleshoot_hidden_apps");
			// The hidden-apps check runs once when the fragment is created, not each time it is
			// shown.
			if (WorkspacePreferences.getInstance().isAppHidingEnabled()) {
				new HiddenAppsTask(getActivity(), hiddenApps).execute();
			} else {
				hiddenApps.setEnabled(false);
			}
			hiddenApps
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent i6 = new Intent(TroubleshootPreferenceFragment.this.getActivity(),
									HiddenAppsActivity.class);
							startActivity(i6);
							return false;
						}

					});
			// Troubleshoot - Debug log preference

			findPreference("troubleshoot_debug").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (!NetworkUtils.isNetworkAvailable(WorkspaceApp.getAppContext())) {
								Toast.makeText(WorkspaceApp.getAppContext(),
										R.string.no_network_message,
										Toast.LENGTH_SHORT).show();
							} else {
								SystemLogSender.sendAsync();
								Toast.makeText(TroubleshootPreferenceFragment.this.getActivity(),
										R.string.debug_log_sent, Toast.LENGTH_SHORT)
										.show();
							}
							return false;
						}
					});

			findPreference("troubleshoot_sync").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (!NetworkUtils.isNetworkAvailable(WorkspaceApp.getAppContext())) {
								Toast.makeText(WorkspaceApp.getAppContext(),
										R.string.no_network_message,
										Toast.LENGTH_SHORT).show();
							} else {
								WorkspaceNotifier.refreshAppServices(
										WorkspaceApp.getAppContext(), null);
								Toast.makeText(TroubleshootPreferenceFragment.this.getActivity(),
										R.string.check_for_command,
										Toast.LENGTH_SHORT).show();
							}
							return false;
						}

					});

			findPreference("troubleshoot_profiles")
			.setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(TroubleshootPreferenceFragment.this.getActivity(),
									ProfileActivity.class);
							startActivity(intent);
							return false;
						}

					});
		}
	}

	// Header-mode switch options; reads the same default preferences as the flat screen and reacts
	// only to the notification switch.
	@TargetApi(11)
	public static class SwitchPreferenceFragment extends PreferenceFragment implements
			OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			int switchResourceId = getActivity()
					.getResources()
					.getIdentifier(
							this.getArguments().getString(
									"resource"),
							"xml", getActivity().getPackageName());

			addPreferencesFromResource(switchResourceId);
			CheckBoxPreference appIcon = (CheckBoxPreference) findPreference("switch_options_app_icon");
			CheckBoxPreference notification = (CheckBoxPreference) findPreference("switch_options_notification");
			CheckBoxPreference manualGesture = (CheckBoxPreference) findPreference("switch_options_manual_gesture");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WorkspaceApp.getAppContext());

			// Registered before the checkboxes are set, so setChecked calls that change a stored
			// value come back through onSharedPreferenceChanged.
			prefs.registerOnSharedPreferenceChangeListener(this);
			appIcon.setChecked(prefs.getBoolean("switch_options_app_icon", true));
			notification.setChecked(prefs.getBoolean("switch_options_notification", true));
			manualGesture.setChecked(prefs.getBoolean("switch_options_manual_gesture", true));
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equalsIgnoreCase("switch_options_notification")) {
				if (sharedPreferences.getBoolean(key, true)) {
					NotificationHelper2.refreshSwitchNotification(WorkspaceApp.getAppContext());
				} else {
					NotificationHelper2.cancelSwitchNotifications(WorkspaceApp.getAppContext());

				}
			}
		}
	}

	// Header-mode do-not-disturb switch; its checked state comes from WorkspacePreferences rather
	// than the stored checkbox value.
	@TargetApi(11)
	public static class DNDFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			int resId = getActivity()
					.getResources()
					.getIdentifier(
							this.getArguments().getString(
									"resource"),
									"xml", getActivity().getPackageName());

			addPreferencesFromResource(resId);

			CheckBoxPreference mPref = (CheckBoxPreference) findPreference("do_not_disturb");
			mPref.setChecked(WorkspacePreferences.getInstance().isDndSetEnabled());
			// Returns true so the framework stores the new value; the notifier is told on a
			// separate thread, parsing the Boolean through its string form.
			mPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,final Object newValue) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							new WorkspaceNotifier().setDndMode(
									Boolean.valueOf(newValue.toString()).booleanValue());
						}
					}).start();
					return true;
				}
			});

		}

	}

	// Header-mode default-launcher switch. Each click toggles by the real home state, not the
	// checkbox value, and onResume re-syncs the box when the user returns from the chooser.
	@TargetApi(11)
	public static class SetDefaultLauncherFragment extends PreferenceFragment
	{

		public Context context;
		private CheckBoxPreference launcherCheckbox;
		private String myPackageName;

		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			int launcherResId = getActivity()
					.getResources()
					.getIdentifier(this.getArguments().getString(
							"resource"),
							"xml", getActivity().getPackageName());

			addPreferencesFromResource(launcherResId);
			context = WorkspaceApp.getAppContext();
			myPackageName = context.getPackageName();
			context = WorkspaceApp.getAppContext();

			launcherCheckbox = (CheckBoxPreference)findPreference("set_default_launcher");
			String UIHomePackageName = UiUtils.getHomePackageName(context);
			// The box starts from the actual home app, not from any stored value.
			boolean isDefaultLauncher = UIHomePackageName.equalsIgnoreCase(myPackageName);
			launcherCheckbox.setChecked(isDefaultLauncher);
			launcherCheckbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean enable;
					String UIHomePackageName = UiUtils.getHomePackageName(context);
					boolean isDefaultLauncher = UIHomePackageName.equalsIgnoreCase(myPackageName);
					// Clicking while this app is home turns the default off; otherwise it turns it
					// on.
					if (isDefaultLauncher){
						enable = false;
					}
					else{
						enable = true;
					}
					PackageManager packageManager = context.getPackageManager();
					
					ComponentName fakeHomeComponentName = new ComponentName(context,FakeHome.class);
					// Turning off clears preferred activities, disables FakeHome, broadcasts the
					// change and rebuilds headers, so removeHiddenHeaders drops the personal home
					// header.
					if (!enable) {
						context.getPackageManager().clearPackagePreferredActivities(myPackageName);
						packageManager.setComponentEnabledSetting(
								fakeHomeComponentName,
								PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);
						context.sendBroadcast(new Intent(
								"lanrilor.intent.action.CLEARED_WS_AS_DEFAULT_HOME"));
						NotificationHelper2.cancelSwitchNotifications(context);
						((EditPreferences)getActivity()).invalidateHeaders();
						appSettings.setHasUserChosenDefault(false);
					} else {
						// Turning on enables FakeHome and starts the generic home intent, letting
						// the user choose this app in the system chooser.
						packageManager.setComponentEnabledSetting(fakeHomeComponentName,
								PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
								PackageManager.DONT_KILL_APP);
						
						Intent selector = new Intent(Intent.ACTION_MAIN);
						selector.addCategory(Intent.CATEGORY_HOME);
						selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						startActivity(selector);			
						appSettings.setHasUserChosenDefault(true);
					}
					return false;
				}
			});
		}

		@Override
		public void onResume(){
			super.onResume();
			// The checkbox toggles itself on click even if the user then cancels the chooser, so
			// it is reset from the actual home app here.
			String UIHomePackageName = UiUtils.getHomePackageName(context);
			boolean isDefaultLauncher = UIHomePackageName.equalsIgnoreCase(myPackageName);
			launcherCheckbox.setChecked(isDefaultLauncher);
		}
	}

	// Header-mode app-hiding switch; WorkspacePreferences holds the real state and the checkbox
	// follows it.
	@TargetApi(11)
	public static class AppHidingOptionFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			int appHidingId = getActivity()
					.getResources()
					.getIdentifier(
							this.getArguments().getString(
									"resource"),
									"xml", getActivity().getPackageName());

			addPreferencesFromResource(appHidingId);

			final CheckBoxPreference appHidingPreference = (CheckBoxPreference)findPreference("app_hiding");
			// Returns false so the framework does not apply newValue itself; the listener sets the
			// box, the stored flag and the service action directly.
			appHidingPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isAppHidingEnabled = Boolean.valueOf(newValue.toString());
					Intent appHidingIntent = new Intent(getActivity(),
							WorkspaceIntentService.class);
					if (isAppHidingEnabled) {
						appHidingIntent.setAction("hide_all_apps");
						new HiddenAppsTask(getActivity(), null).execute();
						appHidingPreference.setChecked(true);
					} else {
						appHidingIntent.setAction("uhide_all_apps");
						Toast.makeText(getActivity(), getActivity().getString(R.string.unhiding_apps),
								Toast.LENGTH_SHORT).show();
						appHidingPreference.setChecked(false);
					}
					WorkspacePreferences.getInstance().setAppHidingEnabled(isAppHidingEnabled);
					getActivity().startService(appHidingIntent);
					return false;
				}
			});
		}
		@Override
		public void onResume() {
			// Re-syncs the box with the stored flag before the fragment is shown again.
			CheckBoxPreference mPreference = (CheckBoxPreference) findPreference("app_hiding");
			if (mPreference != null) {
				if (WorkspacePreferences.getInstance().isAppHidingEnabled()) {
					((CheckBoxPreference) findPreference("app_hiding"))
					.setChecked(true);
				} else {
					((CheckBoxPreference) findPreference("app_hiding"))
					.setChecked(false);
				}
			}
			super.onResume();
		}
	}
	// Looks in the background for launchable apps that could be hidden, showing a wait dialog
	// meanwhile. With a target preference it enables or disables that entry; with none it shows an
	// alert with the result. Must be run from the UI thread, since onPreExecute shows a dialog on
	// the host activity.
	static class HiddenAppsTask extends AsyncTask<Void, Void, Boolean> {
		private List<ActivityInfo> hiddenActivities = new ArrayList<ActivityInfo>();
		private Activity hostActivity;
		Preference targetPreference;
		private ProgressDialog pd;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread; onPostExecute hands the result back on the UI thread.
			return loadHiddenApps(params);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			showResult(result);
		}

		HiddenAppsTask(Activity activity, Preference hiddenApps) {
			this.hostActivity = activity;
			this.targetPreference = hiddenApps;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(hostActivity, "",
					hostActivity.getString(R.string.please_wait), true);
		}

		protected Boolean loadHiddenApps(final Void... params) {
			// Looks up activities for a custom action and category instead of the standard
			// launcher intent.
			Intent mainIntent = new Intent(
					"android.intent.action.WORKSPACE_MAIN", null);
			mainIntent
					.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
			// get all activities that match the action and category specified above
			List<ResolveInfo> info = WorkspaceApp.getAppContext().getPackageManager()
					.queryIntentActivities(mainIntent, 0);
			for (ResolveInfo resolveInfo : info) {
				String packageName = resolveInfo.activityInfo.packageName;
				// Keeps an activity only if its package has a workspace launcher and is either a
				// workspace app or listed in the app catalog.
				if (resolveInfo.activityInfo != null
						&& packageName != null
						&& WorkspaceNotifier.hasWorkspaceLauncher(packageName)) {
					if (WorkspaceNotifier.isWorkspaceApp(packageName) || AppCatalog.isAppCataloged(packageName)) {
						hiddenActivities.add(resolveInfo.activityInfo);
					}
				}
			}
			try {
				// Keeps the background step at least 500 ms long; an interrupt ends the wait early
				// and restores the thread's interrupt flag.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// True when at least one matching activity was found.
			return hiddenActivities.size() > 0;
		}

		protected void showResult(Boolean result) {
			pd.dismiss();
			// A target preference is only enabled or disabled, with no dialog.
			if (targetPreference != null) {
				if (result) {
					targetPreference.setEnabled(true);
				} else {
					targetPreference.setEnabled(false);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
				if (result) {
					builder.setMessage(R.string.app_hiding_troubleshoot_alert);
				} else {
					// With nothing to hide, the no-apps message comes before the usual
					// troubleshoot alert text.
					builder.setMessage(hostActivity.getString(R.string.no_apps_to_hide)
							+ hostActivity.getString(R.string.app_hiding_troubleshoot_alert));
				}
				builder.setPositiveButton(R.string.ok, null);
				builder.create().show();
			}
		}
	}

	// Header-mode about entries: app version, privacy policy and open source license.
	@TargetApi(11)
	public static class AboutPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			int resId = getActivity()
					.getResources()
					.getIdentifier(
							this.getArguments().getString(
									"resource"),
									"xml", getActivity().getPackageName());

			addPreferencesFromResource(resId);
			// The version summary is filled from WorkspacePreferences each time the fragment is
			// created.
			findPreference("version_pref").setSummary(WorkspacePreferences.getAppVersion()); 
			findPreference("privacy_policy").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent i4 = new Intent(AboutPreferenceFragment.this.getActivity(),
									PrivacyPolicyActivity.class);
							i4.putExtra("PrivacyPolicyUrl",
									"http://www.workspace-vendor.example/downloads/privacy_policy.txt");
							startActivity(i4);
							return false;
						}

					});
			findPreference("open_source_license").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent openSourceLicense = new Intent(AboutPreferenceFragment.this.getActivity(),
									com.lanrilor.ui.activity.OpenSourceLicenseActivity.class);
							openSourceLicense.putExtra("open_source_file_name",
									"open_source_license.txt");
							startActivity(openSourceLicense);
							return false;
						}

					});

		}

	}

}
