/*
 * Settings row with an on/off switch whose subtitle can follow the switch state. It inflates the
 * switch layout through the base createView and keeps the resulting view, so a click can toggle it
 * before the base listener is notified. Its state-dependent subtitle ids and checked flag are
 * parcelled after the base fields.
 */
package com.lanrilor.login.ui.settings.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.settings.views.SdkHeaderSwitchView;

public class CustomSwitchHeader extends CustomHeader {
    public int uncheckedResId;
    public int checkedResId;
    public boolean checked;
    /**
     * Set only by createView, so refreshSwitch and onClick need createView to have run first.
     */
    private SdkHeaderSwitchView switchView;

    public static final Creator<CustomSwitchHeader> CREATOR = new Creator<CustomSwitchHeader>() {
        @Override
        public CustomSwitchHeader createFromParcel(Parcel parcel) {
            return new CustomSwitchHeader(parcel);
        }

        @Override
        public CustomSwitchHeader[] newArray(int i) {
            return new CustomSwitchHeader[i];
        }
    };

    public CustomSwitchHeader() {
    }

    CustomSwitchHeader(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.layouts.sdkHeaderSwitch;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        switchView = (SdkHeaderSwitchView) super.createView(inflater, parent);

        return switchView;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        uncheckedResId = in.readInt();
        checkedResId = in.readInt();
        // Any stored value other than 1 reads back as unchecked.
        checked = in.readInt() == 1;
    }

    @Override
    public CharSequence getSubtitle(Resources res) {
        // Prefer the text for the current switch state when one is set
        if (checkedResId != 0 || uncheckedResId != 0) {
            if (checked) {
                if (checkedResId != 0) return res.getString(checkedResId);
            } else if (uncheckedResId != 0) {
                return res.getString(uncheckedResId);
            }

        }
        return super.getSubtitle(res);
    }

    public void refreshSwitch() {
        switchView.toggle();
    }

    @Override
    public void onClick(View v) {
        // Toggles the view before notifying the listener, so the listener sees the new switch
        // state on the view.
        refreshSwitch();
        super.onClick(v);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(uncheckedResId);
        dest.writeInt(checkedResId);
        dest.writeInt(checked ? 1 : 0);
    }
}
