/*
 * Shows a fixed screen saying the agent is already enrolled, with the company name filled into the
 * message, and closes itself when OK is tapped.
 */
package com.lanrilor.workspace.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanrilor.workspace.R;
import com.lanrilor.workspace.ui.BaseActionBarActivity;

public class AgentEnrolledActivity extends BaseActionBarActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.awenroll_already_enrolled);
		
		TextView tv = (TextView) findViewById(R.id.already_enrolled_txt);
		String company_name = getResources().getString(R.string.company_name);
		
		// The company name is passed for both format arguments of the message string.
		String text=String.format(
			      getResources().getString(R.string.agent_is_enrolled_message), company_name, company_name);
		
		tv.setText(text);
		
		TextView okTV = (TextView) findViewById(R.id.ok);
		okTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        finish();
			}
		});
	}

}
