/*
 * Looks up the EULA for one package off the main thread, then on the main thread either opens
 * AppEulaActivity with the EULA text or starts the app download. doInBackground passes the package
 * name and app name to fetchEulaInfo, which sends a GetAppEulaOrUrlMessage and keeps it in a
 * field. onPostExecute reads that same field in showEulaOrInstall, so fetchEulaInfo must have run
 * first, and the app name reaches it as the task result.
 */
package com.lanrilor.workspace.appcatalog;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.utility.UiUtils;

public class AppEulaTask extends AsyncTask {

	/**
	 * Set on the worker thread in fetchEulaInfo and read after it returns; null until the task has
	 * run.
	 */
	GetAppEulaOrUrlMessage eulaMessage;
	String packageName = "";
	String appName = "";

	@Override
	protected Object doInBackground(Object[] params) {
		// params must hold the package name at index 0 and the app name at index 1; fewer than two
		// throws ArrayIndexOutOfBoundsException in fetchEulaInfo.
		return fetchEulaInfo((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showEulaOrInstall((String) result);
	}

	/**
	 * Fetches the Eula Information for the specified package from the Eula
	 * Controller.
	 * 
	 * @param params
	 *            String array containing the package name and app name.
	 * @return Application name.
	 */
	protected String fetchEulaInfo(String... params) {
		packageName = params[0];
		appName = params[1];
		eulaMessage = new GetAppEulaOrUrlMessage(WorkspaceApp.getAppContext(), packageName);
		// Runs from doInBackground, so the request is made off the main thread.
		eulaMessage.send();
		
		return appName;
	}

	/**
	 * Shows the EULA View if the Eula information exists. Start Application
	 * Install otherwise.
	 * 
	 * @param appName
	 *            The application name.
	 */
	protected void showEulaOrInstall(String appName) {

		// A non-empty EULA takes precedence; the install URL is only read when the EULA content is
		// null or empty.
		if ((eulaMessage.getEulaContent() != null)
				&& (eulaMessage.getEulaContent().length() > 0)) {
			int eulaId = eulaMessage.getEulaContentId();
			String eulaText = eulaMessage.getEulaContent();
			String packageName = eulaMessage.getPackageName();
			Intent intent = new Intent(WorkspaceApp.getAppContext(),AppEulaActivity.class);
			intent.putExtra("appName", appName);
			intent.putExtra("eulaId", eulaId);
			intent.putExtra("eulaText", eulaText);
			intent.putExtra("packageName", packageName);
			
			// Needed because the activity is started from the application context rather than from
			// an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			WorkspaceApp.getAppContext().startActivity(intent);
			Logger.info("Starting AppEulaActivity...");
		} else {
			String url = eulaMessage.getInstallUrl();
			if ((url != null) && (url.trim().length() > 0)) {
				AppDownloader downloader = AppDownloader.getInstance();
				// With Ice Cream Sandwich or newer and mounted external storage, the download is
				// queued with a shortcut; otherwise installAppAsync is used.
				if (UiUtils.isIceCreamSandwichOrNewer() && isExternalStorageMounted())
					downloader.enqueueWithShortcut(url, appName, packageName);
				else
					downloader.installAppAsync(WorkspaceApp.getAppContext(), url, appName, packageName);
			} else if ((url == null)
					|| (url.length() == 0)) {
				// Reached only for a null or empty URL; a URL made only of spaces matches neither
				// branch and shows nothing.
				Toast.makeText(WorkspaceApp.getAppContext(), R.string.server_error,Toast.LENGTH_SHORT).show();
			}

		}
	}

	private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
}
