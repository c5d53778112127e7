/*
 * Callback that receives the from and to positions of a drop.
 */
package com.solrafen.snappii.ui.view.draganddrop;

public interface DropListener {
    void onDrop(int from, int to);
}
