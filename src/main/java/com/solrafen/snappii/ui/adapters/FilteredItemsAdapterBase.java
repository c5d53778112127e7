/*
 * Filters a list of items through Android's Filter, leaving the match test to subclasses via
 * isItemSatisfyFilter. It holds the caller's list as the full set, shows a separate filteredItems
 * list, and while a filter is active maps shown positions to full-list indexes in
 * filteredToRealMap. Every add or remove edits the full list under the lock and then reruns the
 * last filter string, so the shown list updates only once the filter publishes its results.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class FilteredItemsAdapterBase<T> extends BaseAdapter implements Filterable {


    /**
     * The list passed to the constructor, not a copy, so its owner sees every add and remove.
     */
    private List<T> items;
    private boolean isFiltered = false;
    private String filterString = "";
    /**
     * What getCount and getItem read; replaced only in publishResults.
     */
    private ArrayList<T> filteredItems;
    private Filter filter;
    protected HashMap<Integer,Integer> filteredToRealMap;
    protected Context context;

    /**
     * Guards the full list and the map, since Filter runs performFiltering off the main thread.
     */
    private Object locker;

    private boolean canBeFiltered = true; //used to prevent from filtering, while not all items are loaded into adapter


    public FilteredItemsAdapterBase(Context context, List<T> objects) {
        this.filteredToRealMap = new HashMap<Integer, Integer>();
        this.locker = new Object();
        this.context = context;
        this.items = objects;
        filteredItems = new ArrayList<T>(objects);
    }


    public List<T> getNonFilteredItems() {
        synchronized (locker) {
            return new ArrayList<T>(items);
        }
    }

    public void add(T newItem) {
        synchronized (locker) {
            items.add(newItem);
        }
        applyFilter();
    }

    public void add(int position, T newItem) {
        synchronized (locker) {
            items.add(position, newItem);
        }
        applyFilter();
    }

    public void remove(T item) {
        synchronized (locker) {
            items.remove(item);
        }
        applyFilter();
    }

    public void remove(int position) {
        synchronized (locker) {
            // When filtered, the shown position is mapped to its full-list index first; e.g. if
            // shown row 0 is full index 4, item 4 is removed.
            items.remove(isFiltered ?  filteredToRealMap.get(position).intValue() : position);
        }
        applyFilter();
    }

    public int getCount() {
        return filteredItems.size();
    }

    public Object getItem(int i) {
        return filteredItems.get(i);
    }

    public long getItemId(int i) {
        // Ids are shown positions, so they change whenever the filter does.
        return i;
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemsFilter();
        }
        return filter;
    }

    public void setCanBeFiltered(boolean canBeFiltered) {
        // While false, any filter string returns the full list and isFiltered stays false.
        this.canBeFiltered = canBeFiltered;
    }

    private void applyFilter() {
        // Reruns the stored string, not a new query; an empty string yields the full list.
        getFilter().filter(filterString);
    }


    /**
     * Receives the lowercased query; return true to keep the item.
     */
    public abstract boolean isItemSatisfyFilter(T item, String filterString);


    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            if (items == null) {
                synchronized (locker) {
                    items = new ArrayList<T>(filteredItems);
                }
            }

            if (charSequence == null || charSequence.length() == 0 || !canBeFiltered) {
                // no filter implemented we return all the list

                synchronized (locker) {
                    ArrayList<T> list = new ArrayList<T>(items);
                    results.values = list;
                    results.count = list.size();
                }
            } else {

                // We implement here the filter logic
                String prefixString = charSequence.toString().toLowerCase();

                // Works on a copy so the full list may change during the loop.
                final List<T> tempMList = getNonFilteredItems();
                final int count = tempMList.size();
                final ArrayList<T> newFilteredList = new ArrayList<T>(count);

                for (int i = 0; i < count; i++) {
                    T item = tempMList.get(i);

                    boolean matched = isItemSatisfyFilter( item,  prefixString);

                    if (matched) {
                        newFilteredList.add(item);
                        synchronized (locker) {
                            // Shown index to full index; e.g. if items 1 and 3 match, the map gets
                            // 0 to 1 and 1 to 3.
                            filteredToRealMap.put(newFilteredList.size() - 1, i);
                        }
                    }
                }

                // set the Filtered result to return
                results.values = newFilteredList;
                results.count = newFilteredList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            filteredItems = (ArrayList<T>) filterResults.values;
            // The query is stored here so later add and remove calls reuse it.
            filterString = charSequence == null ? "" : charSequence.toString();
            isFiltered = filterString.length() > 0 && canBeFiltered;
            // An empty result invalidates the data set instead of reporting a change.
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

        }
    }


}
