package com.solrafen.snappii.utils;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.adapters.InputHistoryItemAdapter;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * Keeps each control's entered texts in the user settings, newest first, and offers them in the
 * control's history list.
 */
public class InputHistoryManager {

	/**
	 * Gives the view an adapter over the stored history; removing an item there also removes it from
	 * the store.
	 */
	public static void setInputHistory(final String controlId, final HasInputHistory view) {
		Context context = view instanceof View ? ((View) view).getContext() : SnappiiApplication.getContext();
		InputHistoryItemAdapter adapter = new InputHistoryItemAdapter(context,
				PreferencesDelegate.getInstance().getHistoryForControl(controlId));
		adapter.setOnRemoveItemListener(new InputHistoryItemAdapter.onRemoveItemListener() {
			@Override
			public void itemRemoved(InputHistoryItemAdapter adapter, int position) {
				String item = adapter.getItem(position).toString();
				view.removeHistoryItem(position);
				List<String> history = PreferencesDelegate.getInstance().getHistoryForControl(controlId);
				history.remove(item);
				PreferencesDelegate.getInstance().setHistoryForControl(controlId, history);
			}
		});
		view.setHistoryAdapter(adapter);
	}

	/**
	 * Records the view's current text and shows it first in its list.
	 */
	public static void addInputHistory(String controlId, HasInputHistory view) {
		String value = view.getCurrentValue();
		if (StringUtils.isNotBlank(value)) {
			addToHistory(controlId, value);
			List<String> shown = view.getHistoryItems();
			int position = shown.indexOf(value);
			if (position >= 0) {
				view.removeHistoryItem(position);
			}
			view.addHistoryItem(value);
		}
	}

	/**
	 * Puts the text first in the control's stored history, without repeating it.
	 */
	public static void addToHistory(String controlId, String value) {
		List<String> history = PreferencesDelegate.getInstance().getHistoryForControl(controlId);
		history.remove(value);
		history.add(0, value);
		PreferencesDelegate.getInstance().setHistoryForControl(controlId, history);
	}
}
