/*
 * Schedules APK downloads through the system DownloadManager, tracks them by download id, and
 * cancels them in bulk or per package. Requests from shortcuts carry HMAC authorization headers,
 * and they record their download id in AppCatalog and a flag in WorkspacePreferences. Catalog
 * requests get neither the headers nor the recorded id. Status lookups go from a package to its
 * stored id in AppCatalog and then to the matching DownloadManager row. A separate path downloads
 * a file on a background thread through FileDownloadUtil and hands the file to the installer, and
 * every caller shares the single instance built when the class loads.
 */
package com.lanrilor.workspace.appcatalog;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.lanrilor.bizlib.appmanagement.FileDownloadUtil;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.database.AppCatalog;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * <p> This is the main download manager service used to queue/track/cancel
 * the download requests.</p> 
 *
 * <p> The job of this class is to schedule downloads from within the Workspace.
 * Note that a download can be schedule in 2 ways. </p>
 * (1) From the app catalog
 * (2) By clicking on the fake icon on the main screen or all apps screen.
 * 
 */

public class AppDownloader {
	
	/**
	 * Built eagerly when the class is loaded, so WorkspaceApp.getAppContext() must already return
	 * a context at that point; the constructor calls getSystemService on it straight away.
	 */
	private static final AppDownloader instance = new AppDownloader(WorkspaceApp.getAppContext());
	
	private Context context;
    private DownloadManager downloadManager;
    /**
     * Cached app-specific Downloads directory; getDownloadDir looks it up again when it is null or
     * has been deleted.
     */
    private File downloadDir;

    private AppDownloader(Context context) {
        super();
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // getExternalFilesDir can return null when external storage is unavailable, which is why
        // getDownloadDir retries the lookup instead of trusting this value.
        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public static AppDownloader getInstance() {
        return instance;
    }
    
    /**
     * Enqueues an authorized download started from a shortcut icon and records it, so later status
     * and cancel calls can find it through AppCatalog.
     */
    public void enqueueWithShortcut(String url, String appName, String pkgName) 
    {
        DownloadManager.Request request = buildAuthorizedRequest(url, appName);
        // -1 is the no-download marker that getStatusById and cancelSync test for.
        long downloadId = -1;
		try {
			downloadId = downloadManager.enqueue(request);
			WorkspacePreferences am = WorkspacePreferences.getInstance();
			// The package is flagged with 1 only after enqueue succeeded; on failure the catch
			// returns before either this flag or the catalog id is written.
			am.setIntByKey(pkgName, 1);
			Logger.info("App download enqueued from AllApps screen or main shortcuts/Launcher screen.");
		} catch (IllegalArgumentException ex)
		{
			Logger.error("Download Manager app is disabled in the device.", ex);
			return;
		}
        Logger.debug("In LanriLorDownloadManager, AppName: " + appName + " with ID: "+downloadId);
        // Stored in AppCatalog so status and cancel lookups can map the app back to this
        // DownloadManager row.
        AppCatalog.setDownloadId(appName, downloadId);
    }
    
    /**
     * Enqueues a catalog download without authorization headers; the id returned by enqueue is
     * discarded, so this method records nothing in AppCatalog and the download is reached only
     * through the status-filtered bulk cancel methods.
     */
    public void enqueueFromCatalog(String url, String appName) 
    {
    	DownloadManager.Request request = buildRequest(url, appName);
    	try 
    	{
    		downloadManager.enqueue(request);
    		Logger.info("App download enqueued from app catalog.");
    	} catch (IllegalArgumentException ex)
    	{
    		Logger.error("Download Manager app is disabled in the device.", ex);
    	}
     }
    
    /**
     * Builds a request with no extra headers that saves into the app-specific Downloads directory,
     * using the bare app name as file name with no extension.
     */
    @SuppressLint("NewApi")
	private DownloadManager.Request buildRequest(String url, String appName) {
    	Uri source = Uri.parse(url);
    	DownloadManager.Request result = new DownloadManager.Request(source);
    
    	// OR-ing the two flags allows the download over either Wi-Fi or mobile data.
    	int nettypes = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
    	String resultTitle = appName;
    	String resultDescription = WorkspaceApp.getAppContext().getResources().getString(R.string.app_download_description);
        // Each setter returns the same Request, so the chain configures one object; the MIME type
        // marks the file as an Android package archive.
        result.
                setAllowedNetworkTypes(nettypes).
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).
                setTitle(resultTitle).
                setDescription(resultDescription).
                setMimeType("application/vnd.android.package-archive").
                setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, appName);
        return result;
    }
    
    /**
     * Downloads on a new thread instead of through DownloadManager and returns before the download
     * finishes; installation starts only if startDownload reported success, and a failure produces
     * no callback or message here.
     */
    public void installAppAsync(Context context, final String url, final String applicationName,
                                final String packageName)
    {
    	final FileDownloadUtil fileDownload = new FileDownloadUtil(url, applicationName);    	
		Thread thread = new Thread(new Runnable() 
		{
			public void run() 
			{
				boolean fileDownloadSuccess = fileDownload.startDownload(context, WorkspaceApp.getUserAgent());
				if(fileDownloadSuccess)
				{
					// The path is read from FileDownloadUtil only on the success branch, after the
					// download has written the file.
					File targetInstall = new File(fileDownload.getFilePath());
					WorkspaceNotifier.installApk(targetInstall);
				}
			}
		});		
	    thread.start();
    }
    
    /**
     * Same settings as buildRequest, plus HMAC headers built from the stored user name, the
     * workspace package name and the device id, and a file name ending in .apk.
     */
    @SuppressLint("NewApi")
	private DownloadManager.Request buildAuthorizedRequest(String url, String appName) {
    	Uri source = Uri.parse(url);
    	File dir = 
    	Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    	dir.mkdirs();
    	DownloadManager.Request result = new DownloadManager.Request(source);
        // Every header produced by HMACHeader is copied onto the request so the server can check
        // the download's authorization.
        for(Map.Entry<String, String> entry : (new HMACHeader(WorkspacePreferences.getInstance().getUserName(),
        		"com.lanrilor.workspace",
                LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext()))).getHeaders().entrySet())
        	result.addRequestHeader(entry.getKey(), entry.getValue());
    	int nettypes = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
    	String resultTitle = appName;
    	String resultDescription = WorkspaceApp.getAppContext().getResources().getString(R.string.app_download_description);
        result.
                setAllowedNetworkTypes(nettypes).
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).
                setTitle(resultTitle).
                setDescription(resultDescription).
                setMimeType("application/vnd.android.package-archive").
                setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, appName + ".apk");
        return result;
    }

    /**
     * Removes every download this app has in DownloadManager, finished ones included because
     * STATUS_SUCCESSFUL is in the filter; DownloadManager.remove also deletes the files.
     * AppCatalog ids are not reset here.
     */
    public void cancelRunningDownloads() 
    {
        DownloadManager.Query query = new DownloadManager.Query();
        // Status constants are bit flags, so OR-ing them matches rows in any of the listed states.
        query.setFilterByStatus(DownloadManager.STATUS_FAILED|
        		DownloadManager.STATUS_PAUSED|
        		DownloadManager.STATUS_PENDING|
        		DownloadManager.STATUS_RUNNING|
        		DownloadManager.STATUS_SUCCESSFUL);
        Cursor cursor = downloadManager.query(query);
        try {
	        int resultCount = 0;
	        // Stays null when the query finds no rows, which selects the "No running download" log
	        // below.
	        long [] ids = null;
	        if(cursor != null) 
	        {
	        	resultCount = cursor.getCount();
	        	if (resultCount > 0)
	        		ids = new long[resultCount];
	        	if( ids != null)
	        	{
	        		int index = 0;
	        		// The array was sized from getCount, so the loop writes one slot per row.
	        		while (cursor.moveToNext())
	        		{
	        			ids[index++] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
	        		}
	        		if(ids.length > 0)
	        		{
	        			int deleteResults = downloadManager.remove(ids);
	        			if (deleteResults > 0)
	        			{
	        				Logger.info("Cancelled running downloads. If there is a downloaded file, partial or complete in case app was not installed by user, it is deleted");
	        			}
	        		} else
	        		{
	        			Logger.info("No app download to cancel.");
	        		}
	        	} else
	        	{
	        		Logger.info("No running download to cancel");
	        	}
	        }
        } finally 
        {
        	// Closed in finally so the cursor is released even if reading a column throws.
        	if (cursor != null)
        		cursor.close();
        }
    }

 
    
    /**
     * Returns the cached directory, looking it up again if it is null or no longer exists; the
     * result can still be null when external storage is unavailable.
     */
    public File getDownloadDir() 
    {
        if(downloadDir == null || !downloadDir.exists()) 
        	downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return downloadDir;
    }

    /**
     * Returns -1 for the no-download id or a null cursor, STATUS_FAILED when no row matches the
     * id, and otherwise the row's STATUS_* value; for example, an id already removed by a cancel
     * method yields STATUS_FAILED rather than -1.
     */
    public int getStatusById(long downloadID) 
    {
        int status = DownloadManager.STATUS_FAILED;
        if (downloadID == -1)
        	return -1;
        DownloadManager downloadManager = (DownloadManager)WorkspaceApp.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadID);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null)
        	return -1;
        try
        {
        	if (cursor.moveToFirst()) 
        		status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        } finally
        {
        	cursor.close();	
        }
        return status;
    }
    
    /**
     * If AppCatalog holds -1 for the package, getStatusById short-circuits and the result is -1.
     */
    public int getStatusByPackage(String packageName) 
    {
    	long downloadId = AppCatalog.getDownloadId(packageName);
    	return getStatusById(downloadId);
    }

    /**
     * Drops the catalog download tracked for the package, e.g. once it is installed: the
     * DownloadManager entry is removed and the catalog id reset.
     */
    public void cancelSync(String packageName)
    {
    	long downloadId = AppCatalog.getDownloadId(packageName);
    	if (downloadId != -1)
    	{
    		// The catalog entry is reset before the DownloadManager row is removed, both through
    		// the same id.
    		AppCatalog.resetDownloadId(downloadId);
    		downloadManager.remove(downloadId);
    	}
    }
    
    /**
     * Cancels only downloads that are waiting to start or paused, clearing each one's AppCatalog
     * id before removing them; running, failed and finished downloads are left alone.
     */
    public void cancelPendingDownloads()
    {
    	DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_PENDING|
        		DownloadManager.STATUS_PAUSED);
        Cursor cursor = downloadManager.query(query);
        try {
	        int resultCount = 0;
	        long [] ids = null;
	        if(cursor != null) 
	        {
	        	resultCount = cursor.getCount();
	        	if (resultCount > 0)
	        		ids = new long[resultCount];
	        	if( ids != null)
	        	{
	        		int index = 0;
	        		while (cursor.moveToNext())
	        		{
	        			ids[index++] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
	        		}
	        		// Runs once per matched id, before the single remove call below.
	        		for(long id : ids)
	        		{
	        			AppCatalog.resetDownloadId(id);
	        		}
	        		if(ids.length > 0)
	        		{
	        			int deleteResults = downloadManager.remove(ids);
	        			if (deleteResults > 0)
	        			{
	        				Logger.info("Cancelled running downloads. If there is a downloaded file, partial or complete in case app was not installed by user, it is deleted");
	        			}
	        		} else
	        		{
	        			Logger.info("No app download to cancel.");
	        		}
	        	} else
	        	{
	        		Logger.info("No running download to cancel");
	        	}
	        }
        } finally 
        {
        	if (cursor != null)
        		cursor.close();
        }
    }
    
    /**
     * Removes every unfinished download, failed ones included, then clears all AppCatalog ids in
     * one call. The reset is skipped when nothing matches because of the early return, but it
     * still runs if the removal throws, since the catch only logs.
     */
    public void cancelQueuedDownloads()
    {
    	DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_FAILED |
        		DownloadManager.STATUS_PAUSED |
        		DownloadManager.STATUS_PENDING |
        		DownloadManager.STATUS_RUNNING);
        Cursor result = downloadManager.query(query);
    	try
    	{
	        // A count of at least 1 is required before the id array is created, so the array is
	        // never empty.
	        if(result != null && result.getCount() >= 1)
	        {
	        	long [] downloadIds = new long[result.getCount()];
	        	int index = 0;
	            while(result.moveToNext()) 
	            	downloadIds[index++] = result.getLong(result.getColumnIndex(DownloadManager.COLUMN_ID));
	        	Logger.info("Download Ids cancelling " + Arrays.toString(downloadIds));
	        	downloadManager.remove(downloadIds);
	        } else
	        {
	        	Logger.info("No downloads running");
	        	return;
	        }
    	} catch(Exception ex)
    	{
    		Logger.info("Exception while cancelling downloads " + ex);
    	} finally
    	{
    		if (result != null)
    			result.close();
    	}
    	// Reached after finally has closed the cursor.
    	AppCatalog.resetAllDownloadIds();
    }
}
