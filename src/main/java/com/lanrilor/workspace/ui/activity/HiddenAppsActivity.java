/*
 * Builds a list of installed activities that belong to the workspace, running the package manager
 * query off the UI thread. onCreate starts LoadAppsTask, whose onPreExecute swaps the list for a
 * loading indicator. doInBackground resolves the workspace launcher intent, sorts the results by
 * display name and filters them. onPostExecute shows the list again and binds the collected
 * ActivityInfo entries through AppListAdapter.
 */
package com.lanrilor.workspace.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.ui.AppListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity displaying the user with the list of apps that they have currently hidden.
 */
public class HiddenAppsActivity extends Activity {

    private ListView appListView;
    private LinearLayout loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hidden_apps);
        appListView = (ListView) findViewById(R.id.hidden_applications);
        loadingIndicator = (LinearLayout) findViewById(R.id.loading_apps_progress);
        LoadAppsTask loadAppsTask = new LoadAppsTask();
        loadAppsTask.execute();
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled only in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step completes.
         */
        private List<ActivityInfo> hiddenApps = new ArrayList<ActivityInfo>();

        @Override
        protected Void doInBackground(Void... params) {
            // Only activities that declare this action and category are candidates.
            final Intent intent = new Intent("android.intent.action.WORKSPACE_MAIN", null);
            intent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");

            List<ResolveInfo> apps = WorkspaceApp.getAppContext()
                    .getPackageManager().queryIntentActivities(intent, 0);
            // Sorting by visible label before filtering keeps the filtered list in label order.
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(
                    WorkspaceApp.getAppContext().getPackageManager()));

            for (ResolveInfo app : apps) {
                String actPackageName = app.activityInfo.packageName;
                // An app is kept when its package has a workspace launcher and is either a
                // workspace app or listed in AppCatalog.
                if (app.activityInfo != null && actPackageName != null
                        && WorkspaceNotifier.hasWorkspaceLauncher(
                        actPackageName)) {
                    if (WorkspaceNotifier.isWorkspaceApp(actPackageName) ||
                            AppCatalog.isAppCataloged(actPackageName)) {
                        hiddenApps.add(app.activityInfo);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            appListView.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread, hiding the indicator and showing the list before binding the
            // adapter.
            loadingIndicator.setVisibility(View.GONE);
            appListView.setVisibility(View.VISIBLE);
            appListView.setAdapter(new AppListAdapter(
                    HiddenAppsActivity.this, hiddenApps));
        }
    }
}
