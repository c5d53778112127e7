/*
 * Callback contract reporting either completion with a Bundle or cancellation.
 */
package com.solrafen.snappii.interfaces;

import android.os.Bundle;

public interface DrawListener {

    public void onDrawComplete(Bundle image);
    public void onDrawCancel();
}
