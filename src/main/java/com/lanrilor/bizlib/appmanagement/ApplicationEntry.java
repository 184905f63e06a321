/*
 * A Parcelable description of an application entry with public fields and a fixed ordering.
 * writeToParcel and readFromParcel handle the fields in the same sequence, so a change to one must
 * be matched in the other. Label, name and identifier start as empty strings. ORDERING compares by
 * identifier when both are non-null, and otherwise by name and then by trimmed label; equals
 * delegates to ORDERING, while hashCode uses the identifier or the name.
 */
package com.lanrilor.bizlib.appmanagement;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class ApplicationEntry implements Parcelable {
  public static final Parcelable.Creator<ApplicationEntry> CREATOR = new Parcelable.Creator<ApplicationEntry>()
  {
    public ApplicationEntry createFromParcel(Parcel source) {
      return new ApplicationEntry(source);
    }

    public ApplicationEntry[] newArray(int size) {
      return new ApplicationEntry[size];
    }
  };
  public static final Comparator<ApplicationEntry> ORDERING = new Comparator<ApplicationEntry>() {
    public int compare(ApplicationEntry entry1, ApplicationEntry entry2)
    {
      // With identifiers "a" and "b" the result is negative whatever the names are. If either
      // identifier is null, equal names "x" fall through to labels " y" and "y", which compare
      // equal after trimming. A null name or label on this path throws NullPointerException.
      return entry1.identifier != null && entry2.identifier != null ?
          entry1.identifier.compareTo(entry2.identifier) :
          entry1.name.compareTo(entry2.name) == 0 ?
              entry1.label.trim().compareTo(entry2.label.trim()) : entry1.name.compareTo(entry2.name);
    }
  };
  public int order;
  public int type = 0;
  public int size = 0;
  public String label = "";
  public String name = "";
  public String identifier = "";
  public boolean enabled = true;
  public int priority = 5;
  public String description = "";
  public String iconUrl;

  public ApplicationEntry() {
  }

  public ApplicationEntry(Parcel in)
  {
    readFromParcel(in);
  }

  private void readFromParcel(Parcel in) {
    type = in.readInt();
    size = in.readInt();
    label = in.readString();
    name = in.readString();
    identifier = in.readString();
    // enabled is carried as a single byte, 1 or 0, matching writeToParcel.
    enabled = in.readByte() != 0;
    priority = in.readInt();
    description = in.readString();
    order = in.readInt();
    iconUrl = in.readString();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type);
    dest.writeInt(size);
    dest.writeString(label);
    dest.writeString(name);
    dest.writeString(identifier);
    dest.writeByte((byte)(enabled ? 1 : 0));
    dest.writeInt(priority);
    dest.writeString(description);
    dest.writeInt(order);
    dest.writeString(iconUrl);
  }

  public boolean equals(Object o) {
    // Entries whose ORDERING comparison returns 0 count as equal, even when their other fields
    // differ.
    return (this == o) || ((o instanceof ApplicationEntry)
        && 0 == ORDERING.compare(this, (ApplicationEntry)o));
  }

  public int hashCode() {
    return this.identifier != null ? this.identifier.hashCode() : this.name == null ? 0 : this.name.hashCode();
  }

  public String toString() {
    return "ApplicationEntry {name: " + this.name + ", identifier: " + this.identifier + "}";
  }
}
