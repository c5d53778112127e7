/*
 * Callback fired once an image has finished loading in the view.
 */
package com.solrafen.snappii.interfaces;

public interface SImageViewListener {
	void onImageLoaded();
}
