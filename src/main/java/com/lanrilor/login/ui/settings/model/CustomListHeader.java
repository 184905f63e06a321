/*
 * Settings row that offers a choice from a list and shows the chosen label as its subtitle.
 * entries holds the display labels and entryValues holds the matching stored values by index, and
 * selectedValue is matched against entryValues. Its parcel form adds both arrays and the selection
 * after the base header's fields and reads them back in that order.
 */
package com.lanrilor.login.ui.settings.model;

import android.content.res.Resources;
import android.os.Parcel;

public class CustomListHeader extends CustomHeader {
    public String[] entries;
    public String[] entryValues;
    public String selectedValue;

    public static final Creator<CustomListHeader> CREATOR = new Creator<CustomListHeader>() {
        @Override
        public CustomListHeader createFromParcel(Parcel parcel) {
            return new CustomListHeader(parcel);
        }

        @Override
        public CustomListHeader[] newArray(int i) {
            return new CustomListHeader[i];
        }
    };

    public CustomListHeader() {
    }

    CustomListHeader(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // A count of -1 marks a null array
        int count = in.readInt();
        if (count != -1) {
            entries = new String[count];
            in.readStringArray(entries);
        }
        count = in.readInt();
        if (count != -1) {
            entryValues = new String[count];
            in.readStringArray(entryValues);
        }
        selectedValue = in.readString();
    }

    @Override
    public CharSequence getSubtitle(Resources res) {
        // Relies on entries and entryValues being aligned by index. With no match it falls back to
        // the base subtitle.
        int index = getSelectedIndex();
        return index >= 0 && entries != null ? entries[index] : super.getSubtitle(res);
    }

    public int getSelectedIndex() {
        if (selectedValue != null && entryValues != null) {
            // Scans from the end, so duplicate values give the last match: for {"a","b","a"} with
            // "a" selected it returns 2.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(selectedValue)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(entries);
        dest.writeStringArray(entryValues);
        dest.writeString(selectedValue);
    }
}
