/*
 * Mutable result of a task: a success flag, an int result code and an arbitrary payload, with
 * chaining setters for the code and payload. It is Parcelable through CREATOR so it can be passed
 * in a Parcel.
 */
package com.lanrilor.core.task;

import android.os.Parcel;
import android.os.Parcelable;

public final class TaskResult implements Parcelable {
    public static final Creator<TaskResult> CREATOR = new Creator<TaskResult>() {
        @Override
        public TaskResult createFromParcel(Parcel in) {
            return new TaskResult(in);
        }

        @Override
        public TaskResult[] newArray(int size) {
            return new TaskResult[size];
        }
    };
    private Object payload;
    private int resultCode;
    private boolean success;

    public TaskResult() {
    }

    /**
     * Reads success and code in the order writeToParcel writes them. The payload written after
     * them is not read back, so it is null after unparceling.
     */
    protected TaskResult(Parcel in) {
        this.success = in.readInt() == 1;
        this.resultCode = in.readInt();
    }

    /**
     * The third argument is stored as the result code.
     */
    public TaskResult(boolean success, Object payload, int errorCode) {
        this.success = success;
        this.payload = payload;
        this.resultCode = errorCode;
    }

    public TaskResult setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public TaskResult setPayload(Object payload) {
        this.payload = payload;
        return this;
    }

    public Object getPayload() {
        return payload;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Success is encoded as 1 for true and 0 for false.
        dest.writeInt(this.success ? 1 : 0);
        dest.writeInt(this.resultCode);
        // The cast requires the payload to be null or Parcelable, and any other type throws
        // ClassCastException.
        dest.writeParcelable((Parcelable) this.payload, flags);
    }
}
