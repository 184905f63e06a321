/*
 * Shows a blocked-enrollment notice from the EnrollmentBlockedMessage extra, rendered as HTML,
 * with no controls and no server calls. Resume and pause only activate and deactivate
 * WorkspaceApp.
 */
package com.lanrilor.workspace.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.ui.BaseActionBarActivity;

public class EnrollmentBlocked extends BaseActionBarActivity {

    private String blockedMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.awenroll_enrollment_blocked);
        super.setPrimaryText(R.string.authenticate);
        // Retrieve the blocked message from the intent extras.
        Bundle extras = getIntent().getExtras();
        // Read without a null check, so the launcher must supply both the extras bundle and this
        // string.
        blockedMessage = extras.getString("EnrollmentBlockedMessage");

        TextView bodyView = (TextView) findViewById(R.id.enrollment_blocked_message_body);
        bodyView.setText(Html.fromHtml(blockedMessage));

    }

    @Override
    protected void onResume() {
        super.onResume();
        WorkspaceApp.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WorkspaceApp.deactivate();
    }

}
