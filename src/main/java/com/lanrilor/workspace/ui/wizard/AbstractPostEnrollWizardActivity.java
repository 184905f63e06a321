/*
 * Base for the post-enrollment wizard screens. Each subclass reports its WizardStage, and creating
 * any of them stores that stage in WorkspacePreferences, so the stored value tracks the screen
 * last opened. createIntent reads that value back to reopen the wizard at the saved step, falling
 * back to the launcher. Subclasses must call setContentView before showStageTitle or
 * setPrimaryText, because these look up the primary text view in the current layout. Clicks on
 * views that use this listener go to proceed, which subclasses override to choose the next screen.
 */
package com.lanrilor.workspace.ui.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.sso.ui.SSOLogin;
import com.lanrilor.workspace.ui.SetDefaultLauncherActivity;

public abstract class AbstractPostEnrollWizardActivity extends AppCompatActivity implements View.OnClickListener
{
    private WorkspacePreferences preferences;
    protected TextView primaryText;

    /**
     * Maps the stored stage to the activity that handles it. Completed, Unknown and every stage
     * without a case here, such as DeviceAdministrator, fall through to Launcher. For example, a
     * stored ConfiguringDevice gives ConfiguringDeviceWizard.
     */
    private static Class resolveStageClass()
    {
        WizardStage stage = WorkspacePreferences.getInstance().getPostEnrollWizardStage();
        Class stageClass = Launcher.class;
        switch (stage)
        {
            case SecuringDevice:
                stageClass = SecuringDeviceWizard.class;
                break;
            case SetSSOPasscode:
                stageClass = SSOLogin.class;
                break;
            case ConfiguringDevice:
                stageClass = ConfiguringDeviceWizard.class;
                break;
            case EmailSetup:
                stageClass = EmailSetupWizard.class;
                break;
            case SetDefaultLauncher:
                stageClass = SetDefaultLauncherActivity.class;
                break;
            case Exit:
                stageClass = ExitWizardActivity.class;
                break;
            default:
                break;
        }

        return stageClass;
    }

    public static Intent createIntent(Context context)
    {
        Class stageClass = resolveStageClass();
        return new Intent(context, stageClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = WorkspacePreferences.getInstance();
        // getStage runs inside the subclass's super.onCreate call, before the subclass sets its
        // own fields, so implementations return a constant.
        preferences.setPostEnrollWizardStage(getStage());
    }

    protected void showStageTitle(int titleResId)
    {
        setPrimaryText(titleResId,true);
    }

    protected void setPrimaryText(int textResId, boolean showInProgress)
    {
        // Looked up on every call, so the subclass layout must already be set and must contain
        // primary_text.
        primaryText = (TextView)findViewById(R.id.primary_text);
        primaryText.setText(getResources().getString(textResId));
        // Posts the enrollment-in-progress notification, which ExitWizardActivity cancels when the
        // wizard finishes.
        if(showInProgress)
            NotificationHelper2.showEnrollmentInProgress();
    }

    @Override
    public void onClick(View v)
    {
        proceed();
    }

    /**
     * Only SecuringDevice is handled here: it opens SSOLogin with dialog_type 0 and finishes this
     * screen. For any other stage the base does nothing, so subclasses that have their own next
     * step override this method.
     */
    void proceed()
    {
        switch (getStage())
        {
            case SecuringDevice:
                Intent intent = new Intent(this, SSOLogin.class);
                intent.putExtra("dialog_type", 0);
                intent.setPackage(WorkspaceApp.k().getPackageName());
                startActivity(intent);
                finish();
                break;
        }
    }

    protected abstract WizardStage getStage();
}
