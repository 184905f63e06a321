/*
 * Lists the ids of apps that AppCatalog reports as having updates. A click on a row's control
 * passes that app id to WorkspaceNotifier.openOrInstallApp. The list is loaded once in onCreate
 * and shared with the click listener, which indexes it by row position.
 */
package com.lanrilor.workspace.appcatalog;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.database.AppCatalog;

import java.util.List;

public class AppsUpdateAvailableListActivity extends ListActivity {

    private String selectedApp;
    private List<String> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_to_be_updated_list);

        apps = AppCatalog.getAppIdsWithUpdates();
        if(apps.isEmpty()) {
            Logger.info("The AppsToBeUpdatedList is empty.");
        }
    	setListAdapter(new AppListAdapter(this, apps, new UpdateClickListener()));
    }
    
    private class UpdateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The clicked view's parent locates the row, and its position indexes the same list
            // the adapter was built from.
            int position = getListView().getPositionForView((View)v.getParent());
            selectedApp = apps.get(position);

            WorkspaceNotifier.openOrInstallApp(selectedApp);
            Logger.info("App update kick started for " + selectedApp);
        }
    }
}
