// Stand-in for the GCM client GCMBaseIntentService: every intent handed to the service is a message for onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		onMessage(getApplicationContext(), intent);
	}

	protected abstract void onMessage(Context context, Intent intent);
}
