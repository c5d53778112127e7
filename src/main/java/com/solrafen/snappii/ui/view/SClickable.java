/*
 * Contract for views that hand their taps to an SButtonListener.
 */
package com.solrafen.snappii.ui.view;

public interface SClickable {
    void setSButtonClickListener(SButtonListener listener);
}
