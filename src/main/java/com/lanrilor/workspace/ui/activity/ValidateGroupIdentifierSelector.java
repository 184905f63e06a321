/*
 * Lets the user pick a group from a name-to-id map supplied by the launching intent and submits
 * the choice to the enrollment server. onCreate sorts the group names alphabetically into the
 * spinner, and the spinner callbacks keep selectedPosition. SelectGroupTask uses that position to
 * look up the group name and its id. On success the enroll URL is saved to preferences and the
 * next enrollment step is launched; on failure handleResult shows the server's message in a
 * dialog.
 */
package com.lanrilor.workspace.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.ValidateGroupIdentifierSelectorMessage;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.ui.BaseActionBarActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidateGroupIdentifierSelector extends BaseActionBarActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener
{
    private Spinner groupSpinner;
    private ProgressDialog progressDialog;

    /**
     * Sorted keys of groups; spinner positions are indexes into this list.
     */
    private List<String> groupNames;
    private Button submitButton;

    private String nativeUrl;
    private String sessionId;
    private String errorMessage = "";
    private SelectGroupTask selectTask;
    private int selectedPosition = 0;
    /**
     * Group name to id, from the Groups extra; the extra must be present, since onCreate iterates
     * over it.
     */
    private Map<String, Integer> groups;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_validate_group_selector_container);
        super.setPrimaryText(R.string.authenticate);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(6);

        nativeUrl = getIntent().getExtras().getString("NativeUrl");
        sessionId = getIntent().getExtras().getString("SessionId");
        groups = (HashMap<String, Integer>) getIntent().getSerializableExtra("Groups");

        //Initialize fields
        groupNames = new ArrayList<String>();

        for (Map.Entry<String, Integer> entry : groups.entrySet())
        {
            String key = entry.getKey();
            groupNames.add(key);
        }

        //Sort names by alphabetical order
        Collections.sort(groupNames);

        //Initialize fields
        groupSpinner = (Spinner) findViewById(R.id.group_selection_spinner);
        groupSpinner.setOnItemSelectedListener(this);

        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, groupNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(spinnerArrayAdapter);
        submitButton = (Button) findViewById(R.id.enrollment_submit_group_selector_button);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        WorkspaceApp.activate();
    }

    @Override
    protected void onPause()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        super.onPause();
        WorkspaceApp.deactivate();
    }

    @Override
    protected void onDestroy()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        if (selectTask != null)
        {
            // Cancelling the pending request means onPostExecute is not called, so no dialog is
            // built for a destroyed activity.
            selectTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        selectedPosition = pos;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Falls back to the first name in sorted order, which is then the one the task submits.
        selectedPosition = 0;
    }

    @Override
    public void onClick(View arg0)
    {
        // Nothing is sent when the map is empty, since there would be no name at any spinner
        // position.
        if (!groups.isEmpty())
        {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
            selectTask = new SelectGroupTask();
            selectTask.execute(new Activity[]{this});
        }
    }

    private class SelectGroupTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] args)
        {
            return selectGroup((Activity[]) args);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            handleResult((Activity) result);
        }

        protected Activity selectGroup(Activity... activities)
        {
            Activity activity = activities[0];
            try
            {
                // Both the name and its id are sent; the id comes from groups for the name at the
                // spinner position.
                String groupSelected = groupNames.get(selectedPosition);
                int groupId = groups.get(groupSelected);

                ValidateGroupIdentifierSelectorMessage msg = new ValidateGroupIdentifierSelectorMessage(nativeUrl, sessionId, groupSelected, groupId);
                msg.send();
                BaseEnrollmentMessage response = msg.parseResponse();
                if (response.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS)
                {
                    // Here the enroll URL is saved only after a successful response, just before
                    // the next step is launched.
                    WorkspacePreferences globalPrefs = WorkspacePreferences.getInstance();
                    globalPrefs.setEnrollUrl(nativeUrl);
                    EnrollmentStepLauncher.launchStep(activity, nativeUrl, response);
                }
                else
                {
                    errorMessage = response.getNotification();
                }
            }
            catch (Exception e)
            {
                // Any failure is only logged; with no error message set, handleResult only
                // dismisses the wait dialog.
                Logger.error("Exception in validating group identifier selector", e);
            }
            return activity;
        }

        protected void handleResult(Activity activity)
        {
            super.onPostExecute(activity);
            // The wait dialog is dismissed on every result before any error dialog is shown.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (errorMessage.length() > 0)
            {
                WorkspaceNotifier.createDialogBuilder(activity).setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //Do nothing
                            }
                        }).setMessage(errorMessage).show();
                // Cleared so the next submission starts with no error.
                errorMessage = "";
            }
        }
    }
}
