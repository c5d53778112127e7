package com.solrafen.snappii.utils;

import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.ui.view.LazyValueCallback;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the values that lazy views hand over only on request into the form value, then runs the
 * callback once all of them have arrived.
 */
public class LazyViewsProcessor {

	public static void process(List<SView> views, final SFormValue formValue, final Runnable callback) {
		final List<LazyView> lazyViews = new ArrayList<LazyView>();
		for (SView view : views) {
			if (view instanceof LazyView) {
				lazyViews.add((LazyView) view);
			}
		}
		if (lazyViews.isEmpty()) {
			callback.run();
			return;
		}
		final int[] pending = {lazyViews.size()};
		for (LazyView view : lazyViews) {
			view.getLazyValue(new LazyValueCallback() {
				@Override
				public void onValueReceived(SValue value) {
					if (value != null) {
						formValue.addControlValue(value);
					}
					pending[0]--;
					if (pending[0] == 0) {
						callback.run();
					}
				}
			});
		}
	}
}
