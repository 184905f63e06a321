/*
 * Carries the reply to a command back from the service as a Parcelable: an int response code, the
 * id of the command it answers and a JSON body. The only constructor takes a Parcel, so instances
 * are only built by unparceling.
 */
package com.pelrara.android.common.mdm;

import android.os.Parcel;
import android.os.Parcelable;

public class ICSResponse implements Parcelable
{
    public int responseCode;
    public long commandId;
    public String responseJson;

    public ICSResponse(Parcel source)
    {
        readFromParcel(source);
    }

    public int describeContents()
    {
        return 0;
    }

    public int getResponseCode()
    {
    	return responseCode;
    }
    
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(responseCode);
        dest.writeLong(commandId);
        dest.writeString(responseJson);
    }

    /**
     * Reads in the same order writeToParcel writes, int then long then string, since Parcel reads
     * are positional.
     */
    private void readFromParcel(Parcel source)
    {
        responseCode = source.readInt();
        commandId = source.readLong();
        responseJson = source.readString();
    }

    public static final Creator<ICSResponse> CREATOR = new Creator<ICSResponse>()
    {
        public ICSResponse createFromParcel(Parcel source)
        {
            return new ICSResponse(source);
        }

        public ICSResponse[] newArray(int size)
        {
            return new ICSResponse[size];
        }
    };

	@Override
	public String toString() {
		return "[responseCode=" + responseCode + ", commandId=" + commandId + ", responseJson=" + responseJson + "]";
	}
}
