/*
 * Last wizard screen. It shows the exit message, and when the exit button is tapped it marks the
 * wizard Completed and opens the launcher. Creating the screen stores the Exit stage. Leaving by
 * Back, which only calls super, keeps Exit stored, so createIntent brings the user back here.
 */
package com.lanrilor.workspace.ui.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.launcher.Launcher;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.notification.NotificationHelper2;

public class ExitWizardActivity extends AbstractPostEnrollWizardActivity
{
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_exit_wizard_activity_layout);
        // This also posts the enrollment-in-progress notification, which finishWizard cancels.
        super.showStageTitle(R.string.exit);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(100);

        TextView exitWizardMessage = (TextView)findViewById(R.id.exit_wizard_message);
        exitWizardMessage.setText(getString(R.string.exit_wizard_message_ws));

        findViewById(R.id.exit_wizard_more).setVisibility(View.GONE);

        findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finishWizard(true);
            }
        });

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected WizardStage getStage()
    {
        return WizardStage.Exit;
    }

    /**
     * The notification and the stored stage are updated before the launcher starts, and the screen
     * finishes even when launchHome is false.
     */
    private void finishWizard(boolean launchHome)
    {
        // cancel notification
        NotificationHelper2.cancelEnrollmentInProgress();

        // With Completed stored, StageChecks.isCompleted returns true and createIntent resolves to
        // Launcher.
        WorkspacePreferences.getInstance().setPostEnrollWizardStage(WizardStage.Completed);
        if(launchHome)
        {
            Intent intent = new Intent(this, Launcher.class);
            intent.putExtra("com.lanrilor.enrollment.NOTIFYENROLLCOMPLETE", true);
            startActivity(intent);
        }
        finish();
    }

}
