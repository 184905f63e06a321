/*
 * Exercises the app catalog: the web view screen loading the catalog URL, its error path for a
 * blank URL, a finished catalog download reaching the package installer, and the install screen
 * passing an APK to the installer. Downloads are simulated with the shadow DownloadManager. The
 * test marks the request successful, writes a small file at its destination, then starts
 * DownloadCompleteIntentService with the download id, as the system broadcast would.
 */
package com.lanrilor.workspace.appcatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.ui.activity.ApplicationInstallActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppCatalogTest {

    /**
     * Starts the catalog screen with the URL in the "AppCatalogUrl" extra and takes it through
     * create, start and resume.
     */
    private Activity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppCatalogWebViewActivity.class).putExtra("AppCatalogUrl", url);
        return Robolectric.buildActivity(AppCatalogWebViewActivity.class, intent).setup().get();
    }

    private String catalogUrl() {
        WorkspacePreferences.getInstance().setDeviceServicesHost("127.0.0.1");
        return "http://" + WorkspacePreferences.getInstance().getAppCatalogConfig().getHost() + "/catalog/appcatalog";
    }

    @Test
    public void catalogOpensTheSettingsHostInTheWebView() {
        Activity catalog = open(catalogUrl());
        WebView web = catalog.findViewById(R.id.app_catalog_webview);
        assertEquals("http://127.0.0.1/catalog/appcatalog", shadowOf(web).getLastLoadedUrl());
        assertFalse(catalog.isFinishing());
    }

    @Test
    public void emptyCatalogUrlShowsTheErrorAndCloses() {
        // A single space counts as an empty URL, so the screen shows the error toast and finishes.
        Activity catalog = open(" ");
        assertTrue(catalog.isFinishing());
        assertEquals(catalog.getString(R.string.app_catalog_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedCatalogDownloadIsHandedToThePackageInstaller() throws Exception {
        Activity catalog = open(catalogUrl());
        WebView web = catalog.findViewById(R.id.app_catalog_webview);
        // Simulates the web view asking for a 4-byte APK download, which should queue a
        // DownloadManager request.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/apps/demo.apk", "", "", "application/vnd.android.package-archive", 4);
        DownloadManager manager = (DownloadManager) catalog.getSystemService(Context.DOWNLOAD_SERVICE);
        // A query with no filter returns every queued download, and the first row is the request
        // just made.
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The shadow request only records a destination path, so the test creates the file and its
        // folder itself.
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Writes four bytes so that the file exists and has content.
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        Robolectric.buildService(DownloadCompleteIntentService.class,
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)).create().startCommand(0, 1);
        Intent installer = null;
        // Polls for up to five seconds because the completion service may start the installer off
        // the main thread.
        for (int i = 0; i < 50 && installer == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File handed = new File(installer.getData().getPath());
        assertTrue(handed.exists());
        // The file handed to the installer must sit directly in the downloader's own download
        // directory.
        assertEquals(AppDownloader.getInstance().getDownloadDir(), handed.getParentFile());
    }

    @Test
    public void installScreenOpensTheInstallerForTheApkAndClosesOnItsResult() throws Exception {
        File apk = new File(AppDownloader.getInstance().getDownloadDir(), "Demo.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        // The path, pkg and action extras tell the install screen which file and package to handle
        // and what to do with them.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ApplicationInstallActivity.class)
                .putExtra("path", apk.getAbsolutePath()).putExtra("pkg", "com.example.demo").putExtra("action", "install");
        Activity install = Robolectric.buildActivity(ApplicationInstallActivity.class, start).setup().get();
        ShadowActivity.IntentForResult installer = shadowOf(install).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, installer.intent.getAction());
        assertEquals(Uri.fromFile(apk), installer.intent.getData());
        // A cancelled result from the installer is enough for the screen to finish.
        shadowOf(install).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        assertTrue(install.isFinishing());
    }
}
