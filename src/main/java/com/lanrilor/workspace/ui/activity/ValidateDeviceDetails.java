/*
 * Lets the user choose a device ownership type and enter an asset tag, then submits them to the
 * enrollment server in the background. onCreate reads its settings from the intent extras or,
 * after recreation, from the bundle stored by onSaveInstanceState. It hides the ownership or asset
 * fields the server does not prompt for, and fills the spinner from up to two ownership ids mapped
 * back to owner code names. The spinner callbacks track selectedPosition, which
 * SubmitDeviceDetailsTask uses to look up the owner id; success launches the next enrollment step,
 * and failure leaves a message that handleResult shows in a dialog.
 */
package com.lanrilor.workspace.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.ValidateDeviceDetailsMessage;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.ui.BaseActionBarActivity;
import com.lanrilor.workspace.ui.OwnershipAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidateDeviceDetails extends BaseActionBarActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener
{
    private Spinner ownerSpinner;
    private ProgressDialog progressDialog;

    /**
     * Spinner entries in display order, at most two; selectedPosition is an index into this list.
     */
    private List<String> ownershipOptions;
    /**
     * Keys looked up in ownershipValues; the entry for "1" is added before the one for "2", which
     * fixes the spinner order.
     */
    private static String ownershipKeyOne = "1";
    private static String ownershipKeyTwo = "2";

    private Button submitButton;
    private EditText assetTagEditText;

    private String nativeUrl;
    private String sessionId;
    private String errorMessage = "";
    private SubmitDeviceDetailsTask submitTask;
    /**
     * Index into ownershipOptions of the current spinner choice; 0 until the spinner reports a
     * selection.
     */
    private int selectedPosition = 0;
    /**
     * Maps an owner code name to its numeric id; used to turn ownership ids into names for display
     * and to turn the chosen name back into the id sent to the server.
     */
    private Map<String, Integer> ownerCodes;
    /**
     * Maps the keys "1" and "2" to owner ids; when the extra is missing the spinner stays empty
     * and submission is skipped.
     */
    private Map<String, Integer> ownershipValues;
    /**
     * Kept so onSaveInstanceState can store the same bundle and a recreated activity reads the
     * same settings as on first launch.
     */
    private Bundle savedState = null;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_validate_device_details);
        super.setPrimaryText(R.string.authenticate);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(24);

        // On first launch the settings come from the intent extras; after recreation they come
        // from the bundle stored under the step's action key, which must match the key used in
        // onSaveInstanceState.
        if (savedInstanceState == null)
        {
            savedState = getIntent().getExtras();
        }
        else
        {
            savedState = savedInstanceState.getBundle("com.lanrilor.agent.action.VALIDATE_DEVICE_DETAILS_STEP");
        }

        nativeUrl = savedState.getString("NativeUrl");
        sessionId = savedState.getString("SessionId");
        // These two maps are always read from the launching intent rather than from savedState.
        ownerCodes = (HashMap<String, Integer>) getIntent().getSerializableExtra("OwnerCodes");
        ownershipValues = (HashMap<String, Integer>) getIntent().getSerializableExtra("OwnershipValueList");

        //Get the booleans to figure out which fields are displayed
        boolean ownershipRequired = savedState.getBoolean("PromptDeviceOwnership");
        int defaultOwnershipId = savedState.getInt("DefaultDeviceOwnershipId");
        boolean assetNumberRequired = savedState.getBoolean("PromptDeviceAssetNumber");

        //parse Device Owner data
        int ownerVisibility = View.VISIBLE;
        int assetNumberVisibility = View.VISIBLE;

        // A missing boolean extra reads as false, so a field is hidden unless the server
        // explicitly prompts for it.
        if (!ownershipRequired)
        {
            ownerVisibility = View.GONE;
        }
        if (!assetNumberRequired)
        {
            assetNumberVisibility = View.GONE;
        }

        ownershipOptions = new ArrayList<String>();
        if (ownershipValues != null)
        {
            // Example: with ownershipValues {"1"→5, "2"→7} and ownerCodes {"A"→5, "B"→7}, the
            // spinner lists "A" then "B". An id with no matching code adds a null entry.
            if (ownershipValues.containsKey(ownershipKeyOne))
            {
                int otherId = ownershipValues.get(ownershipKeyOne);
                ownershipOptions.add(findOwnerCodeById(otherId));
            }
            if (ownershipValues.containsKey(ownershipKeyTwo))
            {
                int otherId = ownershipValues.get(ownershipKeyTwo);
                ownershipOptions.add(findOwnerCodeById(otherId));
            }
        }

        //Initialize ownership controls
        final TextView ownerTitle = (TextView) findViewById(R.id.owner_selection_title);
        ownerTitle.setVisibility(ownerVisibility);
        ownerSpinner = (Spinner) findViewById(R.id.owner_selection_spinner);
        ownerSpinner.setVisibility(ownerVisibility);
        ownerSpinner.setOnItemSelectedListener(this);
        //Adapter to set ownership values for displaying in the spinner
        OwnershipAdapter spinnerArrayAdapter = new OwnershipAdapter(this, R.layout.awenroll_deviceownership_spinner, ownershipOptions);
        ownerSpinner.setAdapter(spinnerArrayAdapter);

        //Asset Tag
        final View enrollmentAssetNumberEditTextLabel = findViewById(R.id.enrollment_asset_tag_title);
        enrollmentAssetNumberEditTextLabel.setVisibility(assetNumberVisibility);
        assetTagEditText = (EditText) findViewById(R.id.enrollment_asset_tag_text);
        assetTagEditText.setVisibility(assetNumberVisibility);
        assetTagEditText.setOnEditorActionListener(editorActionListener);

        submitButton = (Button) findViewById(R.id.enrollment_submit_device_details_button);
        submitButton.setOnClickListener(this);

        // Selects the first entry explicitly so the spinner and selectedPosition agree from the
        // start.
        ownerSpinner.setSelection(selectedPosition);
    }

    /**
     * Scans ownerCodes for the first name whose id equals ownerId. With duplicate ids, the map's
     * iteration order decides which name is returned; null is returned when nothing matches.
     */
    private String findOwnerCodeById(int ownerId)
    {
        String key = null;
        for (Map.Entry<String, Integer> entry : ownerCodes.entrySet())
        {
            key = entry.getKey();
            int val = entry.getValue();
            if (val == ownerId)
            {
                return key;
            }
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the original settings bundle, not the current spinner choice or asset tag text.
        outState.putBundle("com.lanrilor.agent.action.VALIDATE_DEVICE_DETAILS_STEP", savedState);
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
        // The wait dialog is dismissed whenever the screen pauses, including when the next step's
        // activity is started over it.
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
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no result dialog is
        // built for a destroyed activity.
        if (submitTask != null)
        {
            submitTask.cancel(true);
        }
        super.onDestroy();
    }

    private class SubmitDeviceDetailsTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] args)
        {
            return submitDeviceDetails((Activity[]) args);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            handleResult((Activity) result);
        }

        protected Activity submitDeviceDetails(Activity... activities)
        {
            Activity activity = activities[0];
            try
            {
                // The chosen name is mapped back to its id through ownerCodes, and the asset tag
                // is sent as it stands, even when its field is hidden.
                String ownershipSelected = ownershipOptions.get(selectedPosition);
                int ownerId = ownerCodes.get(ownershipSelected);
                String tag = assetTagEditText.getText().toString();

                ValidateDeviceDetailsMessage msg = new ValidateDeviceDetailsMessage(nativeUrl, sessionId, ownerId, tag);
                msg.send();
                BaseEnrollmentMessage response = msg.parseResponse();
                if (response.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS)
                {
                    EnrollmentStepLauncher.launchStep(activity, nativeUrl, response);
                }
                else
                {
                    errorMessage = response.getNotification();
                }
            }
            catch (Exception e)
            {
                Logger.error("Exception in validating device details", e);
            }
            return activity;
        }

        protected void handleResult(Activity activity)
        {
            super.onPostExecute(activity);
            // The wait dialog is dismissed on every result, success or failure, before any error
            // dialog appears.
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

    @Override
    public void onClick(View arg0)
    {
        // Submission is skipped when there are no ownership options, because the task indexes
        // ownershipOptions by selectedPosition.
        if (!ownershipOptions.isEmpty())
        {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
            submitTask = new SubmitDeviceDetailsTask();
            submitTask.execute(new Activity[]{this});
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        selectedPosition = pos;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Falls back to the first option, which is then the one the task submits.
        selectedPosition = 0;
    }

    /**
     * Treats the keyboard's Go action in the asset tag field as a press of the submit button;
     * other actions return false and get the default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_GO)
            {
                onClick(v);
                handled = true;
            }
            return handled;
        }
    };
}
