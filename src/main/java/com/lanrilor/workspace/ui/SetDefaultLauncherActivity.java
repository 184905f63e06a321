/*
 * Post-enrollment wizard stage where the user opts in to making this app the default home screen.
 * Ticking the checkbox advances the button flipper, shows an illustration with an animation and
 * enables the FakeHome component. Unticking flips back, hides the illustration and disables
 * FakeHome if this instance enabled it; each choice is written to WorkspacePreferences. Both
 * buttons share onClick, which branches on the checkbox and the current home package to open the
 * system home chooser, to open ClearDefaultLauncherActivity while staying open, or to move on to
 * Launcher or ExitWizardActivity. Circular reveals are used from Lollipop on, and fades before it.
 */
package com.lanrilor.workspace.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.lanrilor.launcher.FakeHome;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.ui.wizard.AbstractPostEnrollWizardActivity;
import com.lanrilor.workspace.ui.wizard.ExitWizardActivity;
import com.lanrilor.workspace.ui.wizard.WizardStage;
import com.lanrilor.workspace.utility.UiUtils;

public class SetDefaultLauncherActivity extends AbstractPostEnrollWizardActivity implements View.OnClickListener
{
    CheckBox defaultLauncherCheckBox;
    ImageView launcherImage;
    Button makeDefaultButton;
    Button continueButton;
    WorkspacePreferences launcherSettings;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    Animation upwardTopAnimation;
    Animation upwardBottomAnimation;
    Animation downwardTopAnimation;
    Animation downwardBottomAnimation;
    ViewFlipper buttonFlipper;
    /**
     * True only while this instance has enabled FakeHome, and unticking disables the component
     * only when it is set. It starts false for every new instance, so a FakeHome left enabled by
     * an earlier instance stays enabled when the box is unticked here.
     */
    boolean launcherEnabled = false;
    private ProgressBar progressBar;
    private Boolean skipDefaultChoice = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_workspace_defaultlauncher_wizard);
        super.showStageTitle(R.string.configure);

        launcherSettings = WorkspacePreferences.getInstance();
        // Recorded as soon as the screen is created, before the user makes any choice.
        launcherSettings.setDefaultLauncherShown(true);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(90);

        buttonFlipper = (ViewFlipper) findViewById(R.id.button_flipper);
        launcherImage = (ImageView) findViewById(R.id.set_launcher_image);
        continueButton = (Button) findViewById(R.id.continue_default_launcher);
        makeDefaultButton = (Button) findViewById(R.id.make_default_launcher);

        continueButton.setOnClickListener(this);
        makeDefaultButton.setOnClickListener(this);
        defaultLauncherCheckBox = (CheckBox) findViewById(R.id.default_launcher_yes);

        // Lollipop and Ice Cream Sandwich both use ics_above; only earlier versions get ics_below.
        if (UiUtils.isLollipopOrNewer())
        {
            launcherImage.setImageResource(R.drawable.ics_above);
        } else if (UiUtils.isIceCreamSandwichOrNewer())
        {
            launcherImage.setImageResource(R.drawable.ics_above);
        } else
        {
            launcherImage.setImageResource(R.drawable.ics_below);
        }

        // The illustration stays hidden until the box is ticked.
        launcherImage.setVisibility(View.GONE);

        upwardTopAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.upward_top_half);
        upwardBottomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.upward_bottom_half);
        downwardTopAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.downward_top_half);
        downwardBottomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.downward_bottom_half);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // The upward pair is the starting choice, and the checkbox handler swaps pairs before each
        // showNext so that the flip direction follows the new checked state.
        buttonFlipper.setOutAnimation(upwardTopAnimation);
        buttonFlipper.setInAnimation(upwardBottomAnimation);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // A view animation does not change visibility, so without this the image would
                // show again once the fade ends.
                launcherImage.setVisibility(View.GONE);
            }
        });

        defaultLauncherCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // isChecked already reflects the new state when the click listener runs.
                if (((CheckBox) v).isChecked())
                {
                    buttonFlipper.setOutAnimation(downwardBottomAnimation);
                    buttonFlipper.setInAnimation(downwardTopAnimation);
                    buttonFlipper.showNext();
                    launcherImage.setVisibility(View.VISIBLE);

                    //On L, ImageView is shown with a circular reveal whereas a fade animation
                    // is used for pre-L devices
                    if (UiUtils.isLollipopOrNewer())
                    {
                        animateRevealIn();
                    } else
                    {
                        launcherImage.startAnimation(fadeInAnimation);
                    }
                    // Enables the FakeHome component, and DONT_KILL_APP keeps this process alive
                    // while the package's component state changes.
                    getPackageManager().setComponentEnabledSetting(new ComponentName(SetDefaultLauncherActivity.this,
                            FakeHome.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    launcherEnabled = true;
                    launcherSettings.setHasUserChosenDefault(true);
                }
                else
                {
                    buttonFlipper.setOutAnimation(upwardTopAnimation);
                    buttonFlipper.setInAnimation(upwardBottomAnimation);
                    buttonFlipper.showNext();

                    if (UiUtils.isLollipopOrNewer())
                    {
                        // On Lollipop and newer, the image shrinks in a circular reveal that hides
                        // it when it ends; older versions fade it out and rely on the fade
                        // listener to hide it.
                        resolveStageClass();
                    } else
                    {
                        launcherImage.startAnimation(fadeOutAnimation);
                    }
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(SetDefaultLauncherActivity.this, FakeHome.class);

                    if (launcherEnabled)
                    {
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        launcherEnabled = false;
                    }
                    launcherSettings.setHasUserChosenDefault(false);
                }

                Logger.info("On Checkbox click, Default Launcher is: " + UiUtils.getHomePackageName(SetDefaultLauncherActivity.this));
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        // The current home package decides the branch below; it must not be null, since
        // equalsIgnoreCase is called on it.
        String pkgName = UiUtils.getHomePackageName(this);
        boolean finish = true;

        // Traced cases: ticked with "android" as the home package starts the system home chooser
        // and finishes. Ticked with another app's package opens ClearDefaultLauncherActivity for
        // that package and stays open. Ticked with this app already as home, or unticked, goes to
        // Launcher when skipDefaultChoice is set and to ExitWizardActivity otherwise, then
        // finishes.
        if (defaultLauncherCheckBox.isChecked() && pkgName.equalsIgnoreCase("android"))
        { //Invoke the generic home intent so the user can pick a default home app

            Intent selectorIntent = new Intent(Intent.ACTION_MAIN);
            selectorIntent.addCategory(Intent.CATEGORY_HOME);
            selectorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            startActivity(selectorIntent);
            Logger.info("Invoking home app chooser dialog by using the generic home app intent.");

        } else if (defaultLauncherCheckBox.isChecked() && !pkgName.equalsIgnoreCase(getPackageName()))
        {
            // The user is expected to come back here after clearing the other app's defaults, so
            // this screen stays on the back stack.
            finish = false;
            Intent launcherButtonIntent = new Intent(this, ClearDefaultLauncherActivity.class);
            launcherButtonIntent.putExtra("pkgName", pkgName);
            startActivity(launcherButtonIntent);
            Logger.info("Starting ClearDefaultLauncherActivity without finishing SetDefaultLauncherActivity as we expect user to come back.");
        } else if (skipDefaultChoice) {
            startActivity(new Intent(this, Launcher.class));
        } else {
            startActivity(new Intent(this, ExitWizardActivity.class));
            Logger.info("Starting Launcher directly as user has chosen not to set WS as default.");
        }

        if (finish)
        {
            finish();
        }
    }

    @Override
    protected WizardStage getStage()
    {
        return WizardStage.SetDefaultLauncher;
    }

    /**
     * Create a reveal animation that progressively
     * dismisses the image with a reveal animation.
     */
    @SuppressLint("NewApi")
    private void resolveStageClass()
    {
        int cx = getCenterX();
        int cy = getCenterY();
        int width = getImageWidth();

        // The clip circle shrinks from a radius equal to the image width down to zero, for example
        // from 300 to 0 for a 300-pixel-wide image.
        Animator anim = ViewAnimationUtils.createCircularReveal
                (launcherImage, cx, cy, width, 0);

        anim.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // The reveal clip ends with the animation, so the view would reappear in full
                // unless it is hidden here.
                launcherImage.setVisibility(View.GONE);
            }
        });

        anim.start();
    }


    /**
     * Create a reveal animation that progressively
     * reveals the image with a reveal animation.
     */
    @SuppressLint("NewApi")
    private void animateRevealIn()
    {
        int cx = getCenterX();
        int cy = getCenterY();

        int width = getImageWidth();

        // create the animator for this view (the start radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(
                launcherImage, cx, cy, 0, width);

        // make the view visible and start the animation
        anim.setDuration(1000);
        // The growing reveal runs for 1000 ms, while the shrinking one keeps the default duration;
        // this start listener makes the view visible as the clip begins.
        anim.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);
                launcherImage.setVisibility(View.VISIBLE);
            }
        });

        anim.start();
    }

    private int getCenterX()
    {
        // Midpoint of the image's left and right edges from the last layout, in its parent's
        // coordinates, using integer division: left 40 and right 341 give 190.
        return (launcherImage.getLeft() + launcherImage.getRight()) / 2;
    }

    private int getCenterY()
    {
        return (launcherImage.getTop() + launcherImage.getBottom()) / 2;
    }

    private int getImageWidth()
    {
        // Measured width from the last layout pass; zero if the image has not been laid out yet.
        return launcherImage.getWidth();
    }
}
