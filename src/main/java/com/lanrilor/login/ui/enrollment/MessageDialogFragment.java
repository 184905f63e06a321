/*
 * Shows a non-cancelable dialog whose only content is a text view holding a string resource.
 * newInstance puts the resource id in the arguments, onCreate copies it into messageResId, and
 * onCreateDialog inflates the message layout and sets the text. Without arguments, the default
 * message resource is shown.
 */
package com.lanrilor.login.ui.enrollment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanrilor.core.AppResources;

public class MessageDialogFragment extends DialogFragment
{
    private int messageResId = AppResources.ComplianceErrorCodes.default_message;

    public MessageDialogFragment()
    {
        // Set in the constructor so every instance, including one the framework recreates, cannot
        // be dismissed by back press or outside touch.
        this.setCancelable(false);
    }

    public static MessageDialogFragment newInstance(int messageId)
    {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle fragArgs = new Bundle();
        fragArgs.putInt("MessageResourceId", messageId);
        fragment.setArguments(fragArgs);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle localBundle = getArguments();
        if (localBundle != null)
        {
            // getInt returns 0 when the key is missing from the arguments, and that 0 replaces the
            // default id.
            messageResId = localBundle.getInt("MessageResourceId");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder;
        TypedValue alertDialogTheme = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(AppResources.attr.alertDialogTheme, alertDialogTheme, true))
        {
            builder = new AlertDialog.Builder(getActivity(), AppResources.style.alert_dialog_style);
        }
        else
        {
            builder = new AlertDialog.Builder(getActivity());
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the builder, not a container, hosts the view.
        View messageView = inflater.inflate(AppResources.layout.message_dialog, null);
        ((TextView) messageView.findViewById(AppResources.id.dialog_message)).setText(messageResId);
        builder.setView(messageView);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the id under the same key the arguments use.
        outState.putInt("MessageResourceId", messageResId);
    }
}
