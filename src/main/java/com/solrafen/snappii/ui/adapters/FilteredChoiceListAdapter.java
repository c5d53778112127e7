/*
 * Shows a filterable list of strings with single or multiple choice, keeping checked state by each
 * item's index in the unfiltered list so checks survive filtering. filter rebuilds the displayed
 * list from the original values and fills filteredItemsMap from displayed position to original
 * index; getView, isItemChecked and getItemId all go through that map. Clicks toggle checkedStates
 * and report to a ChoicesListener, and each bind pushes the state into the host ListView, so the
 * parent passed to getView must be a ListView.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("rawtypes")
public class FilteredChoiceListAdapter extends BaseAdapter {

    /**
     * itemCheckedChanged receives the original index, not the displayed position.
     */
    public interface ChoicesListener {
        void itemCheckedChanged(FilteredChoiceListAdapter adapter, int position, boolean isChecked);
        void choicesListChanged(FilteredChoiceListAdapter adapter);
    }

    /**
     * The row layout is picked by the multiChoice flag; either one is bound as a single TextView.
     */
    private final static int MULTI_CHOICE_VIEW_ID = android.R.layout.select_dialog_multichoice;
    private final static int SINGLE_CHOICE_VIEW_ID = android.R.layout.select_dialog_singlechoice;

    private Context context;
    private LayoutInflater inflater;
    private int resource;
    private List<String> items;
    /**
     * The full unfiltered list; every filter pass starts from a copy of it.
     */
    private List<String> mOriginalValues;
    private String filter;
    private boolean isFiltered = false;
    private Object mLock = new Object();
    /**
     * Displayed position to original index; an identity map while no filter is active.
     */
    private HashMap<Integer,Integer> filteredItemsMap;
    /**
     * Keyed by original index, not displayed position.
     */
    private SparseBooleanArray checkedStates;

    public void setChoicesListener(ChoicesListener l) {
        choicesListener = l;
    }
    private ChoicesListener choicesListener;

    public FilteredChoiceListAdapter(Context context, boolean multiChoice, List<String> objects, SparseBooleanArray checkedItems) {
        super();
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = multiChoice ? MULTI_CHOICE_VIEW_ID : SINGLE_CHOICE_VIEW_ID;
        this.items = new ArrayList<String>(objects);
        this.mOriginalValues = new ArrayList<String>(objects);

        checkedStates = new SparseBooleanArray();
        // Runs before the map exists; no listener can be set yet, so no callback fires.
        setCheckedItems(checkedItems);


        filteredItemsMap = new HashMap<Integer, Integer>();

        // Starts as an identity map so unfiltered positions resolve.
        for (int i=0; i< items.size(); i++) {
            filteredItemsMap.put(i,i);
        }
    }

    public void filter(String filterQ) {
        filter = filterQ;
        rebuildItems();
    }

    public void clearFilter() {
        // An empty filter restores the full list.
        filter("");
    }

    private void rebuildItems() {
        // The map is rebuilt from scratch on every pass.
        filteredItemsMap.clear();
        if (mOriginalValues == null) {
            synchronized (mLock) {
                mOriginalValues = new ArrayList<String>(items);
            }
        }
        // A null or empty filter shows every original item with an identity mapping.
        if (filter == null || filter.length() == 0) {
            ArrayList<String> list;
            synchronized (mLock) {
                list = new ArrayList<String>(mOriginalValues);
            }
            items = list;


            for (int i=0; i<items.size();i++) {
                filteredItemsMap.put(i,i);
            }

            isFiltered = false;

        }
        else {
            isFiltered=true;
            // Matching ignores case: both the query and each value are lowercased.
            String prefixString = filter.toString().toLowerCase();

            ArrayList<String> values;
            synchronized (mLock) {
                values = new ArrayList<String>(mOriginalValues);
            }

            final int count = values.size();
            final ArrayList<String> newValues = new ArrayList<String>();

            for (int i = 0; i < count; i++) {
                final String  value = values.get(i);
                final String valueText = value.toString().toLowerCase();

                boolean isMatched = false;

                // First match against the whole, non-splitted value
                if (valueText.startsWith(prefixString)) {
                    newValues.add(value);
                    isMatched = true;
                } else {
                    // A value matches if it starts with the query or any space-separated word
                    // does, e.g. query "ap" matches "Green Apple" through the word "apple" but not
                    // "Grape".
                    final String[] words = valueText.split(" ");
                    final int wordCount = words.length;

                    // Start at index 0, in case valueText starts with space(s)
                    for (int k = 0; k < wordCount; k++) {
                        if (words[k].startsWith(prefixString)) {
                            newValues.add(value);

                            isMatched = true;
                            break;
                        }
                    }
                }

                if (isMatched) {
                    // Maps the new displayed index to original index i; e.g. if only originals 2
                    // and 5 match, the map becomes {0:2, 1:5}.
                    filteredItemsMap.put(newValues.size() - 1,i);

                }
            }
            items = newValues;
        }
        notifyDataSetInvalidated();
    }

    public boolean isItemChecked(int position) {
        // Translates the displayed position to its original index; an index never set reads as
        // false.
        return checkedStates.get(getItemRealPosition(position));
    }

    /**
     * Takes an original index directly and bypasses the filter map.
     */
    public void setNonFilteredItemCheck(int position, boolean checked) {
        checkedStates.put(position,checked);
        notifyDataSetChanged();
        if (choicesListener!=null) {
            choicesListener.itemCheckedChanged(FilteredChoiceListAdapter.this, position, checked);
        }
    }

    public SparseBooleanArray getCheckedItems() {
        // Returns the adapter's own array, so edits by the caller change checked state without any
        // notification.
        return checkedStates;
    }

    public void setCheckedItems(SparseBooleanArray items) {
        // A null argument clears all checks; otherwise the array is cloned so later edits by the
        // caller don't reach the adapter, and the listener hears of the whole-list change.
        if (items==null) {
            checkedStates.clear();
        } else {
            checkedStates = items.clone();
        }
        notifyDataSetChanged();
        if (choicesListener!=null) {
            choicesListener.choicesListChanged(FilteredChoiceListAdapter.this);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    public Object getNotFilteredItem(int realPosition){
      return mOriginalValues.get(realPosition);
    }

    public long getNotFilteredItemId(int realPosition){
        return realPosition;
    }

    public int getItemRealPosition(int position) {
        int realPos = position;
        if (isFiltered) {
            // The position must be within getCount(); otherwise the map has no entry and unboxing
            // the null fails.
            realPos = filteredItemsMap.get(position);
        }
        return realPos;
    }

    @Override
    public long getItemId(int i) {
        // Ids are original indexes, so they stay the same across filtering.
        return getItemRealPosition(i);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // The inflated root itself must be a TextView.
            text = (TextView) view;
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        String item = (String) getItem(position);

        text.setText(item);
        return view;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = createViewFromResource(position, convertView, parent, resource);
        // Its choice mode decides on click whether other checks are cleared.
        final ListView listView = (ListView)parent;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In single choice mode, clicking an unchecked row clears all checks first, while
                // clicking the checked row just unchecks it; e.g. with original 3 checked,
                // clicking original 7 clears 3 and checks 7.
                int realPos = filteredItemsMap.get(position);
                boolean oldChecked = checkedStates.get(realPos, false);
                if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE && !oldChecked) {
                    checkedStates.clear();
                    if (choicesListener!=null) {
                        choicesListener.choicesListChanged(FilteredChoiceListAdapter.this);
                    }
                }
                setNonFilteredItemCheck(realPos, !oldChecked);
            }
        });

        // Original index for this row, used to read its checked state.
        int realPos = filteredItemsMap.get(position);

        boolean isChecked = checkedStates.get(realPos, false);
        // keep the list view's checked state in sync with the adapter
        listView.setItemChecked(position, isChecked);

        // findViewById also matches the view itself, so a root with id text1 is found; the mark is
        // set on the view as well as through the ListView.
        Checkable textView = ((Checkable) view.findViewById(android.R.id.text1));
        if (textView != null) {
            textView.setChecked(isChecked);
        }
        return view;
    }
}
