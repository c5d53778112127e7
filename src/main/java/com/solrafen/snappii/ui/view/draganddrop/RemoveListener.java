/*
 * Callback that receives the position of the item to remove.
 */
package com.solrafen.snappii.ui.view.draganddrop;

public interface RemoveListener {
    void onRemove(int which);
}
