/*
 * Shows a bottom-sheet dialog that lists a helpdesk phone number and email address, and turns a
 * tap on either row into a dialer or email-composer launch. onCreateDialog builds the content
 * view, whose RecyclerView uses SupportSettingsAdapter with this fragment as the row click
 * listener. onClick maps the tapped row's adapter position to the pair read fresh from
 * SDKDataModelImpl: position 0 uses its second element as the phone number and position 1 uses its
 * first element as the email address. onResume narrows the dialog on tablet-class devices. The
 * action button shows a progress state for two seconds and then a snackbar message.
 */
package com.lanrilor.login.ui.settings.supportsettings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanrilor.core.AppResources;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.pair.CredentialPair;
import com.lanrilor.simplifiedenrollment.views.AWPreferenceProgressButton;
import com.lanrilor.util.DeviceUtil;

public class HelpdeskBottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener
{
    /**
     * Kept so onClick can map a tapped row view back to its adapter position; it is set in
     * createContentView, so onClick relies on the dialog having been built first.
     */
    private RecyclerView recyclerView;

    private View createContentView()
    {
        View contentView = LayoutInflater.from(getContext()).inflate(AppResources.Layout.helpdesk_bottom_sheet, null);
        recyclerView = (RecyclerView) contentView.findViewById(AppResources.Id.helpdesk_list);
        recyclerView.setAdapter(new SupportSettingsAdapter(getContext(), this));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        TextView title = (TextView) contentView.findViewById(AppResources.Id.helpdesk_title);
        title.setText(AppResources.ComplianceErrorCodes.helpdesk_title);
        final View contentViewFinal = contentView;
        ((AWPreferenceProgressButton) contentView.findViewById(AppResources.Id.helpdesk_action_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((AWPreferenceProgressButton)v).setProgressing(true);
                // The Handler binds to the thread running onClick, the UI thread, so the delayed
                // Runnable may touch views; after 2000 ms the button stops progressing and a long
                // snackbar anchored on the content view shows the message.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((AWPreferenceProgressButton)v).setProgressing(false);
                        Snackbar.make(contentViewFinal, AppResources.ComplianceErrorCodes.helpdesk_action_message, Snackbar.LENGTH_LONG).show();
                    }
                }, 2000);
            }
        });
        return contentView;
    }

    private void updateDialogWidth() {
        // Only the TABLET9 device type is resized; every other device keeps the bottom sheet's
        // default window layout.
        if (DeviceUtil.getDeviceType(getContext()).equals(DeviceUtil.DeviceType.TABLET9)) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // 328 dp converted to pixels and rounded up, e.g. density 2.0 gives 656 px and density
            // 1.5 gives 492 px.
            int widthPref = (int) Math.ceil(328.0f * dm.density);
            // Takes the smaller of screen width and preferred width, so a 600 px wide screen with
            // a 656 px preference gets 600; the height always fills the parent.
            int finalWidth = dm.widthPixels < widthPref ? dm.widthPixels : widthPref;
            getDialog().getWindow().setLayout(finalWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Returns RecyclerView.NO_POSITION (-1) when the view is not a current child, which
        // matches neither branch below, so the tap does nothing.
        int position = recyclerView.getChildAdapterPosition(v);
        CredentialPair settings = new SDKDataModelImpl().getCredentialPair();
        Context context = v.getContext();
        // With an empty phone number the tap is ignored; the adapter shows a placeholder text for
        // that row instead.
        if (position == 0 && !TextUtils.isEmpty(settings.second)) {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + settings.second));
            // When no installed app handles the intent, nothing is started and the sheet stays
            // open; the sheet is dismissed only after a successful launch.
            if (phoneIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(phoneIntent);
                dismiss();
            }
        } else if (position == 1 && !TextUtils.isEmpty(settings.first)) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + settings.first));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, settings.first);
            // Subject is the package name, a colon and space, then the localized email_subject
            // string.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + ": " + context.getString(AppResources.ComplianceErrorCodes.email_subject));
            if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(emailIntent);
                dismiss();
            }
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(createContentView());
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateDialog runs before onResume, so getDialog() inside updateDialogWidth returns the
        // built dialog with its window.
        updateDialogWidth();
    }
}
