/*
 * Host-activity callback reporting whether the preview app bar is fully expanded.
 */
package com.solrafen.snappii.preview;

interface OnAppBarFullyExpanded {
    public boolean isExpandedShowing();
    public void onExpandedShowing(boolean isExpanded);
}
