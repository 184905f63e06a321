package com.lanrilor.bizlib.appmanagement;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.lanrilor.bizlib.db.ApplicationDbAdapter;
import com.lanrilor.bizlib.download.DownloadBase;
import com.lanrilor.bizlib.download.DownloadFactory;
import com.lanrilor.util.AppUtils;
import com.lanrilor.util.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * Manages the application information kept in the app store.
 */
public abstract class AppManager {
    protected final ApplicationDbAdapter appStore;
    private static final HashMap<String, String> appCache = new HashMap<String, String>();
    protected Context context;

    private final PackageChecker networkHelper;
    private final DownloadBase settings;

    /**
     * Instantiates an instance of AppManager
     */
    public AppManager(final Context ctx, final ApplicationDbAdapter appStore) {
        this(ctx, appStore, DownloadFactory.getInstance().getDownloader(ctx), new PackageChecker(ctx));
    }

    /**
     * Instantiates AppManager
     */
    protected AppManager(final Context ctx, final ApplicationDbAdapter appStore,
        final DownloadBase downloadSettings, final PackageChecker packageChecker) {
        this.context = ctx;
        this.appStore = appStore;
        this.settings = downloadSettings;
        this.networkHelper = packageChecker;
	}

    public boolean isAllowed(final String packageName) {
        return this.networkHelper.isInstalled(packageName);
    }

    /**
     * Retrieves the list of a {@link ApplicationInformation} objects from App Repository
     *
     * @return List<ApplicationInformation>
     */
    public List<ApplicationInformation> getAppList() {
        return this.appStore.getAppList();
    }

    public List<ApplicationInformation> getManagedApps() {
        return this.appStore.getInstalledAppList();
    }

    /**
     * Persists the application information in the data store.
     * @param applicationInfo the application information to save
     */
    public synchronized void saveAppData(ApplicationInformation applicationInfo) {
        Logger.enter("AppManager PersistAppData for generic android - entry");
        this.appStore.addAppInfo(applicationInfo);
        Logger.enter("AppManager PersistAppData for generic android - exit");
    }

    /**
     * Queries the data store for the application with the given bundle id.
     *
     * @return ApplicationInformation appInfo or null if query result is empty
     */
    public ApplicationInformation getAppData(String bundleId) {
        Logger.enter("ApplicationManager queryAppData");
        return this.appStore.getApp(bundleId);
    }

    /**
     * Starts the given service with a request to send the app list.
     * @param ctx context used to start the service
     * @param cls the service to start
     */
    public void requestAppList(final Context ctx, final Class<? extends Service> cls) {
        Intent intent = new Intent(ctx, cls);
        intent.putExtra("sendappList", true);
        ctx.startService(intent);
    }

    public boolean isAppPresent(final String packageName) {
        return this.appStore.getApp(packageName) != null
            || !this.appStore.getApkList("apk_package_name", packageName, "=").isEmpty();
    }

    /**
     * Returns the package names on the allow list.
     *
     * @return string array containing whitelisted package names
     */
    public static String[] getPackageNames() {
        return AppUtils.getAllowedPackages();
    }

    /**
     * Checks whether a package is on the allow list.
     * @param packageName  The Package name of application which is to be installed/Updated
     * @return Whether it is whitelisted
     */
    public static boolean isPackageWhitelisted(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        final String[] packageWhitelist = AppManager.getPackageNames();
        for (String name : packageWhitelist) {
            if (name.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

}
