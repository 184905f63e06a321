/*
 * Parcelable holder for a method's name, descriptor, parameters and aliases, rebuilt from a Parcel
 * in the order it was written.
 */
package com.lanrilor.sdk.aidl.oem;

import android.os.Parcel;
import android.os.Parcelable;

public class OEMMethod implements Parcelable {
	public String name;
	public String descriptor;
	public String[] parameters = EMPTY;
	public String[] aliases = EMPTY;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.name);
		// Null descriptor and arrays are written as an empty string or EMPTY, so a rebuilt copy
		// has non-null values for them; name is written as is.
		out.writeString(this.descriptor != null ? this.descriptor : "");
		out.writeStringArray(this.parameters != null ? this.parameters : EMPTY);
		out.writeStringArray(this.aliases != null ? this.aliases : EMPTY);
	}

	/**
	 * Static fields are set at class loading, before any instance exists, so the field
	 * initializers above already see this array.
	 */
	public static final String[] EMPTY = new String[0];
	public static final Parcelable.Creator<OEMMethod> CREATOR 
		= new Parcelable.Creator<OEMMethod>() {
			public OEMMethod createFromParcel(Parcel in) {
				OEMMethod m = new OEMMethod();
				m.name = in.readString();
				m.descriptor = in.readString();
				m.parameters = in.createStringArray();
				m.aliases = in.createStringArray();
				return m;
			}
			public OEMMethod[] newArray(int size) {
				return new OEMMethod[size];
			}
	};
}
