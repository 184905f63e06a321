/*
 * Builds one page of a get-started walkthrough. The page index passed in the arguments picks a
 * GetStartedTitles entry. onActivityCreated then fills the inflated layout's title, detail text
 * and image for that entry, choosing tablet or phone artwork through UiUtils.isTablet.
 * onCreateView must run first because it stores rootView and the settings button, which the later
 * step looks up and toggles. The button opens Launcher with a request to show settings, and only
 * some pages change whether it is visible.
 */
package com.lanrilor.workspace.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrilor.launcher.Launcher;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.ui.activity.GetStartedTitles;
import com.lanrilor.workspace.ui.activity.QuickStartActivity;
import com.lanrilor.workspace.utility.UiUtils;

public class QuickStartFragment extends Fragment
{
    private Button goToSettingsButton;
    /**
     * Kept from onCreateView so onActivityCreated can find this page's views in its own layout
     * rather than through the activity.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_quickstart, container, false);

        goToSettingsButton = (Button) rootView.findViewById(R.id.go_to_settings);
        goToSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The intent is built from getActivity(), so a tap only works while the fragment
                // is attached; the "showSettings" extra carries an empty string as its value.
                Intent intent = new Intent(getActivity(), Launcher.class);
                intent.putExtra("showSettings", "");
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The arguments bundle must be set before this runs: a null bundle throws here, and a
        // missing "position" key reads as 0, which is then passed to fromOrderNum.
        GetStartedTitles helpTitle = GetStartedTitles.fromOrderNum(getArguments().getInt("position"));

        TextView title = (TextView) rootView.findViewById(R.id.getstarted_title);
        TextView detailMsg = (TextView) rootView.findViewById(R.id.getstarted_detail);
        ImageView get_started_image = (ImageView) rootView.findViewById(R.id.image_guide);
        // A null helpTitle throws at this switch; a value without a case leaves the title, detail
        // and image as inflated.
        switch(helpTitle) {
            case LONGPRESS:
                title.setText(getResources().getString(R.string.getstarted_longpress_title));
                detailMsg.setText(getResources().getString(R.string.getstarted_longpress_detail));
                if (UiUtils.isTablet(getActivity()))
                {
                    get_started_image.setImageResource(R.drawable.getstarted_longpress_tab);
                }
                else
                {
                    get_started_image.setImageResource(R.drawable.getstarted_longpress_phone);
                }
                break;
            case LOGOUT:
                title.setText(getResources().getString(R.string.getstarted_logout_title));
                detailMsg.setText(getResources().getString(R.string.getstarted_logout_detail));
                if (UiUtils.isTablet(getActivity()))
                {
                    get_started_image.setImageResource(R.drawable.getstarted_logout_tab);
                }
                else
                {
                    get_started_image.setImageResource(R.drawable.getstarted_logout_phone);
                }
                // The logout page hides the settings button; other pages keep the layout's
                // visibility, except app hiding below.
                goToSettingsButton.setVisibility(View.GONE);
                break;
            case UNENROLL:
                title.setText(getResources().getString(R.string.getstarted_unenroll_title));
                detailMsg.setText(getResources().getString(R.string.getstarted_unenroll_detail));
                if (UiUtils.isTablet(getActivity()))
                {
                    get_started_image.setImageResource(R.drawable.getstarted_unenroll_tab);
                }
                else
                {
                    get_started_image.setImageResource(R.drawable.getstarted_unenroll_phone);
                }
                break;
            case APPHIDING:
                // Unlike the other pages, app hiding passes resource ids straight to setText and
                // uses one image for both tablets and phones.
                title.setText(R.string.app_hiding_title);
                detailMsg.setText(R.string.app_hiding_tutorial_message);
                get_started_image.setImageResource(R.drawable.getstarted_apphiding);
                // The host must be a QuickStartActivity for this cast; the button is made visible
                // only when the activity reports it was not launched from settings.
                if (!((QuickStartActivity) getActivity()).getLaunchedFromSettings())
                {
                    goToSettingsButton.setVisibility(View.VISIBLE);
                }
        }
    }
}
