/*
 * Runs the email-setup step. It loads the active post-wizard profile group in the background, then
 * shows either an install prompt with a skip option or a continue state, depending on the profile
 * type and on whether its client app is present. While loading, a spinner covers the screen, and
 * profileLoading stops onResume from refreshing too early. Tapping the store/continue button goes
 * through proceed to resolveStageClass, which either opens the store listing or starts the profile
 * install in the background and moves on to the default-launcher step. A null or unrecognised
 * profile skips straight to that step, and an EmailClientDriven intent extra triggers the same
 * move without a tap.
 */
package com.lanrilor.workspace.ui.wizard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.email.configuration.EmailConfigurationHelper;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.appcatalog.ApplicationManager;
import com.lanrilor.workspace.profile.group.LotusNotesProfileGroup;
import com.lanrilor.workspace.profile.group.PostWizardProfileGroup;
import com.lanrilor.workspace.ui.SetDefaultLauncherActivity;

public class EmailSetupWizard extends AbstractPostEnrollWizardActivity
{
    private ProgressBar progressBar;
    private Button skipButton;
    private Button playStoreButton;
    /**
     * Null until ProfileSetupTask finishes, and stays null when no active group exists; in that
     * case each path leads to SetDefaultLauncherActivity.
     */
    PostWizardProfileGroup profileGroup;
    LinearLayout inboxEmailLayout, bubbleLayout, nativeEmailLayout;

    private TextView inboxEmailMessage;

    private View loginScreen;

    private ProgressDialog spinner;
    /**
     * True from the start of the task until the end of onPostExecute.
     */
    boolean profileLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_email_setup_wizard);
        showStageTitle(R.string.configure);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        skipButton = (Button) findViewById(R.id.skip_wizard_button);
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Skipping posts a notification asking for the client install that matches the
                // profile type, then moves on without installing the profile.
                if (profileGroup != null)
                {
                    switch (profileGroup.getProfileType())
                    {
                        case AWEmailProfileGroup:
                            EmailConfigurationHelper.notifyInstallRequired();
                            break;
                        case EmailLotusClientProfileGroup:
                            LotusNotesProfileGroup.showInstallNotification("com.pelrara.sync.traveler");
                            break;
                    }
                }
                startActivity(new Intent(EmailSetupWizard.this, SetDefaultLauncherActivity.class));
                finish();
            }
        });
        progressBar.incrementProgressBy(70);
        inboxEmailLayout = (LinearLayout) findViewById(R.id.inbox_email_layout);
        nativeEmailLayout = (LinearLayout) findViewById(R.id.native_email_layout);
        bubbleLayout = (LinearLayout) findViewById(R.id.bubble_layout);
        TextView emailInfo = (TextView) findViewById(R.id.email_info);
        emailInfo.setText(R.string.email_info_workspace);
        playStoreButton = (Button) findViewById(R.id.playstore_btn);
        inboxEmailMessage = (TextView) findViewById(R.id.inbox_email_setup_message);
        playStoreButton.setOnClickListener(this);
        loginScreen = findViewById(R.id.login_screen);

        // Hides loginScreen until refreshState shows it again.
        showSpinner();

        // onPreExecute runs synchronously inside execute(), so profileLoading is already true when
        // onResume follows this onCreate.
        new ProfileSetupTask().execute();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stored so that the refreshState run from the following onResume sees the new intent's
        // EmailClientDriven extra.
        setIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Skipped during the first load, because onPostExecute calls refreshState itself. On later
        // resumes, such as returning from the store, the screen is refreshed, so a newly installed
        // client switches it to the continue state.
        if (!profileLoading)
        {
            refreshState();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        dismissSpinner();
    }

    /**
     * Runs on a tap of the store/continue button or for a client-driven intent. For each known
     * profile type, an installed client leads to a background profile install and the launcher
     * step. A missing client opens its store listing and leaves this screen open.
     */
    void resolveStageClass()
    {
        if (profileGroup == null)
        {
            startActivity(new Intent(this, SetDefaultLauncherActivity.class));
            finish();
        }
        else
        {
            switch (profileGroup.getProfileType())
            {
                case AWEmailProfileGroup:
                    if (EmailConfigurationHelper.isEmailInstalled())
                    {
                        finishSetupInBackground();
                        startActivity(new Intent(EmailSetupWizard.this, SetDefaultLauncherActivity.class));
                        finish();
                    }
                    else
                    {
                        openMarketForPackage("com.lanrilor.email");
                    }

                    break;
                case EmailLotusClientProfileGroup:
                    // For this profile type the install check here uses
                    // WorkspaceNotifier.isLauncherPackage, while refreshState uses
                    // ApplicationManager.isAppPresent for the same package.
                    if (WorkspaceNotifier.isLauncherPackage("com.pelrara.sync.traveler"))
                    {
                        finishSetupInBackground();
                        startActivity(new Intent(EmailSetupWizard.this, SetDefaultLauncherActivity.class));
                        finish();
                    }
                    else
                    {
                        openMarketForPackage("com.pelrara.sync.traveler");
                    }
                    break;
                default:
                    startActivity(new Intent(EmailSetupWizard.this, SetDefaultLauncherActivity.class));
                    finish();
                    break;
            }
        }
    }


    /**
     * install() runs on a plain thread so the UI thread is not blocked. The activity finishes
     * right after starting it, and the thread keeps running on its own.
     */
    private void finishSetupInBackground()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                profileGroup.install();
            }
        }).start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected WizardStage getStage()
    {
        return WizardStage.EmailSetup;
    }

    @Override
    void proceed()
    {
        resolveStageClass();
    }


    private void openMarketForPackage(String packageName)
    {
        Logger.enter("AppInstallActivity packageInstaller");
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception e)
        {
            // A launch failure, such as no app handling market links, is only logged, and the user
            // stays on this screen.
            Logger.error("Install package exception: " + e.toString(), e);
        }
    }


    class ProfileSetupTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            profileLoading = true;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Runs off the UI thread; refreshState reads the result in onPostExecute.
            profileGroup = PostWizardProfileGroup.getActiveProfileGroup();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // Only after this point does onResume start refreshing on its own.
            refreshState();
            profileLoading = false;
        }
    }

    /**
     * Swaps the install prompt for the native-email layout and turns the store button into a plain
     * continue button whose click still goes to proceed.
     */
    void showContinueState()
    {
        inboxEmailLayout.setVisibility(View.GONE);
        bubbleLayout.setVisibility(View.GONE);
        nativeEmailLayout.setVisibility(View.VISIBLE);
        playStoreButton.setText(R.string.continue_text);
        playStoreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    void refreshState()
    {
        // Hidden first and shown again only when the needed client is missing.
        skipButton.setVisibility(View.GONE);

        if (profileGroup == null)
        {
            startActivity(new Intent(this, SetDefaultLauncherActivity.class));
            finish();
        }
        else
        {
            switch (profileGroup.getProfileType())
            {
                case AWEmailProfileGroup:
                    inboxEmailMessage.setText(String.format(getResources().getString(R.string.email_setup_message), getResources().getString(R.string.aw_inbox_text)));
                    if (EmailConfigurationHelper.isEmailInstalled())
                    {
                        showContinueState();
                    }
                    else if (ApplicationManager.getInstance().isAppPresent("com.lanrilor.email"))
                    {
                        // The client is not installed, but the app catalog reports the package as
                        // present, so the step is skipped straight to the launcher step.
                        Logger.debug("Internal app is there .. so just skipping ..");
                        startActivity(new Intent(this, SetDefaultLauncherActivity.class));
                        finish();
                    }
                    else
                    {
                        skipButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case EmailLotusClientProfileGroup:
                    inboxEmailMessage.setText(String.format(getResources().getString(R.string.email_lotus_install_desc)));
                    if (ApplicationManager.getInstance().isAppPresent("com.pelrara.sync.traveler"))
                    {
                        showContinueState();
                    }
                    else
                    {
                        skipButton.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    startActivity(new Intent(EmailSetupWizard.this, SetDefaultLauncherActivity.class));
                    finish();
                    break;
            }
        }

        // These steps run even on paths that have just called finish().
        dismissSpinner();
        loginScreen.setVisibility(View.VISIBLE);
        // Runs last, so a client-driven move happens only after the profile is known.
        handleClientDrivenIntent();

    }

    private void handleClientDrivenIntent()
    {
        final Intent intent = getIntent();
        if (intent != null)
        {

            boolean clientIntent = intent.getBooleanExtra("EmailClientDriven", false);
            if (clientIntent)
            {
                resolveStageClass();
                // Cleared so that later refreshState calls on each resume do not act on the same
                // extra again.
                setIntent(null);
            }
        }
    }

    /**
     * Reuses one dialog across calls instead of creating a new one each time.
     */
    protected void showSpinner()
    {
        if (spinner == null)
        {
            spinner = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
        }
        else
        {
            spinner.setMessage(getString(R.string.please_wait));
            spinner.show();
        }

        loginScreen.setVisibility(View.INVISIBLE);
    }

    private void dismissSpinner()
    {
        // Any exception from dismissing is logged as a warning and swallowed, so onDestroy carries
        // on.
        try
        {
            if (spinner != null && spinner.isShowing())
            {
                spinner.dismiss();
            }
        }
        catch (Exception e)
        {
            Logger.warn("Exception while closing Spinner ");
        }
    }

}
