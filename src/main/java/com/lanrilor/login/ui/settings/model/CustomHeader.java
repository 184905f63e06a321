/*
 * Describes one settings row that can be parcelled and inflated into a clickable view. Title and
 * subtitle come from either a resource id or a literal, and a non-zero resource id wins.
 * createView inflates the layout named by getLayoutResId, binds this header to it and sends clicks
 * to the registered HeaderClickListener. Subclasses swap the layout and append their own fields to
 * the parcel after the ones written here.
 */
package com.lanrilor.login.ui.settings.model;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.settings.views.SdkHeaderView;
import com.lanrilor.util.HashUtils;

public class CustomHeader implements Parcelable, View.OnClickListener {
    public CharSequence title;
    public CharSequence subtitle;
    public int titleResId;
    public int subtitleResId;
    public String className;
    public Bundle extras;
    public Intent intent;
    public Bundle intentExtras;
    public int styleResId;
    /**
     * extraFlags, disabled and the click listener are not written to the parcel, so a header
     * rebuilt from a parcel has them at their defaults.
     */
    public int extraFlags;
    public boolean disabled;
    private HeaderClickListener clickListener;
    public static final Creator<CustomHeader> CREATOR = new Creator<CustomHeader>() {
        @Override
        public CustomHeader createFromParcel(Parcel parcel) {
            return new CustomHeader(parcel);
        }

        @Override
        public CustomHeader[] newArray(int i) {
            return new CustomHeader[i];
        }
    };

    public CustomHeader() {
    }

    /**
     * Used by CREATOR. readFromParcel must read fields in exactly the order writeToParcel writes
     * them, because a parcel carries no field names.
     */
    CustomHeader(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Overridable hook. createView casts the inflated root to SdkHeaderView, so any layout
     * returned here needs such a view at its root.
     */
    protected int getLayoutResId() {
        return AppResources.layouts.sdkHeader;
    }

    public View createView(LayoutInflater inflater, ViewGroup parent) {
        SdkHeaderView view = (SdkHeaderView) inflater.inflate(getLayoutResId(), parent, false);
        view.bind(this);
        // A disabled header gets no listener, so onClick never fires for it.
        if (disabled) {
            view.setClickable(false);
        } else {
            view.setOnClickListener(this);
        }
        return view;
    }

    public CharSequence getTitle(Resources resources) {
        return titleResId != 0 ? resources.getText(titleResId) : title;
    }

    public void readFromParcel(Parcel in) {
        titleResId = in.readInt();
        title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        subtitleResId = in.readInt();
        subtitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        styleResId = in.readInt();
        className = in.readString();
        extras = in.readBundle();
        // Reads the marker written by writeToParcel. On 0 no intent follows and the field keeps
        // its current value.
        if (in.readInt() != 0) {
            intent = Intent.CREATOR.createFromParcel(in);
        }
        intentExtras = in.readBundle();
    }

    public void setClickListener(HeaderClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public HeaderClickListener getClickListener() {
        return clickListener;
    }

    public CharSequence getSubtitle(Resources res) {
        return subtitleResId != 0 ? res.getText(subtitleResId) : subtitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Comparing classes keeps a CustomHeader from being equal to a subclass instance that has
        // the same base fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        CustomHeader that = (CustomHeader) obj;

        // Compares only these seven fields and ignores extras, intentExtras, extraFlags, disabled
        // and the listener. hashCode hashes the same seven fields, which keeps the two consistent.
        return titleResId == that.titleResId &&
                subtitleResId == that.subtitleResId &&
                styleResId == that.styleResId &&
                HashUtils.areEqual(title, that.title) &&
                HashUtils.areEqual(subtitle, that.subtitle) &&
                HashUtils.areEqual(className, that.className) &&
                HashUtils.areEqual(intent, that.intent);
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(titleResId, subtitleResId, styleResId, title, subtitle, className, intent);
    }

    @Override
    public void onClick(View v) {
        // A click that arrives before a listener is set is dropped silently.
        if (clickListener != null) {
            clickListener.onHeaderClick(this);
        }
    }

    public interface HeaderClickListener {
        void onHeaderClick(CustomHeader header);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(titleResId);
        TextUtils.writeToParcel(title, dest, flags);
        dest.writeInt(subtitleResId);
        TextUtils.writeToParcel(subtitle, dest, flags);
        dest.writeInt(styleResId);
        dest.writeString(className);
        dest.writeBundle(extras);

        // Marker telling readFromParcel whether an intent follows
        if (intent != null) {
            dest.writeInt(1);
            intent.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        dest.writeBundle(intentExtras);
    }
}
