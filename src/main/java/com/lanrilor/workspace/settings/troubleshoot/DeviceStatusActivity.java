/*
 * Shows the stored device status log in a hosted fragment and lets the user email it from an
 * action-bar item. Choosing that item opens a dialog whose text field is prefilled with the saved
 * recipient. On Send, a non-empty address is saved to the preferences first, and only then is the
 * email intent built by DeviceStatusLogHelper, which reads that saved address back, so these two
 * steps must stay in that order. If no app can handle the intent, an error is logged and a long
 * toast is shown.
 */
package com.lanrilor.workspace.settings.troubleshoot;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.utility.UiUtils;

public class DeviceStatusActivity extends AppCompatActivity {

    private WorkspacePreferences settings;

    public DeviceStatusActivity() {
        // The preferences singleton is fetched once at construction and reused by the dialog
        // callbacks for reading and saving the recipient.
        this.settings = WorkspacePreferences.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awsdk_activity_open_source_license);
        setTitle(R.string.device_status_logs);

        DeviceStatusLogViewFragment viewFrag = new DeviceStatusLogViewFragment();
        // A new DeviceStatusLogViewFragment is added to the layout container on each call; the
        // fragment reads the log file itself once its activity exists.
        getFragmentManager().beginTransaction().add(R.id.awsdk_open_source_fragment, viewFrag).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.device_status_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_send_data:
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceStatusActivity.this);
                builder.setTitle(getString(R.string.email_to));
                final EditText input = new EditText(this);
                // Specify the type of input expected
                input.setSingleLine();
                input.setText(settings.getDeviceLogsEmailId());
                // Placing the cursor after the prefilled address lets the user edit from its end
                // without first tapping the field.
                input.setSelection(input.getText().length());

                // The field is wrapped in a FrameLayout so its left margin takes effect through
                // the parent's layout params; 25 dp is converted to pixels for that inset.
                FrameLayout frameLayout = new FrameLayout(this);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = UiUtils.dpToPx(25);
                input.setLayoutParams(params);
                frameLayout.addView(input);
                builder.setView(frameLayout);

                // Set up the buttons
                builder.setPositiveButton(getString(R.string.send_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String emailId = input.getText().toString();
                        // Only a zero-length entry is rejected, so whitespace passes. The dialog
                        // still closes after the toast, since AlertDialog buttons dismiss it, and
                        // the user must reopen it from the menu.
                        if (emailId.length() == 0) {
                            Toast.makeText(DeviceStatusActivity.this, R.string.email_address_required,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            settings.setDeviceLogsEmailId(emailId);
                            Intent sendIntent = DeviceStatusLogHelper.createEmailIntent();
                            try {
                                startActivity(sendIntent);
                            } catch (ActivityNotFoundException exception) {
                                Logger.error("Please install an Email application to send the information.");
                                Toast.makeText(DeviceStatusActivity.this, getString(R.string.install_email_app),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
                // Returning true marks the send item as handled; any other item goes to the
                // superclass.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
