/*
 * Shows the secure user message string as the whole view of this fragment, in a TextView built in
 * code without a layout.
 */
package com.lanrilor.workspace.ui.fragment.securepin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrilor.workspace.R;

/**
 * Secure PIN screen that only shows the secure user message.
 */
public class SecurePinMessageFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TextView message = new TextView(getActivity());
        // Centres the text both horizontally and vertically within the space the container gives
        // the view.
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.secure_user_message);
        return message;
    }
}
