/*
 * Carries one command to another process as a Parcelable: a type string, a numeric id and a JSON
 * payload. Requests built from a type and payload take their id from a counter shared by the whole
 * process. Requests rebuilt from a Parcel keep the sender's id. Writing and reading must keep the
 * same field order: string, long, string.
 */
package com.pelrara.android.common.mdm;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

public class ICSRequest implements Parcelable
{
    public String commandType;
    public long commandId;
    public String commandJson;

    /**
     * Shared by all instances; incrementAndGet updates it atomically across threads, so the first
     * request gets id 1, the next 2, and so on.
     */
    static private AtomicLong idCounter = new AtomicLong();

    public ICSRequest(Parcel source)
    {
        readFromParcel(source);
    }

    public ICSRequest(String commandType, String commandJson)
    {
        this.commandType = commandType;
        commandId = idCounter.incrementAndGet();
        this.commandJson = commandJson;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(commandType);
        dest.writeLong(commandId);
        dest.writeString(commandJson);
    }

    private void readFromParcel(Parcel source)
    {
        // Parcel reads are positional, so this order must match writeToParcel exactly.
        commandType = source.readString();
        commandId = source.readLong();
        commandJson = source.readString();
    }

    public static final Creator<ICSRequest> CREATOR = new Creator<ICSRequest>()
    {
        public ICSRequest createFromParcel(Parcel source)
        {
            return new ICSRequest(source);
        }

        public ICSRequest[] newArray(int size)
        {
            return new ICSRequest[size];
        }
    };

	@Override
	public String toString() {
		return "[commandType=" + commandType + ", commandId=" + commandId + ", commandJson=" + commandJson + "]";
	}
}
