/*
 * Collects the details for a new enrollment user, checks them and sends them to the enrollment
 * server through two background tasks. onCreate reads the server URL, session id, username and two
 * name-to-code maps from the launching intent, and fills two spinners from the map keys. Spinner
 * positions are kept in securityTypeIndex and messageTypeIndex and are turned back into codes
 * through the same name lists and maps. The check-user button runs CheckUserTask to fill account
 * and email. The submit button runs validateInput, which copies the form into fields, and then
 * CreateUserTask, which sends those fields.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.CheckIfDirectoryUserExistsMessage;
import com.lanrilor.workspace.enrollment.CreateNewEnrollmentUserMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.ui.BaseActionBarActivity;
import com.lanrilor.workspace.utility.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateNewEnrollmentUser extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Both come from the intent extras and are passed into every message that either task sends.
     */
    private String              nativeUrl;
    private String              sessionId;
    /**
     * Numeric security type code. validateInput sets it from the selected spinner name,
     * CreateUserTask sends it, and getSecurityType turns such a code into the enum.
     */
    private int                 securityType;
    private String              username;
    /**
     * Form values are copied here by validateInput on the UI thread and read by CreateUserTask in
     * the background. CheckUserTask also writes account and email from the server's reply.
     */
    private String              password                = "";
    private String              confirmPassword         = "";
    private String              account                 = "";
    private String              email                   = "";

    /**
     * Both maps arrive as extras. Their keys fill the spinners in the map's own iteration order,
     * so position i in securityTypeNames or messageTypeNames is adapter position i.
     */
    private Map<String, Integer> securityTypeMap;
    private Map<String, Integer>    messageTypeMap;
    private List<String>        securityTypeNames;
    private List<String>        messageTypeNames;

    private EditText            usernameField;
    private EditText            confirmPasswordField;
    private EditText            accountField;
    private EditText            emailField;

    private Button              submitButton;
    private EditText            pwdField;
    private Button              checkUserButton;

    private CheckBox            autoGenPwdCheckBox;
    private Spinner             securityTypeSpinner;
    private Spinner             messageTypeSpinner;

    private TextView pwdCaption;
    private TextView confPwdCaption;

    /**
     * These are the positions last chosen in the two spinners, and each indexes the matching names
     * list. defaultMessageTypeIndex is the position of the entry whose code equals NONE, or 0 when
     * no entry matches.
     */
    private int                 securityTypeIndex       = 0;
    private int                 messageTypeIndex        = 0;
    private int                 defaultMessageTypeIndex = 0;
    private int                 messageType;
    /**
     * Either task sets this from a server notification in the background. The UI thread shows it
     * and resets it to empty, and an empty value means no dialog.
     */
    private String              errorMessage            = "";
    private ProgressDialog      progressDialog;
    private CheckUserTask       checkUserTask;
    private CreateUserTask      createUserTask;
    /**
     * Snapshot of the checkbox taken by validateInput. When it is true, password and
     * confirmPassword are sent as empty strings.
     */
    private boolean              autoGenPassword;
    private ProgressBar        progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.setContentViewWithTitleBar(this, R.layout.aw_enroll_create_new_enrollment_user_container);
        super.setPrimaryText(R.string.authenticate);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(21);

        // All five extras are read without null checks, so the launcher must supply NativeUrl,
        // SessionId, Username, SecurityTypeList and MessageTypeList, with both lists as serialized
        // HashMaps.
        nativeUrl = getIntent().getExtras().getString("NativeUrl");
        sessionId = getIntent().getExtras().getString("SessionId");
        username = getIntent().getExtras().getString("Username");
        securityTypeMap = (HashMap<String, Integer>) getIntent()
                .getSerializableExtra("SecurityTypeList");
        messageTypeMap = (HashMap<String, Integer>) getIntent().getSerializableExtra("MessageTypeList");
        securityTypeSpinner = (Spinner) findViewById(R.id.enroll_new_user_securitytype_spinner);
        usernameField = (EditText) findViewById(R.id.enroll_new_user_username_edit_field);
        autoGenPwdCheckBox = (CheckBox) findViewById(R.id.enroll_auto_gen_pwd_checkbox);
        checkUserButton = (Button) findViewById(R.id.enroll_new_user_check_user_button);
        pwdCaption = (TextView) findViewById(R.id.enroll_new_user_pwd_caption);
        pwdField = (EditText) findViewById(R.id.enroll_new_user_pwd_edit_field);
        confPwdCaption = (TextView) findViewById(R.id.enroll_new_user_conf_pwd_caption);
        confirmPasswordField = (EditText) findViewById(R.id.enroll_new_user_conf_pwd_edit_field);
        accountField = (EditText) findViewById(R.id.enroll_new_user_account_edit_field);
        emailField = (EditText) findViewById(R.id.enroll_new_user_email_address_edit_field);
        messageTypeSpinner = (Spinner) findViewById(R.id.enroll_new_user_messagetype_spinner);
        submitButton = (Button) findViewById(R.id.enroll_new_user_submit_button);
        usernameField.setText(username);
        // The username is supplied by the caller, shown read-only and sent as given.
        usernameField.setEnabled(false);
        securityTypeNames = new ArrayList<String>();

        // Only the keys are collected here; the numeric code is looked up again by name whenever
        // it is needed.
        for (Map.Entry<String, Integer> stringIntegerEntry : securityTypeMap.entrySet()) {
            String stName = (String) ((Map.Entry) stringIntegerEntry).getKey();

            securityTypeNames.add(stName);
        }

        ArrayAdapter<String> securityTypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, securityTypeNames);
        securityTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        securityTypeSpinner.setAdapter(securityTypeAdapter);

        messageTypeNames = new ArrayList<String>();
        int i = 0;

        for (Map.Entry<String, Integer> stringIntegerEntry : messageTypeMap.entrySet()) {
            String msgName = (String) ((Map.Entry) stringIntegerEntry).getKey();
            Integer msgValue = (Integer) ((Map.Entry) stringIntegerEntry).getValue();

            messageTypeNames.add(msgName);
            // get default index.
            if (msgValue == EnrollmentEnums.EnrollmentUserMessageType.NONE.getValue()) {
                defaultMessageTypeIndex = i;
            }
            i++;
        }

        ArrayAdapter<String> messageTypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, messageTypeNames);
        messageTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        messageTypeSpinner.setAdapter(messageTypeAdapter);
        // One listener serves all three controls, and onClick tells them apart by view id.
        autoGenPwdCheckBox.setOnClickListener(this);
        checkUserButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        securityTypeSpinner.setOnItemSelectedListener(securityTypeListener);
        messageTypeSpinner.setOnItemSelectedListener(messageTypeListener);
        // The first selection also reaches securityTypeListener, which runs updateSecurityTypeView
        // so the button and password visibility match the first security type.
        securityTypeSpinner.setSelection(0);
        messageTypeSpinner.setSelection(defaultMessageTypeIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WorkspaceApp.activate and deactivate are paired with resume and pause, as in the other
        // activities of this package.
        WorkspaceApp.activate();
    }

    @Override
    public void onPause() {
        // The wait dialog is dismissed when the screen leaves the foreground. The running task is
        // not stopped and dismisses the dialog again when it finishes.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        super.onPause();
        WorkspaceApp.deactivate();
    }

    @Override
    public void onDestroy() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        // A task cancelled before it finishes gets onCancelled instead of onPostExecute, so its
        // result handler does not run on the destroyed activity.
        if (createUserTask != null) {
            createUserTask.cancel(true);
        }
        if (checkUserTask != null) {
            checkUserTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Looks up the code at spinner position index and maps it to the enum. DIRECTORY shows the
     * check-user button, and any other type, UNINITIALIZED included, shows the auto-generate
     * checkbox instead.
     */
    private void updateSecurityTypeView(int index) {
        String name = securityTypeNames.get(index);
        Integer type = securityTypeMap.get(name);
        EnrollmentEnums.EnrollmentUserSecurityType securityType = getSecurityType(type);

        int checkUserBtnVisibility;
        int autoGenVisibility;

        if (securityType == EnrollmentEnums.EnrollmentUserSecurityType.DIRECTORY) { // Directory
            checkUserBtnVisibility = View.VISIBLE;
            autoGenVisibility = View.GONE;

        } else { // Other
            checkUserBtnVisibility = View.GONE;
            autoGenVisibility = View.VISIBLE;
        }
        checkUserButton.setVisibility(checkUserBtnVisibility);
        autoGenPwdCheckBox.setVisibility(autoGenVisibility);
        // This call must come after the checkbox visibility is set, because updatePasswordViews
        // reads it.
        updatePasswordViews();
    }

    /**
     * The four password views take on the checkbox's visibility, except that a visible checkbox
     * gives GONE when checked and VISIBLE when unchecked. For DIRECTORY the checkbox is GONE, so
     * the password fields are hidden as well.
     */
    private void updatePasswordViews() {

        int pwdFieldsVisibility = autoGenPwdCheckBox.getVisibility();

        if (pwdFieldsVisibility == View.VISIBLE) {
            if (autoGenPwdCheckBox.isChecked()) {
                pwdFieldsVisibility = View.GONE;

            } else {
                pwdFieldsVisibility = View.VISIBLE;
            }
        }
        pwdCaption.setVisibility(pwdFieldsVisibility);
        pwdField.setVisibility(pwdFieldsVisibility);
        confPwdCaption.setVisibility(pwdFieldsVisibility);
        confirmPasswordField.setVisibility(pwdFieldsVisibility);
    }

    /**
     * Maps codes 1 to 5 to DIRECTORY, BASIC, AUTHENTICATION_PROXY, TOKEN_ONLY and SAML, and any
     * other code, such as 0, to UNINITIALIZED. The argument is a type code from the map, not a
     * spinner position.
     */
    private EnrollmentEnums.EnrollmentUserSecurityType getSecurityType(int index) {
        switch (index) {
            case 1:
                return EnrollmentEnums.EnrollmentUserSecurityType.DIRECTORY;

            case 2:
                return EnrollmentEnums.EnrollmentUserSecurityType.BASIC;

            case 3:
                return EnrollmentEnums.EnrollmentUserSecurityType.AUTHENTICATION_PROXY;
            case 4:
                return EnrollmentEnums.EnrollmentUserSecurityType.TOKEN_ONLY;

            case 5:
                return EnrollmentEnums.EnrollmentUserSecurityType.SAML;

        }

        return EnrollmentEnums.EnrollmentUserSecurityType.UNINITIALIZED;
    }

    /**
     * Records the position and refreshes the dependent controls. When nothing is selected, only
     * the index is reset and the views stay as they were.
     */
    private AdapterView.OnItemSelectedListener securityTypeListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long row) {
            securityTypeIndex = pos;

            updateSecurityTypeView(securityTypeIndex);
        }

        public void onNothingSelected(AdapterView<?> parent) {
            securityTypeIndex = 0;
        }
    };

    /**
     * Only the position is recorded here; validateInput resolves it to a code at submit time.
     */
    private AdapterView.OnItemSelectedListener messageTypeListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long row) {
            messageTypeIndex = pos;
        }

        public void onNothingSelected(AdapterView<?> parent) {
            messageTypeIndex = defaultMessageTypeIndex;
        }
    };

    /**
     * The check-user branch starts a request with no validation, while the submit branch starts
     * one only when validateInput passes. Each start replaces the stored dialog and task
     * references.
     */
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.enroll_auto_gen_pwd_checkbox:
            // The checked state decides whether the password fields show, so each toggle re-runs
            // that rule.
            updatePasswordViews();
            break;

        case R.id.enroll_new_user_check_user_button:
            // Show a progress dialog.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
            checkUserTask = new CheckUserTask();
            // The activity is the task's only parameter and is returned from doInBackground, so
            // onPostExecute receives it.
            checkUserTask.execute(new Activity[]{this});
            break;

        case R.id.enroll_new_user_submit_button:
            // Show a progress dialog.
            if (validateInput()) {

                progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
                createUserTask = new CreateUserTask();
                createUserTask.execute(new Activity[]{this});
            }
            break;
        default:
            break;
        }
    }

    /**
     * Resolves both spinner names to codes and copies the form into fields, then checks the rules
     * in order and stops at the first failure with an error dialog. Passwords are checked only for
     * BASIC without auto-generation: an empty password fails first, then a mismatch with the
     * confirmation. Account and then email must be non-empty for every type. For example, BASIC
     * with password "abc" and confirmation "abd" shows the no-match message and returns false.
     */
    private boolean validateInput() {
        boolean valid = true;
        String name = securityTypeNames.get(securityTypeIndex);
        Integer type = securityTypeMap.get(name);

        // The fields are assigned before any rule runs, so they change even when validation fails.
        // The task is started only on true.
        securityType = type.intValue();

        EnrollmentEnums.EnrollmentUserSecurityType stype = getSecurityType(securityType);

        autoGenPassword = autoGenPwdCheckBox.isChecked();

        // With auto-generation on, both values become empty, skip the password rules and are not
        // read from the fields.
        password = !autoGenPassword ? pwdField.getText().toString() : "";
        confirmPassword = !autoGenPassword ? confirmPasswordField.getText().toString() : "";
        account = accountField.getText().toString();
        email = emailField.getText().toString();

        String mname = messageTypeNames.get(messageTypeIndex);
        Integer mtype = messageTypeMap.get(mname);

        messageType = mtype.intValue();

        if (stype == EnrollmentEnums.EnrollmentUserSecurityType.BASIC) {
            if (!autoGenPassword) {
                if (password.length() == 0) {
                    showErrorMessage(R.string.enroll_error_pwd_missing);
                    return false;
                }

                if (!password.equals(confirmPassword)) {
                    showErrorMessage(R.string.enroll_error_pwd_no_match);
                    return false;
                }
            }
        }

        if (account.length() == 0) {
            showErrorMessage(R.string.enroll_error_email_account_required);
            return false;
        }

        if (email.length() == 0) {
            showErrorMessage(R.string.enroll_error_email_address_required);
            return false;
        }
        // Reached only when every rule has passed.
        return valid;
    }

    private void showErrorMessage(int resourceId) {
        String message = getString(resourceId);
        showErrorDialog(message);
    }

    /**
     * Null or empty messages are skipped, which lets both tasks call this with errorMessage
     * unconditionally. The dialog is not cancelable, and its OK handler does nothing more.
     */
    private void showErrorDialog(String message) {
        if(message != null && message.length() > 0) {
            WorkspaceNotifier.createDialogBuilder(this )
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setMessage(message)
                    .show();
        }
    }

    /**
     * Raw AsyncTask: the parameter is an array holding the activity, and the result is that same
     * activity.
     */
    private class CheckUserTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return checkDirectoryUser((Activity[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCheckUserResult((Activity) o);
        }

        /**
         * Runs on a background thread. Account and email are cleared first, so a failed or
         * throwing request leaves both empty. On SUCCESS they are taken from the response;
         * otherwise the server's notification goes into errorMessage. Exceptions are logged and
         * swallowed without setting errorMessage, so no dialog follows them.
         */
        protected Activity checkDirectoryUser(Activity... params) {
            Activity context = params[0];

            try {
                // Reset email and account
                account = "";
                email = "";
                CheckIfDirectoryUserExistsMessage message = new CheckIfDirectoryUserExistsMessage(nativeUrl,
                        sessionId, username);
                message.send();
                BaseEnrollmentMessage response = message.parseResponse();

                if (response.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS) {
                    account = response.getEmailUserAccount();
                    email = response.getEmailAddress();
                } else {
                    errorMessage = response.getNotification();
                }

            } catch (Exception e) {
                Logger.error("An unexpected exception occurred while checking if directory user exists.", e);
            }
            return context;
        }


        /**
         * Runs on the UI thread once the background step returns. It shows any stored error,
         * resets errorMessage for the next task, and writes account and email into the fields.
         * This replaces whatever the user typed, with empty text after a failure.
         */
        protected void onCheckUserResult(Activity context) {
            super.onPostExecute(context);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // If there is a notification returned then inform the user of the error.
            showErrorDialog(errorMessage);

            // Clear the error message.
            errorMessage = "";

            accountField.setText(account);
            emailField.setText(email);

        }



    }

    /**
     * Follows the same pattern as CheckUserTask, sending the values that validateInput stored.
     */
    private class CreateUserTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendCreateUser((Activity[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCreateUserResult((Activity) o);
        }

        /**
         * On SUCCESS the username is saved through WorkspacePreferences.setEncryptedUserName and
         * the response goes to EnrollmentStepLauncher.launchStep for the next step. Otherwise the
         * notification is kept for the UI thread. Exceptions are logged only, so no dialog is
         * shown for them.
         */
        protected Activity sendCreateUser(Activity... params) {
            Activity context = params[0];

            try {
                CreateNewEnrollmentUserMessage message = new CreateNewEnrollmentUserMessage(nativeUrl, sessionId,
                        securityType, username, autoGenPassword, password, confirmPassword, account, email, messageType);
                message.send();
                BaseEnrollmentMessage response = message.parseResponse();

                if (response.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS) {
                    WorkspacePreferences configurationManager = WorkspacePreferences.getInstance();
                    configurationManager.setEncryptedUserName(username);
                    EnrollmentStepLauncher.launchStep(context, nativeUrl, response);
                } else {
                    errorMessage = response.getNotification();
                }

            } catch (Exception e) {
                Logger.error("An unexpected exception occurred while sending message.", e);
            }

            return context;
        }

        /**
         * Dismisses the wait dialog, shows any stored notification and clears it. Nothing else on
         * this screen changes after a success.
         */
        protected void onCreateUserResult( Activity context) {
            super.onPostExecute(context);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // If there is a notification returned then inform the user of the error.
            showErrorDialog(errorMessage);

            // Clear the error message.
            errorMessage = "";
        }

    }
}
