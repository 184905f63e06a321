/*
 * Shows the intellectual property notices string resource as padded text inside a scroll view, so
 * long text can be scrolled.
 */
package com.lanrilor.ui.fragments.legal;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrilor.core.R;

/**
 * The intellectual property notices of the legal screen, as plain text.
 */
public class IntellectualPropertyNoticesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        // Converts 16dp to pixels by the screen density, for example 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.intellectual_property_notices_text);
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.addView(text);
        return scrollView;
    }
}
