/*
 * Contract for views that can return to their default value.
 */
package com.solrafen.snappii.ui.view;

public interface SCanBeReseted {
    void reset();
}
