/*
 * Builds an AlertDialog from a message string and a title string. They are read from the arguments
 * on first creation and from saved state when the dialog is recreated, and the login dialog style
 * is applied when the activity theme defines the matching attribute. Non-empty values are written
 * back to saved state. show() adds the dialog only when no fragment with the same tag exists yet.
 */
package com.lanrilor.login.ui.enrollment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;

import com.lanrilor.core.AppResources;

public class MessageDialogFragment2 extends DialogFragment {
    private String message;
    private String title;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved state wins over the arguments, so a recreated dialog shows the values written by
        // onSaveInstanceState; a first creation needs an arguments bundle to have been set.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("MessageResourceId");
            title = savedInstanceState.getString("titleResourceId");
        } else {
            message = getArguments().getString("MessageResourceId");
            title = getArguments().getString("titleResourceId");
        }

        TypedValue typedValue = new TypedValue();
        AlertDialog.Builder builder;
        // resolveAttribute returns true only when the activity theme defines login_dialog_theme;
        // typedValue is not read afterwards, and the fixed login_dialog style is passed instead.
        if (getActivity().getTheme().resolveAttribute(AppResources.attr.login_dialog_theme, typedValue, true)) {
            builder = new AlertDialog.Builder(getActivity(), AppResources.style.login_dialog);

        } else {
            builder = new AlertDialog.Builder(getActivity());

        }
        // A null or empty message or title leaves that part of the dialog unset.
        if(!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if(!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-empty values are saved; a missing key reads back as null, which onCreateDialog
        // treats like an empty value.
        if(!TextUtils.isEmpty(message)) {
            outState.putString("MessageResourceId", message);
        }
        if(!TextUtils.isEmpty(title)) {
            outState.putString("titleResourceId", title);
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        if(fragmentManager.findFragmentByTag(tag) == null){
            super.show(fragmentManager, tag);
            // Running the pending add at once makes a second show() with the same tag find this
            // fragment and do nothing.
            fragmentManager.executePendingTransactions();
        }
    }
}
