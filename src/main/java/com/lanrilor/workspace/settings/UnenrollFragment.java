/*
 * Shows the unenroll screen with a single OK button. When NetworkUtility reports a connection,
 * pressing it starts unenrollment through the hosting EditPreferences activity and then calls
 * SsoUtility.breakMdm. Otherwise a long toast shows the no-network message and nothing else
 * happens.
 */
package com.lanrilor.workspace.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.utility.DeviceUtility;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UnenrollFragment extends PreferenceFragment implements View.OnClickListener {
    private View view;
    private Button okButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retained across configuration changes, so the fragment instance survives rotation while
        // this method recreates its view.
        setRetainInstance(true);
        view = inflater.inflate(R.layout.un_enroll_layout, container, false);
        okButton = (Button)view.findViewById(R.id.un_enroll_ok);
        okButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.un_enroll_ok:
                if(NetworkUtility.isNetworkConnected(WorkspaceApp.getAppContext())){
                    ((EditPreferences) getActivity()).startUnenrollment();
                    SsoUtility.breakMdm();
                }else {
                    Toast.makeText(WorkspaceApp.getAppContext(),R.string.no_network_message, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

}
