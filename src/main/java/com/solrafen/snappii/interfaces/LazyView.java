/*
 * A view whose value is handed over later through a LazyValueCallback, not returned directly.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.LazyValueCallback;

public interface LazyView {
	void getLazyValue(LazyValueCallback callback);
}
