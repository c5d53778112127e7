/*
 * A single back-press callback that returns a boolean to its caller.
 */
package com.solrafen.snappii.ui.view;

public interface BackButtonListener {
    boolean onBackButtonPressed();
}
