package com.solrafen.snappii.service;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

/**
 * A task that occupies its thread until it is cancelled.
 */
public class StartTrackingTask extends ServiceTask {
    public static final Parcelable.Creator<StartTrackingTask> CREATOR = new Creator<StartTrackingTask>() {
        @Override
        public StartTrackingTask createFromParcel(Parcel source) {
            // The written array is consumed but not applied, so a rebuilt task always starts with cancelled false.
            source.createBooleanArray();
            return new StartTrackingTask();
        }

        @Override
        public StartTrackingTask[] newArray(int size) {
            return new StartTrackingTask[size];
        }
    };

    /**
     * Returns only after cancel() is called on this same object.
     */
    @Override
    protected void doExecute(Intent intent, Context context, ResultReceiver receiver) {
        // busy-wait until cancel() is called
        while (!cancelled) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes cancelled as a one-element boolean array.
        dest.writeBooleanArray(new boolean[]{cancelled});
    }
}
