/*
 * Callback handed an activity result as an SBundle, answering with a boolean.
 */
package com.solrafen.snappii.ui.view;

public interface WaitActivityResult {
    boolean onActivityResult(SBundle bundle);
}
