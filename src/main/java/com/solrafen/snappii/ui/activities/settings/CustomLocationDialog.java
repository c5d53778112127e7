/*
 * Shows a dialog where the user types a place, runs a geocoding search when the keyboard's search
 * action fires, and lists the matching addresses. The list adapter is rebuilt on every search: old
 * results are removed, then the new ones are added. Tapping a result hands its address to the
 * registered listener, if any, and closes the dialog.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.List;

public class CustomLocationDialog extends AlertDialog {
    private static final String TAG = CustomLocationDialog.class.getSimpleName();

    public class LocationsAdapter extends ArrayAdapter<Address> {
        public LocationsAdapter(Context context) {
            super(context, R.layout.location_list_item, R.id.textView);
        }

        /**
         * Reuses a recycled row when one is given, otherwise inflates a new one, and fills its
         * text view with the address as formatted by LocationUtils.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = CustomLocationDialog.this.getLayoutInflater().inflate(R.layout.location_list_item, parent, false);
            TextView tw = (TextView)convertView.findViewById(R.id.textView);
            Address item = getItem(position);
            tw.setText(LocationUtils.addressToString(item));
            return convertView;
        }

        /**
         * Adds the given addresses one at a time, in list order, after any already held.
         */
        public void add(List<Address> addresses) {
            for (Address addr: addresses) {
                super.add(addr);
            }
        }

        @Override
        public void clear() {
            // Removes items from the last index down to zero, so each removal leaves the indices
            // still to be visited unchanged; an empty adapter skips the loop entirely.
            for (int i = getCount() - 1; i > -1; i--)
                remove(getItem(i));
        }

    }

    public interface CustomLocationDialogListener {
        void onCustomLocationDialogAddressSelected(Address address);
    }

    private CustomLocationDialogListener listener;

    private final EditText locationSearchInput;

    /**
     * The listener may be set after construction, since the click handler reads the field only
     * when a row is tapped.
     */
    public CustomLocationDialog(Context context) {
        super(context);
        final LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setIcon(null);

        View view = li.inflate(R.layout.location_search_layout, getListView());
        setView(view);
        locationSearchInput = (EditText) view.findViewById(R.id.editText);

        final ListView list = (ListView)view.findViewById(R.id.listView);
        final LocationsAdapter adapter = new LocationsAdapter(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is notified before the dialog is dismissed, and the dialog is
                // dismissed whether or not a listener is set.
                final Address address = (Address)parent.getAdapter().getItem(position);
                if (listener != null)
                    listener.onCustomLocationDialogAddressSelected(address);
                CustomLocationDialog.this.dismiss();
            }
        });

        locationSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is handled and consumed; any other editor action returns
                // false so its default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        // Asks for at most 10 matches. If this throws, the previous results are
                        // cleared in the catch below.
                        List<Address> addresses = LocationUtils.getAddressFromString(locationSearchInput.getText().toString(), 10);

                        // Clearing before adding replaces earlier results instead of appending to
                        // them.
                        LocationsAdapter adapter = (LocationsAdapter)list.getAdapter() ;
                        adapter.clear();
                        adapter.add(addresses);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e) ;
                        ((LocationsAdapter)list.getAdapter()).clear();
                    }

                    handled = true;
                }
                return handled;
            }
        });

        // Runs last, after the search input field has been assigned, because it sets that field's
        // hint.
        localize() ;
    }

    private void localize() {
        locationSearchInput.setHint(Utils.getLocalString("specifyLocationButton"));
    }

    public void setListener(CustomLocationDialogListener listener) {
        this.listener = listener;
    }

}
