package com.solrafen.snappii;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: the Play services app that a device has installed. Under Robolectric there is none, so this shadow
 * answers the library's device check as an up-to-date device would; the app's own check runs as written.
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesOnHost {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
