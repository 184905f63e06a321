/*
 * Shows the stored profiles in an expandable list and lets the user reapply or delete one, either
 * from a long-press context menu or through the public reapplyProfileAt and deleteProfileAt
 * methods. onCreate starts support loader 1, which fetches the profiles in the background.
 * onLoadFinished then installs a new adapter and closes the shared progress dialog. Reapply and
 * delete both run on a ProfileChangeTask, and after a delete the task restarts loader 1 so the
 * list reloads. The selectedProfile and selectedGroupPosition fields carry the chosen row from the
 * menu or entry point to the confirmation dialogs and the task.
 */
package com.lanrilor.workspace.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.profile.ProfileGroupFactory;
import com.lanrilor.workspace.profile.ProfileManager;
import com.lanrilor.workspace.ui.ProfileListAdapter;
import com.lanrilor.workspace.utility.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks {

    private ExpandableListView profileList;
    private List<ProfileConfig> profiles;
    private Context context;
    private final BroadcastReceiver profileReceiver = new ProfileChangeReceiver();
    private ProfileConfig selectedProfile;
    private WorkspacePreferences settings;
    /**
     * Static, so the last chosen position is shared by every instance of this activity; it stays
     * -1 until a row is chosen.
     */
    private static int selectedGroupPosition = -1;
    /**
     * One dialog shared by the loader and the change task; showProgressDialog creates a new one
     * only when none is showing, so repeated calls do not stack dialogs.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Shared cancel action for the delete and reapply confirmation dialogs.
     */
    private DialogInterface.OnClickListener dismissClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };

    /**
     * Returns true only for the back key, so that key is consumed after closing the dialog, while
     * other keys fall through to the dialog's default handling.
     */
    private DialogInterface.OnKeyListener dismissKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean toReturn = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                toReturn = true;
                dialog.dismiss();
            }
            return toReturn;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field so dialogs and adapters built inside callbacks and inner classes use
        // this activity as their context.
        context = this;
        settings = WorkspacePreferences.getInstance();
        setupViews();
        // Loader id 1 is also the id destroyed in onDestroy and restarted after a delete, so
        // changing it here means changing it in both places.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    private void setupViews() {
        setContentView(R.layout.profiles_list_expandable);
        profileList = (ExpandableListView) findViewById(android.R.id.list);
        // Long-pressing a row then calls onCreateContextMenu.
        registerForContextMenu(profileList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the deactivate call in onPause, so the two bracket each resumed period.
        WorkspaceApp.activate();
        IntentFilter intentFilter = new IntentFilter("com.lanrilor.workspace.action.APPLY_PROFILES");

        // Registered here and unregistered in onPause, so the receiver refreshes the list only
        // while the activity is in the foreground; the filter lists only the apply action.
        LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).
                registerReceiver(profileReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WorkspaceApp.deactivate();
        LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).
                unregisterReceiver(profileReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(1);
    }

    @Override
    public Loader<List<ProfileConfig>> onCreateLoader(int id, Bundle args) {

        //loads the profiles from the profile manager in the background
        AsyncTaskLoader<List<ProfileConfig>> profileLoader = new AsyncTaskLoader(
                ProfileActivity.this) {
            @Override
            public Object loadInBackground() {
                return loadProfiles();
            }

            public List<ProfileConfig> loadProfiles() {
                return ProfileManager.getInstance().getProfiles();
            }
        };
        // Also runs when restartLoader recreates the loader after a delete; the dialog is closed
        // again in onLoadFinished or onLoaderReset.
        showProgressDialog();
        // forceLoad is needed because a plain AsyncTaskLoader does nothing on startLoading by
        // default, so without it loadInBackground would never run.
        profileLoader.forceLoad();
        return profileLoader;
    }

    private void showProgressDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            // Indeterminate and not cancelable, so the user cannot dismiss it; it stays until a
            // load or a change task finishes.
            progressDialog = ProgressDialog.show(context, "", ProfileActivity.this.getString(R.string.please_wait), true, false);
        }
    }


    @Override
    public void onLoadFinished(Loader loader, Object obj) {

        showProfiles(loader, (List<ProfileConfig>) obj);
    }

    public void showProfiles(Loader<List<ProfileConfig>> loader, List<ProfileConfig> profiles) {

        // Stored so the context menu and the position entry points can look up a profile by its
        // list position.
        this.profiles = profiles;

        // A new adapter replaces the old one on each load instead of updating it in place.
        profileList.setAdapter(new ProfileListAdapter(context, this.profiles));

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The message is made visible and then handed to setEmptyView, which shows it only while
        // the adapter has no groups.
        final TextView emptyMessage = (TextView) findViewById(R.id.empty_profie);
        emptyMessage.setVisibility(View.VISIBLE);
        profileList.setEmptyView(emptyMessage);
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // After a reset the list shows an empty immutable list, so the menu has no profiles to
        // index until the next load.
        profiles = Collections.emptyList();
        profileList.setAdapter(new ProfileListAdapter(context, profiles));
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the group part of the packed position is used, so long-pressing a child row selects
        // its parent profile.
        selectedGroupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        selectedProfile = profiles.get(selectedGroupPosition);
        // Delete is hidden when the profile is the active one, when hasEnabledItem finds a payload
        // whose isHidden is true, or when removal is blocked; the other items keep their
        // visibility from the menu resource.
        boolean canBeAlterd = true;
        //the active profile cannot be deleted
        if (isActiveProfile(selectedProfile)) {
            canBeAlterd = false;
        }
        if (hasEnabledItem(selectedProfile)) {
            canBeAlterd = false;
        }
        if (selectedProfile.isRemovalBlocked()) {
            canBeAlterd = false;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_context_menu, menu);

        if (canBeAlterd) {
            boolean visibility = true;
            menu.findItem(R.id.delete_profile_menu).setVisible(visibility);
        } else {
            boolean visibility = false;
            menu.findItem(R.id.delete_profile_menu).setVisible(visibility);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both handled items report the event as consumed; other ids go to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.reapply_profile_menu:
                this.showProgressDialog();
                // The first argument true tells ProfileChangeTask to reapply; this menu path
                // applies at once, without the dialog that reapplyProfileAt shows.
                new ProfileChangeTask().execute(true, selectedProfile);
                break;
            case R.id.delete_profile_menu:
                result = confirmDeleteSelected();
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    private boolean confirmDeleteSelected() {

        // selectedProfile is null until a row has been chosen, and then nothing is prompted.
        if (selectedProfile == null) {
            return true;
        }

        //the active profile cannot be deleted
        if (isActiveProfile(selectedProfile)) {
            return true;
        }

        //prompt for deletion
        showDeleteConfirmation();
        return true;
    }

    public boolean isActiveProfile(ProfileConfig selectedProfile) {
        // A profile is active when its identifier equals the SDK profile id held in
        // WorkspacePreferences.
        String selectedProfileIdentifier = selectedProfile.getIdentifier();
        String sdkProfileIdentifier = settings.getSdkProfileId();
        return sdkProfileIdentifier.equals(selectedProfileIdentifier);
    }

    public boolean hasEnabledItem(ProfileConfig selectedProfile) {
        boolean result = false;
        // Stops at the first payload whose isHidden is true; a profile with no payloads gives
        // false.
        for (ProfileGroup profileItem : selectedProfile.getPayloads()) {
            if (profileItem.isHidden()) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void showDeleteConfirmation() {
        UiUtils.showSimpleDialog(context,
                WorkspaceApp.getAppContext().getResources().getString(R.string.title_do_you_want_to_delete),
                WorkspaceApp.getAppContext().getResources().getString(R.string.message_do_you_want_to_delete_profile),
                WorkspaceApp.getAppContext().getResources().getString(R.string.yes),
                WorkspaceApp.getAppContext().getResources().getString(R.string.cancel),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ProfileActivity.this.showProgressDialog();
                        // false selects removal in ProfileChangeTask.
                        new ProfileChangeTask().execute(false, selectedProfile);
                    }
                },
                dismissClickListener,
                dismissKeyListener
        );
    }

    //asks before reapplying the selected profile
    private void showReapplyConfirmation() {
        UiUtils.showSimpleDialog(context,
                WorkspaceApp.getAppContext().getResources().getString(R.string.title_do_you_want_to_reapply),
                WorkspaceApp.getAppContext().getResources().getString(R.string.message_do_you_want_to_repush_profile),
                WorkspaceApp.getAppContext().getResources().getString(R.string.reapply),
                WorkspaceApp.getAppContext().getResources().getString(R.string.cancel),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ProfileActivity.this.showProgressDialog();
                        new ProfileChangeTask().execute(true, selectedProfile);
                    }
                },
                dismissClickListener,
                dismissKeyListener
        );
    }

    /**
     * Runs on the change task's background thread. Each payload is added to the list, linked to
     * the profile in the database and given status -1, and then the whole list is applied in one
     * ProfileManager call. Returns true in every case.
     */
    private boolean applyProfile(ProfileConfig profile) {
        ProfileAdapter adapter = ProfileDatabaseManager.getInstance();

        List<ProfileGroup> profileGroups = new ArrayList<>();
        for (ProfileGroup group : profile.getPayloads()) {
            profileGroups.add(group);
            adapter.linkGroupToProfile(profile, group);
            adapter.updateGroupStatus(group.getUuid(), -1);
        }

        ProfileManager.getInstance().applyProfiles(profileGroups);
        return true;
    }

    /**
     * The priority argument is used as an index into profiles, the same index the context menu
     * uses; a value outside the list makes get throw IndexOutOfBoundsException.
     */
    public boolean reapplyProfileAt(int priority) {
        selectedGroupPosition = priority;
        selectedProfile = profiles.get(selectedGroupPosition);
        showReapplyConfirmation();
        return true;
    }

    /**
     * Same lookup as reapplyProfileAt, then the same checks and prompt as a delete from the
     * context menu.
     */
    public boolean deleteProfileAt(int priority) {
        selectedGroupPosition = priority;
        selectedProfile = profiles.get(selectedGroupPosition);
        confirmDeleteSelected();
        return true;
    }

    /**
     * Reloads the profiles on the main thread directly from ProfileManager and swaps in a new
     * adapter, without going through the loader or the progress dialog.
     */
    private class ProfileChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.lanrilor.workspace.action.APPLY_PROFILES")
                    ||
                    intent.getAction().equalsIgnoreCase("com.lanrilor.workspace.action.REMOVE_PROFILES")) {
                profiles = ProfileManager.getInstance().getProfiles();
                profileList.setAdapter(new ProfileListAdapter(ProfileActivity.this.context, ProfileActivity.this.profiles));
            }
        }
    }

    /**
     * A raw AsyncTask that takes a Boolean reapply flag and a ProfileConfig as its varargs; its
     * result is the reapply flag.
     */
    private class ProfileChangeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return runProfileChange(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            hideProgressDialog((Boolean) result);
        }

        protected Boolean runProfileChange(Object... paramaters) {
            // Stays true when fewer than two arguments are passed, so nothing changes and the task
            // only closes the dialog.
            Boolean isReapply = true;

            if (paramaters != null && paramaters.length >= 2) {
                isReapply = (Boolean) paramaters[0];
                ProfileConfig selectedProfile = (ProfileConfig) paramaters[1];


                if (isReapply) {
                    ProfileActivity.this.applyProfile(selectedProfile);
                } else {
                    ProfileManager.getInstance().removeProfile(
                            ProfileActivity.this.selectedProfile.getKey(),
                            ProfileGroupFactory.getInstance());
                    // Restarting loader 1 builds a new loader through onCreateLoader, which shows
                    // the progress dialog again and reloads the list.
                    ProfileActivity.this.getSupportLoaderManager().restartLoader(
                            1, null, ProfileActivity.this);
                }
            }
            // Passed to onPostExecute, where hideProgressDialog ignores it and closes the dialog
            // either way.
            return isReapply;
        }

        protected void hideProgressDialog(Boolean result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

}
