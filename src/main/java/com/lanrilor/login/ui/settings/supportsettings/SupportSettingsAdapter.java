/*
 * Supplies the helpdesk sheet's two fixed rows, phone at position 0 and email at position 1, from
 * a CredentialPair whose second element is the phone and first is the email. The constructor
 * creates a presenter and attaches itself, which delivers the stored pair at once and starts a
 * remote refresh; a successful refresh later arrives through onSettingsChanged and rebinds every
 * row. Each row's click goes to the listener passed in, which decides what a tap does.
 */
package com.lanrilor.login.ui.settings.supportsettings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrilor.core.AppResources;
import com.lanrilor.sdk.context.awsdkcontext.pair.CredentialPair;

class SupportSettingsAdapter extends RecyclerView.Adapter implements SupportSettingsView
{
    static class SupportSettingsViewHolder extends RecyclerView.ViewHolder
    {
        ImageView icon;
        TextView text;

        SupportSettingsViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(AppResources.Id.helpdesk_item_icon);
            text = (TextView) itemView.findViewById(AppResources.Id.helpdesk_item_text);
        }
    }

    private CredentialPair settings;
    private final SupportSettingsPresenter presenter;
    private final View.OnClickListener clickListener;

    SupportSettingsAdapter(Context context, View.OnClickListener clickListener)
    {
        presenter = new SupportSettingsPresenterImpl(context);
        // attachView calls onSettingsChanged synchronously, so presenter must already be assigned
        // here; the notifyDataSetChanged it triggers runs before any RecyclerView observes this
        // adapter.
        presenter.attachView(this);
        settings = presenter.getSettings();

        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public SupportSettingsViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(AppResources.Layout.helpdesk_item, parent, false);
        // Every row shares one listener, which tells rows apart by their adapter position rather
        // than by the view.
        itemView.setOnClickListener(clickListener);
        SupportSettingsViewHolder vh = new SupportSettingsViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((SupportSettingsViewHolder) holder, position);
    }

    public void bind(SupportSettingsViewHolder holder, int position)
    {
        // Positions other than 0 and 1 are left unbound; getItemCount returns 2, so none occur.
        if (position == 0) {
            bindPhone(holder);
        } else if (position == 1) {
            bindEmail(holder);
        }
    }

    private void bindPhone(SupportSettingsViewHolder holder)
    {
        holder.icon.setImageResource(AppResources.DrawableResources.ic_phone);
        // Null or empty phone shows the helpdesk_no_phone placeholder instead of a blank row.
        if (TextUtils.isEmpty(settings.second)) {
            holder.text.setText(AppResources.ComplianceErrorCodes.helpdesk_no_phone);
        } else {
            holder.text.setText(settings.second);
        }
    }

    private void bindEmail(SupportSettingsViewHolder holder)
    {
        holder.icon.setImageResource(AppResources.DrawableResources.ic_email);
        if (TextUtils.isEmpty(settings.first)) {
            holder.text.setText(AppResources.ComplianceErrorCodes.helpdesk_no_email);
        } else {
            holder.text.setText(settings.first);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at two even when values are missing; missing values appear as placeholder rows.
        return 2;
    }

    @Override
    public void onSettingsChanged(CredentialPair settings) {
        // Ignores the argument and rereads the model; on the presenter's success path the model
        // was just updated with that same pair, so both agree.
        this.settings = presenter.getSettings();
        notifyDataSetChanged();
    }
}
