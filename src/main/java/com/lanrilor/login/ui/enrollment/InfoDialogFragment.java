/*
 * Shows a themed alert dialog with an optional title and message and a single negative button that
 * only dismisses it. The title and message are written to the saved state when non-empty and read
 * back in onCreateDialog. Calls to show are ignored when the tag is already present in the
 * fragment manager.
 */
package com.lanrilor.login.ui.enrollment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;

import com.lanrilor.core.AppResources;

public class InfoDialogFragment extends DialogFragment
{
    private String title;
    private String message;

    public InfoDialogFragment()
    {
        super();
    }

    public InfoDialogFragment(String title, String message)
    {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Missing keys read back as null, and the empty checks below then leave out the message or
        // title.
        if (savedInstanceState != null)
        {
            this.message = savedInstanceState.getString("MessageResourceId");
            this.title = (savedInstanceState.getString("titleResourceId"));
        }
        AlertDialog.Builder builder;
        TypedValue alertDialogTheme = new TypedValue();
        // The custom style is used only if the current theme resolves alertDialogTheme.
        if (getActivity().getTheme().resolveAttribute(AppResources.attr.alertDialogTheme, alertDialogTheme, true))
        {
            builder = new AlertDialog.Builder(getActivity(), AppResources.style.alert_dialog_style);
        }
        else
        {
            builder = new AlertDialog.Builder(getActivity());
        }
        if (!TextUtils.isEmpty(this.message))
        {
            builder.setMessage(this.message);
        }
        if (!TextUtils.isEmpty(this.title))
        {
            builder.setTitle(this.title);
        }
        // Puts the dismiss label in the negative slot; there is no positive button, and the button
        // only dismisses the dialog.
        builder.setNegativeButton(AppResources.ComplianceErrorCodes.dismiss_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(this.message))
        {
            outState.putString("MessageResourceId", this.message);
        }
        if (!TextUtils.isEmpty(this.title))
        {
            outState.putString("titleResourceId", this.title);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // Skipping an existing tag keeps repeated calls from stacking copies of the dialog.
        if (manager.findFragmentByTag(tag) == null)
        {
            super.show(manager, tag);
        }
    }
}
