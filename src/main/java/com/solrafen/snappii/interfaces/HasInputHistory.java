/*
 * Contract for an input control that keeps a history of earlier entries: the history can be
 * switched on or off, an adapter attached, items added or removed by position, and the current
 * value read.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.adapters.FilteredItemsAdapterBase;

import java.util.List;

public interface HasInputHistory {
	void setHistoryEnabled(boolean isHistoryEnabled);

	boolean isHistoryEnabled();

	void setHistoryAdapter(FilteredItemsAdapterBase adapter);

	List<String> getHistoryItems();

	void addHistoryItem(String item);

	void removeHistoryItem(int itemPosition);

	String getCurrentValue();
}
