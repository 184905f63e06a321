/*
 * Gates access to a wrapped app, identified by the processId intent extra, behind either a server
 * login or a local passcode. onCreate picks the screen from the authenticationType extra and from
 * per-package rows read through AppWrapperUtils and the app-wrapper content provider. The choices
 * are credential entry, passcode entry, or a dialog for setting a new passcode. Credentials go to
 * the server on an AsyncTask, passcode entries are hashed and compared with the stored hash, and a
 * new passcode must pass the loaded policy and a history check. Each success path marks the
 * process authenticated in AppWrapperPreferences, notifies through AppWrapperUtils and calls
 * finish().
 */
package com.lanrilor.workspace.appwrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.sdk.PasscodeStore;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;

import java.util.Calendar;

/**
 * Launcher view to enter the credentials (Username and password) or the
 * passcode depending whether the user is new or existing We differentiate if he
 * is existing or new by the entries in the database
 * 
 */
public class AppWrapperAuthenticationActivity extends Activity {

	/**
	 * Read from the authenticationType extra, defaulting to true; false skips straight to the
	 * passcode entry screen.
	 */
	boolean needsAuthentication;
	private String username;
	private String password;
	private Button actionButton;
	private EditText usernameField;
	private EditText passwordField;
	private Toast toast;
	/**
	 * Package id of the wrapped app; every per-package database lookup, passcode store call and
	 * preference write in this class is keyed by it.
	 */
	private String processId;
	LayoutInflater layoutInflater;
	View passcodeView;
	TextView passcodeWarning;
	/**
	 * Filled by loadPasscodePolicy; showSetPasscodeDialog and validateNewPasscode dereference it,
	 * and each call site reaches them only after a successful load.
	 */
	private PasscodePolicy2 passcodePolicy;
	private AppWrapperPreferences appWrapperPreferences = new AppWrapperPreferences();
	private WorkspacePreferences workspacePreferences = WorkspacePreferences.getInstance();

	/**
	 * Reads the process id and the authentication type from the intent and
	 * initializes the UI accordingly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		needsAuthentication = intent.getBooleanExtra("authenticationType", true);
		// One Toast is created up front and reused, so a new message replaces the visible one
		// instead of queuing another.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		processId = intent.getStringExtra("processId");
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (needsAuthentication) {
			// check if we need to show the screen with which we can authenticate the process
			// or to set the passcode. if we do not need to set the passcode then
			// we let them authenticate to the LanriLor server
			setContentView(R.layout.appwrapperauthentication);
			setTitle(R.string.authentication_title);

			usernameField = (EditText) findViewById(R.id.user_et);
			passwordField = (EditText) findViewById(R.id.pass_et);
			actionButton = (Button) findViewById(R.id.checkout_btn);
			actionButton.setOnClickListener(clickListener);

			// When a passcode is required the credential views are hidden; if no passcode is
			// stored yet they stay hidden behind the set-passcode dialog.
			if (isPasscodeRequired()) {
				usernameField.setVisibility(View.INVISIBLE);
				passwordField.setVisibility(View.INVISIBLE);
				actionButton.setVisibility(View.INVISIBLE);

				if (hasPasscode()) {
					setTitle(R.string.passcode_title);
					// Replacing the layout drops the credential views, so the field and the button
					// are looked up again in the passcode layout.
					setContentView(R.layout.appwrapperpasscodeauthentication);

					passwordField = (EditText) findViewById(R.id.aw_passcode_et);
					actionButton = (Button) findViewById(R.id.appwrapper_ok);
					actionButton.setOnClickListener(clickListener);
				} else {
					// no passcode stored yet, so ask the user to set one
					if (loadPasscodePolicy())
						showSetPasscodeDialog();
				}
			}

		} else {
			setTitle(R.string.passcode_title);
			setContentView(R.layout.appwrapperpasscodeauthentication);
			passwordField = (EditText) findViewById(R.id.aw_passcode_et);
			actionButton = (Button) findViewById(R.id.appwrapper_ok);
			actionButton.setOnClickListener(clickListener);
		}

	}

	/**
	 * When the authentication column is true the result is false; otherwise it is the value of the
	 * passcode-required column.
	 */
	private boolean isPasscodeRequired() {
		if (AppWrapperUtils.readBooleanColumn(getApplicationContext(), processId,
				"authentication"))
			return false;

		return AppWrapperUtils.readBooleanColumn(getApplicationContext(), processId,
				"column_authentication_passcode_required");
	}

	/**
	 * print information with a minimal amount of use of UI resources
	 */
	void showToast(int resId) {
		try {
			toast.setText(resId);
			toast.show();
		} catch (Exception e) {
			// silently ignore it
		}
	}

	/**
	 * checks if the network is available
	 */
	public boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// unavailable.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * click listeners for the two buttons on the UI - which is used for
	 * username/password and for passcode
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.checkout_btn:
				// validateAndAuthenticate repeats the emptiness checks on the String values before
				// anything is sent.
				if (usernameField.getText() == null
						|| usernameField.getText().equals("")) {
					showToast(R.string.please_enter_username);
				} else if (passwordField.getText() == null
						|| passwordField.getText().equals("")) {
					showToast(R.string.please_enter_password);
				} else {
					validateAndAuthenticate();
				}
				break;
			case R.id.appwrapper_ok:
				if (passwordField.getText() == null) {
					// An empty passcode reuses the passcode title string as the prompt.
					showToast(R.string.passcode_title);
				} else {
					password = passwordField.getText().toString();
					if (password == null || password.length() == 0)
						showToast(R.string.passcode_title);
					else {
						verifyPasscode();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * this is to verify the passcode entry
	 */
	private void verifyPasscode() {
		// Compares hashes, not the plain passcode. A correct but expired passcode forces a new one
		// to be set instead of granting access, and a wrong one only shows a dialog and leaves the
		// screen open for another try.
		String entry = password;
		String savedHash = PasscodeStore.getPasscodeHash(processId);
		String enteredHash = PasscodeStore.hashPasscode(entry);
		if (savedHash.equals(enteredHash)) {
			if (AppWrapperSettings.isPasscodeExpired(this, processId)) {
				if (loadPasscodePolicy())
					showSetPasscodeDialog();
			} else {
				// mark the process as authenticated
				appWrapperPreferences.setBoolean(processId, true);
				AppWrapperUtils.notifyAuthenticated(processId);
				finish();
			}
		} else {
			showAuthFailedDialog();
		}
	}

	/**
	 * does the task of validation of the UI form for username and password
	 * (initiated when pressed the continue button)
	 */
	private void validateAndAuthenticate() {
		// get the values

		if (usernameField != null && passwordField != null) {
			username = usernameField.getText().toString();
			if (username == null || username.length() == 0) {
				showToast(R.string.please_enter_username);
			} else {
				password = passwordField.getText().toString();
				if (password == null || password.length() == 0) {
					showToast(R.string.please_enter_password);
				} else {
					// The network check comes first so an offline user gets a dialog instead of a
					// request that cannot reach the server.
					if (isNetworkAvailable()) {
						new AuthenticationTask().execute();
					} else {
						showConnectionError();
					}
				}
			}
		}
	}

	/**
	 * Sends the username and password to the server for authentication and
	 * handles the response on the UI thread.
	 */
	private class AuthenticationTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
		 * UI thread.
		 */
		AppWrapperAuthenticationMessage request;

		@Override
		protected Void doInBackground(Void... params) {
			// Uses the username and password captured by validateAndAuthenticate; the blocking
			// send happens on the background thread, not the UI thread.
			request = new AppWrapperAuthenticationMessage(username, password, workspacePreferences
					.getBeaconCustomerGroupCode());
			request.send();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			AuthenticationTokenParser parser;
			// A 403 and any other non-200 status are only logged; the user sees no dialog and the
			// form keeps its contents.
			if (request.getResponseStatusCode() == 403) {
				Logger.warn("SC_FORBIDDEN");
			} else if (request.getResponseStatusCode() != 200) {
				Logger.warn("Not OK ");
			} else {
				// A null parser means no reply was parsed, so nothing is shown to the user.
				if ((parser = request.getTokenParser()) != null) {

					String status = parser.getStatus();
					String token = parser.getHmacKey();
					if (status != null && status.equalsIgnoreCase("OK")) {
						// A registered package must also set a local passcode; the dialog's OK
						// handler then records the authenticated state and finishes.
						if (isPackageRegistered()) {
							if (loadPasscodePolicy())
								showSetPasscodeDialog();
						} else {
							AppWrapperUtils.updateAuthenticationState(getApplicationContext(), processId, true, false);
							appWrapperPreferences.setBoolean(processId, true);
							AppWrapperUtils.notifyAuthenticated(processId);
							// An empty token is not saved, so any previously stored token stays in
							// place.
							if (token != null && token.length() != 0)
								WorkspacePreferences.getInstance().setAuthorizationToken(token);
							finish(); 
						}
					} else {
						// Both fields are cleared on a rejected login before the failure dialog
						// appears.
						passwordField.setText(null);
						usernameField.setText(null);
						showAuthFailedDialog();
					}
				} else
					Logger.info("Authentication response is NULL");
			}
		}

	}

	// /// Passcode policy
	private enum PasscodeType{
		Simple,
		Complex
	};

	/**
	 * Policy values read from the package's row; passcodeLength and minComplexity feed both the
	 * hint text and PasscodeStore.isValidPasscode.
	 */
	private class PasscodePolicy2 {
		PasscodeType type;
		int passcodeLength;
		int minComplexity;
	}

	private boolean isPackageRegistered() {
		return AppWrapperUtils.isPackageRegistered(getApplicationContext(), processId);
	}

	/**
	 * True only when a row exists for the package and its stored passcode is non-empty; no row
	 * counts as no passcode.
	 */
	private boolean hasPasscode() {

		boolean hasPasscode = false;

		ContentResolver contentResolver = getContentResolver();
		String[] selectColumns = { "packageId", "column_authentication_passcode" };

		// id = ?
		String where = "packageId = ? ";
		String[] selectionArgs = { processId };

		Cursor cursor = contentResolver.query(AppWrapperContentProvider.appWrapperUri, selectColumns, where,
				selectionArgs, null);

		if (!cursor.moveToFirst()) {
			cursor.close();
		} else {
			int passcodeIndex = cursor.getColumnIndex("column_authentication_passcode");
			String passcode = cursor.getString(passcodeIndex);
			hasPasscode = (passcode.length() > 0);
			cursor.close();
		}

		return hasPasscode;
	}

	/**
	 * Returns false and leaves passcodePolicy unchanged when the package has no row; every caller
	 * opens the set-passcode dialog only on true.
	 */
	public boolean loadPasscodePolicy() {
		boolean correctlyLoaded;
		ContentResolver contentResolver = getContentResolver();

		String[] selectColumns = { "packageId", "column_authentication_passcode_type",
				"column_authentication_passcode_length",
				"column_auth_pcode_min_clex" };

		// id = ?
		String where = "packageId = ? ";
		String[] selectionArgs = { processId };

		Cursor cursor = contentResolver.query(AppWrapperContentProvider.appWrapperUri, selectColumns, where,
				selectionArgs, null);

		if (!cursor.moveToFirst()) {
			cursor.close();
			correctlyLoaded = false;
		} else {

			passcodePolicy = new PasscodePolicy2();
			int type = cursor.getInt(cursor.getColumnIndex("column_authentication_passcode_type"));
			// Stored type 0 gives Simple and any other value, such as 1 or 2, gives Complex.
			passcodePolicy.type = (type == 0) ? PasscodeType.Simple : PasscodeType.Complex;
			passcodePolicy.passcodeLength = cursor.getInt(cursor.getColumnIndex("column_authentication_passcode_length"));
			passcodePolicy.minComplexity = cursor.getInt(cursor.getColumnIndex("column_auth_pcode_min_clex"));
			cursor.close();
			correctlyLoaded = true;
		}

		return correctlyLoaded;
	}

	/**
	 * this would present the dialog to ask the user to set a new
	 * passcode
	 */
	private void showSetPasscodeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		passcodeView = layoutInflater.inflate(R.layout.appwrapper_set_passcode, null);
		passcodeWarning = (TextView) passcodeView.findViewById(R.id.passcode_text_warn);
		TextView passcodeText = (TextView) passcodeView.findViewById(R.id.passcode_text);
		passcodeText
				.setText(String.format(getResources().getString(R.string.passcode_length_suggestion),
						passcodePolicy.passcodeLength));
		// With a minimum complexity above zero the complexity hint is appended to the length hint;
		// length 6 and complexity 2 format both strings, with 6 and 2, into one text.
		if (passcodePolicy.minComplexity > 0) {
			passcodeText.setText(String.format(
					getResources().getString(R.string.passcode_length_suggestion), passcodePolicy.passcodeLength)
					+ String.format
							( getResources().getString(R.string.passcode_min_cmplx_suggestion),
							passcodePolicy.minComplexity));
		}

		Button okButton = (Button) passcodeView.findViewById(R.id.set_passcode);
		// The button sits in the custom layout, not the dialog's own button bar, so a failed
		// validation leaves the dialog open and only reveals the warning.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateNewPasscode()) {

					EditText passcodeEditText = (EditText) passcodeView.findViewById(R.id.passcode_et);
					String passcode = passcodeEditText.getText().toString();
					// The passcode is saved both as a hash in PasscodeStore, which verifyPasscode
					// later checks, and through AppWrapperUtils.
					PasscodeStore.setPasscodeHash(passcode, processId);
					AppWrapperUtils.savePasscode(getApplicationContext(), processId, passcode);

					Calendar calendar = Calendar.getInstance();

					// Records when the passcode was set, as epoch milliseconds written out as a
					// string.
					AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri,
							"packageId", processId,
							"auth_passcode_set_time",
							calendar.getTimeInMillis() + "");

					AppWrapperUtils.updateAuthenticationState(getApplicationContext(), processId, true, false);
					appWrapperPreferences.setBoolean(processId, true);
					AppWrapperUtils.notifyAuthenticated(processId);
					finish();
				} else {
					passcodeWarning.setVisibility(View.VISIBLE);
				}
			}
		});

		builder.setView(passcodeView);
		// Back and outside touches do not dismiss the dialog; it goes away when a valid passcode
		// finishes the activity.
		builder.setCancelable(false);
		builder.setTitle(R.string.passcode_set);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Accepts the passcode only when both fields are non-empty, they match, PasscodeStore accepts
	 * it under the policy's length and complexity, and it is not in this package's passcode
	 * history; a missing field view also gives false.
	 */
	private boolean validateNewPasscode() {
		EditText passcodeEditText = (EditText) passcodeView.findViewById(R.id.passcode_et);
		EditText confirmPasscodeEditText = (EditText) passcodeView.findViewById(R.id.confirm_passcode_et);

		if (passcodeEditText != null && confirmPasscodeEditText != null) {
			String passcode = passcodeEditText.getText().toString();
			if (passcode == null || passcode.length() == 0) {
				return false;
			} else {
				// do both passwords match
				String confirmPasscode = confirmPasscodeEditText.getText().toString();
				if (confirmPasscode == null || confirmPasscode.length() == 0) {
					return false;
				} else {
					if (!confirmPasscode.equals(passcode)) {
						return false;
					} else {
						if (!PasscodeStore.isValidPasscode(passcode, passcodePolicy.passcodeLength,
								passcodePolicy.minComplexity)) {
							return false;
						} else {
							return !AppWrapperSettings.isPasscodeInHistory(this, processId, passcode);
						}
					}
				}
			}
		}
		return false;
	}

	private void showAuthFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The empty handler is enough because an AlertDialog button already dismisses the dialog;
		// the screen stays open for another attempt.
		builder.setCancelable(false).setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		builder.setMessage(R.string.alert_message);
		builder.create().show();
	}

	/**
	 * show connection error with host
	 */
	void showConnectionError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false).setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		builder.setMessage(R.string.error_in_connecting_to_host_please_try_again);
		builder.create().show();
	}

	/**
	 * With back ignored, the activity closes itself only through the finish() calls on the three
	 * success paths.
	 */
	@Override
	public void onBackPressed() {
		// back navigation is disabled on this screen
	}

}
