/*
 * Single-method callback through which an SValue is handed over once it has been obtained.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.values.SValue;

public interface LazyValueCallback {
    void onValueReceived(SValue value);
}
