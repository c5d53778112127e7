/*
 * Base for work items that travel as a Parcelable; execute is final and only forwards to
 * doExecute, while cancel sets a volatile flag that a subclass can poll.
 */
package com.solrafen.snappii.service;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.ResultReceiver;

public abstract class ServiceTask implements Parcelable {

    protected volatile boolean cancelled = false;

    public final void execute(Intent intent, Context context, ResultReceiver receiver) {
        doExecute(intent, context, receiver);
    }

    protected abstract void doExecute(Intent intent, Context context, ResultReceiver receiver);

    public synchronized void cancel() {
        cancelled = true;
    }

}
