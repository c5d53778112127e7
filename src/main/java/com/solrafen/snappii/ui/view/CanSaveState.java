/*
 * Two calls: one writes state into a StateBundle, and the other reads it back.
 */
package com.solrafen.snappii.ui.view;

public interface CanSaveState {
    void saveState(StateBundle stateBundle);

    void restoreState(StateBundle stateBundle);
}
