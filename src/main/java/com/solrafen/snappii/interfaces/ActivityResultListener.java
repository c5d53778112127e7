/*
 * Contract pairing a no-argument launch request with Android's activity result callback.
 */
package com.solrafen.snappii.interfaces;

import android.content.Intent;

public interface ActivityResultListener {
    void startActivityForResult();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
