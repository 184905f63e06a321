/*
 * Runs one install, uninstall or app-store action requested through intent extras, and reports
 * cancellations to ApplicationManager. onCreate reads the package name, apk path and action, then
 * starts the matching system activity for a result with its own request code. onActivityResult
 * asks the package manager whether the user went through with it, records "Install Cancelled" or
 * "Uninstall Cancelled" when not, and then finishes the activity.
 */
package com.lanrilor.workspace.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.appcatalog.ApplicationManager;
import com.lanrilor.workspace.ui.BaseActivity;
import com.lanrilor.workspace.utility.UiUtils;

import java.io.File;

/**
 * Activity to handle uninstall or install of an application.
 */
public class ApplicationInstallActivity extends BaseActivity
{

	/**
	 * The three request codes differ so that onActivityResult can tell which system activity
	 * returned.
	 */
	private static int installRequestCode = 21;
	private static int uninstallRequestCode = 24;
	private static int marketRequestCode = 25;
	private String apkPath;
	private String packageName;
	private String apkVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		UiUtils.setContentViewWithTitleBar(this, R.layout.application_install);
		Bundle bundle = this.getIntent().getExtras();
		// Without a "pkg" extra nothing is started, and the activity stays open showing its
		// layout.
		if (bundle.containsKey("pkg"))
		{
			apkPath = bundle.getString("path");
			packageName = bundle.getString("pkg");

			String action = bundle.getString("action");
			if (action.contains("install"))
			{
				// The apk's version is read before installing so it can be compared with the
				// installed version once the installer returns.
				apkVersion = readApkVersion(apkPath);
				startInstall();
			}
			else if (action.contains("remove"))
			{
				startUninstall();
			}
			else if (action.contains("market"))
			{
				openMarket();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		WorkspaceApp.activityResumed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		WorkspaceApp.activityPaused();
	}

	private void startInstall()
	{
		Logger.enter("AppInstallActivity packageInstaller");
		try
		{
			Uri fileUri = Uri.fromFile(new File(apkPath));

			Logger.debug(String.format("AppInstallActivity File path %s", fileUri.getPath()));

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The package-archive MIME type makes the system package installer handle the file.
			intent.setDataAndType(fileUri, "application/vnd.android.package-archive");

			startActivityForResult(intent, installRequestCode);
		}
		catch (Exception e)
		{
			Logger.error("Install package exception: " + e.toString(), e);
		}
	}

	private void openMarket()
	{
		Logger.enter("AppInstallActivity packageInstaller");
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The market scheme hands the package id to whichever store app handles details links.
			intent.setData(Uri.parse("market://details?id=" + packageName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(intent, marketRequestCode);
		}
		catch (Exception e)
		{
			Logger.error("Install package exception: " + e.toString(), e);
		}
	}

	private void startUninstall()
	{
		Logger.enter("AppInstallActivity packageUnInstaller");
		try
		{
			Uri packageUri = Uri.parse("package:" + packageName);
			Logger.debug(String.format("AppInstallActivity uninstalling %s", packageName));

			Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
			startActivityForResult(intent, uninstallRequestCode);
		}
		catch (Exception e)
		{
			Logger.error("Uninstall package exception: " + e.toString(), e);
		}
	}

	/**
	 * Handle activity result from the install, uninstall or market activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Logger.enter("AppInstallActivity onActivityResult");

		final PackageManager pm = WorkspaceApp.getAppContext().getPackageManager();
		if (requestCode == installRequestCode)
		{
			try
			{
				// Get installed app info and compare the version
				PackageInfo pi = pm.getPackageInfo(packageName, 0);
				// If the versions match, or the apk version is unknown, the install is taken as
				// done and nothing is recorded; for example, an installed 1.2 against an apk of
				// 1.3 counts as cancelled.
				if (pi != null && apkVersion != null && !pi.versionName.equals(apkVersion))
				{
					// If the installed version differs from the apk, the install was cancelled
					ApplicationManager.getInstance().updateInstallState("Install Cancelled", packageName);
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Logger.error("AppInstallActivity NamenotFound ex", e);
				
				// package not installed, so if the apk still exists the user cancelled the install
				File apkFile = new File(apkPath);
				// If the apk file is gone, nothing is recorded.
				if (apkFile.exists())
				{
					Logger.debug("AppInstallActivity Install Package installation cancelled");
					ApplicationManager.getInstance().updateInstallState("Install Cancelled", packageName);
				}
			}
		}
		else if (requestCode == uninstallRequestCode)
		{
			// this call is expected to fail once the package has been removed
			try
			{
				// Get installed app info
				PackageInfo pi = pm.getPackageInfo(packageName, 0);
				if (pi != null && pi.packageName.equals(packageName))
				{
					// The package is still present, so the uninstall was cancelled
					ApplicationManager.getInstance().updateInstallState("Uninstall Cancelled", packageName);
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Logger.debug("AppInstallActivity Uninstall PackageNotfound", e);
			}
		}
		else if (requestCode == marketRequestCode)
		{
			try
			{
				// Get installed app info
				pm.getPackageInfo(packageName, 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Logger.error("AppInstallActivity NamenotFound exception: " + e.toString(), e);
				// Coming back from the store without the package installed counts as a cancelled
				// install; finding the package records nothing.
				ApplicationManager.getInstance().updateInstallState("Install Cancelled", packageName);
			}
		}
		// The activity finishes after any result, including one with an unknown request code.
		finish();
	}

	private String readApkVersion(String pkgPath)
	{
		// Returns null when the file is missing or cannot be parsed as a package, which turns off
		// the version check in onActivityResult.
		String version = null;
		PackageManager pm = WorkspaceApp.getAppContext().getPackageManager();

		File apkFile = new File(pkgPath);
		if (apkFile.exists())
		{
			PackageInfo pi = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
			if (pi != null)
			{
				version = pi.versionName;
				Logger.debug(String.format("AppManagerActivity getApkVersion %s", version));
			}
		}
		return version;

	}

}
