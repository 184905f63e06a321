/*
 * Builds the Quick Start screen as a ViewPager made in code. Its adapter creates one
 * QuickStartFragment for each GetStartedTitles value and gives each page its index in its
 * arguments under "position". The pages live in this fragment's child fragment manager.
 */
package com.lanrilor.workspace.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilor.workspace.ui.activity.GetStartedTitles;

/**
 * Pages through the get-started pages, one QuickStartFragment per GetStartedTitles entry.
 */
public class QuickStartPagerFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewPager pager = new ViewPager(getActivity());
        // The pager adapter finds its pages through the pager's id.
        pager.setId(View.generateViewId());
        // FragmentStatePagerAdapter keeps only pages near the current one and saves the state of
        // the others. getItem can run again for the same position, so a page must rebuild itself
        // from its arguments alone.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager())
        {
            @Override
            public Fragment getItem(int position)
            {
                QuickStartFragment page = new QuickStartFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("position", position);
                page.setArguments(arguments);
                return page;
            }

            @Override
            public int getCount()
            {
                // The page count follows the enum, so adding a GetStartedTitles value adds a page.
                return GetStartedTitles.values().length;
            }
        });
        return pager;
    }
}
