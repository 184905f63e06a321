/*
 * Builds a themed alert dialog with a title, a message, negative and positive buttons, and an
 * optional neutral skip button. Callers either pass their own listeners and labels or rely on
 * built-in handlers: the negative button dismisses and may finish the activity, while the positive
 * and neutral buttons dismiss and call showLockout or hideLockout on an optional LockView. The
 * strings and the neutral flag are written to the saved state and read back in onCreateDialog, and
 * show skips a second dialog with the same tag.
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
import com.lanrilor.login.ui.views.LockView;

public class ConfirmDialogFragment extends DialogFragment
{
    private String message;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener positiveListener;
    private String title;
    /**
     * Optional; when null, the default positive and neutral buttons only dismiss the dialog.
     */
    private LockView hostCallback = null;
    private boolean finishOnDismiss;
    private boolean showNeutralButton;
    private String positiveLabel;
    private String negativeLabel;

    public ConfirmDialogFragment()
    {
        super();
    }

    public ConfirmDialogFragment(String title, String message, DialogInterface.OnClickListener positiveListener, String positiveLabel, DialogInterface.OnClickListener negativeListener, String negativeLabel)
    {
        super();
        this.title = title;
        this.message = message;
        this.negativeListener = negativeListener;
        this.negativeLabel = negativeLabel;
        this.positiveListener = positiveListener;
        this.positiveLabel = positiveLabel;
    }

    /**
     * Leaves both listeners null, so the dialog uses the default buttons; finishOnDismiss decides
     * whether the default negative button also finishes the host activity.
     */
    public ConfirmDialogFragment(String title, String message, boolean finishOnDismiss)
    {
        this.title = title;
        this.message = message;
        this.finishOnDismiss = finishOnDismiss;
    }

    public ConfirmDialogFragment(String title, String message, boolean finishOnDismiss, boolean showNeutralButton)
    {
        this(title, message, finishOnDismiss);
        this.showNeutralButton = showNeutralButton;
    }

    public void setHostCallback(LockView hostCallback)
    {
        this.hostCallback = hostCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Keys absent from the bundle read back as null, which the empty checks below treat as no
        // message or title. Listeners, hostCallback and finishOnDismiss are not in the bundle and
        // keep whatever the fields hold.
        if (savedInstanceState != null)
        {
            this.message = savedInstanceState.getString("MessageResourceId");
            this.title = (savedInstanceState.getString("title"));
            this.showNeutralButton = (savedInstanceState.getBoolean("skip"));
            this.positiveLabel = savedInstanceState.getString("PositiveButtonLabel");
            this.negativeLabel = savedInstanceState.getString("NegativeButtonLabel");
        }
        AlertDialog.Builder builder;
        TypedValue alertDialogTheme = new TypedValue();
        // The custom style is used only when the current theme defines the alertDialogTheme
        // attribute.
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
        if (negativeListener != null)
        {
            // An empty or null custom label falls back to the default negative text. The default
            // button below always uses that resource label, whatever negativeLabel holds.
            builder.setNegativeButton(TextUtils.isEmpty(negativeLabel) ? getString(AppResources.ComplianceErrorCodes.negative_button) : negativeLabel
                    , negativeListener);
        }
        else
        {
            builder.setNegativeButton(AppResources.ComplianceErrorCodes.negative_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    if (finishOnDismiss)
                    {
                        getActivity().finish();
                    }
                }
            });
        }

        // Same label fallback as the negative button, using the default positive text.
        if (positiveListener != null)
        {
            builder.setPositiveButton(TextUtils.isEmpty(positiveLabel) ? getString(AppResources.ComplianceErrorCodes.positive_button) : positiveLabel
                    , positiveListener);
        }
        else
        {
            builder.setPositiveButton(AppResources.ComplianceErrorCodes.positive_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    if (hostCallback != null)
                    {
                        hostCallback.showLockout();
                    }
                }
            });
        }
        if (showNeutralButton)
        {
            builder.setNeutralButton(AppResources.ComplianceErrorCodes.skip_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    if (hostCallback != null)
                    {
                        hostCallback.hideLockout();
                    }
                }
            });
        }

        // Copies the fragment's cancelable flag onto the builder, so a non-cancelable fragment
        // also yields a non-cancelable dialog.
        if (!isCancelable())
        {
            builder.setCancelable(false);
        }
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
            outState.putString("title", this.title);
        }
        // The labels and the neutral flag are written even when empty or false, unlike the message
        // and title.
        outState.putBoolean("skip", showNeutralButton);
        outState.putString("PositiveButtonLabel", positiveLabel);
        outState.putString("NegativeButtonLabel", negativeLabel);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {

        // A show call whose tag is already in the manager is ignored, so repeated calls give only
        // one dialog.
        if (manager.findFragmentByTag(tag) == null)
        {
            super.show(manager, tag);
        }
    }
}
