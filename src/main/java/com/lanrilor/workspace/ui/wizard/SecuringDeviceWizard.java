/*
 * First post-enrollment screen. It records the SecuringDevice stage, shows its title along with
 * the in-progress notification, and wires the start button to the inherited proceed, which opens
 * SSOLogin and finishes this screen.
 */
package com.lanrilor.workspace.ui.wizard;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanrilor.workspace.R;

public class SecuringDeviceWizard extends AbstractPostEnrollWizardActivity
{
    private Button startButton;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_securing_device_wizard);
        showStageTitle(R.string.secure);
        startButton = (Button)findViewById(R.id.step_two_start_btn);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(33);
        startButton.setOnClickListener(this);


    }

    @Override
    protected WizardStage getStage()
    {
        return WizardStage.SecuringDevice;
    }

}
