package com.solrafen.snappii.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is linked, so no banner or interstitial is ever
 * shown and the banner place stays hidden.
 */
public class SAds {

	private static final String TAG = SAds.class.getSimpleName();

	public static void showBanner(LinearLayout layout, String adUnitId) {
		Log.d(TAG, "No banner ad in flavour " + BuildConfig.FLAVOR + ": " + adUnitId);
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	public static void showInterstitial(Activity activity, String adUnitId) {
		Log.d(TAG, "No interstitial ad in flavour " + BuildConfig.FLAVOR + ": " + adUnitId);
	}

	public static void resume() {
	}

	public static void pause() {
	}

	public static void destroy() {
	}
}
