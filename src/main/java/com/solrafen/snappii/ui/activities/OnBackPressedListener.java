package com.solrafen.snappii.ui.activities;

/**
 * Lets a component handle a back press before the default behaviour runs.
 */
public interface OnBackPressedListener {
    /**
     * Called on activity back press
     * @return true, if event was consumed
     *         false, if event was not consumed -> must be processed further by system
     */
    boolean onBackPressed();
}
