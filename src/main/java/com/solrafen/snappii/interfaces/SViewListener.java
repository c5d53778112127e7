/*
 * Listener for value changes on an SView; wantReceive reports whether it wants them.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

public interface SViewListener {
	/**
	 * No-op listener that declines all changes and ignores any that reach it.
	 */
	SViewListener DUMMY = new SViewListener() {
		@Override
		public boolean wantReceive() {
			return false;
		}

		@Override
		public void onValueChanged(SView view) {
		}
	};

	boolean wantReceive();

	void onValueChanged(SView view);
}
