package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/**
 * Runs the action bound to a button or a tab.
 */
public interface Executor {
    void execute();
}
