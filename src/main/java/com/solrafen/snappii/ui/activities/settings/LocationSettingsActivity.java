/*
 * Lets the user pick a location either from device location updates (the checkbox) or from a saved
 * list of custom addresses, and applies the choice according to the goal passed in the launching
 * intent. With GOAL_CHANGE_USER_LOCATION each choice is written at once to PreferencesDelegate and
 * SnappiiApplication and broadcast, so Save only closes the screen. With GOAL_ONLY_CHOOSE_LOCATION
 * choices are held in choosenAddress and returned as latitude and longitude extras when Save is
 * pressed. The checkbox listener, setUseCurrentLocation and onCustomAddressChanged call each other
 * to keep the checkbox and the list mark in step: a null custom address means "use current
 * location". App-wide location updates are turned off while this screen runs and restored in
 * onStop.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.PreferencesListener;
import com.solrafen.snappii.utils.Utils;

import java.util.List;
import java.util.Locale;

public class LocationSettingsActivity extends Activity
        implements LocationListener, CustomLocationDialog.CustomLocationDialogListener {
    /**
     * Request code for the system location settings screen; onActivityResult checks for it and
     * retries turning current location on.
     */
    public static final int LOCATION_SETTINGS_REQUEST_ID = 100;
    public static final int MENU_DELETE_ID = 1;
    public static final String LATITUDE_KEY = "latitude";
    public static final String LONGITUDE_KEY = "longitude";

    /**
     * Intent extra that selects the mode; onCreate falls back to GOAL_CHANGE_USER_LOCATION when it
     * is absent.
     */
    public static final String GOAL_KEY = "goal";

    public static final int GOAL_CHANGE_USER_LOCATION = 0;
    public static final int GOAL_ONLY_CHOOSE_LOCATION = 1;

    private static final String TAG = LocationSettingsActivity.class.getSimpleName();

    /**
     * Read by the save button, localize, onCustomAddressChanged, onLocationChanged and the
     * lifecycle methods to choose between persisting a choice and only remembering it.
     */
    private int goal = GOAL_CHANGE_USER_LOCATION;

            private TextView currentLocationTitle;
    private TextView locationText;
    private ProgressBar locationProgressBar;
    private ViewGroup locationResultPanel;
    /**
     * Holds the result for GOAL_ONLY_CHOOSE_LOCATION; onCustomAddressChanged and onLocationChanged
     * replace it, and the save button reads its coordinates.
     */
    private Address choosenAddress = new Address(Locale.getDefault());
    private Button addLocationButton; private TextView chooseLocationTitle;
    private Button saveLocationButton;
    private CheckBox useCurrentLocationCheckbox;

    private ListView addressList;
    private AddressAdapter addressAdapter;
    private PreferencesDelegate preferencesDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesDelegate = PreferencesDelegate.getInstance();
        addressAdapter = new AddressAdapter(this);
        // The adapter's list add inserts each entry at position 0 and skips duplicates, so stored
        // [A, B, C] is shown as C, B, A.
        addressAdapter.add(preferencesDelegate.getAddresses());
        setContentView(R.layout.custom_location_settings_layout);
        // getExtras() is dereferenced directly, so the launching intent must carry an extras
        // bundle even when it has no goal.
        goal = getIntent().getExtras().getInt(GOAL_KEY, GOAL_CHANGE_USER_LOCATION);

        currentLocationTitle = (TextView) findViewById(R.id.current_location_title); chooseLocationTitle = (TextView) findViewById(R.id.choose_location_title);

        locationText = (TextView) findViewById(R.id.current_location_result_text);
        locationProgressBar = (ProgressBar) findViewById(R.id.current_location_result_progress);
        locationResultPanel = (ViewGroup) findViewById(R.id.current_location_result);

        useCurrentLocationCheckbox = (CheckBox) findViewById(R.id.checkBox);
        useCurrentLocationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Every real change of the checkbox, whether from the user or from setChecked in
                // code, goes through setUseCurrentLocation.
                setUseCurrentLocation(b);
            }
        });

        addLocationButton = (Button) findViewById(R.id.add_location_button);
        addLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddressAddDialog();
            }
        });

        saveLocationButton = (Button) findViewById(R.id.save_location_button);
        saveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In change mode every selection was already saved when it was made, so only the
                // choose-only mode has to return data.
                if (goal == GOAL_ONLY_CHOOSE_LOCATION) {
                    Intent data = new Intent();
                    data.putExtra(LATITUDE_KEY, choosenAddress.getLatitude());
                    data.putExtra(LONGITUDE_KEY, choosenAddress.getLongitude());
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        });

        addressList = (ListView) findViewById(R.id.custom_location_list);
        addressList.setAdapter(addressAdapter);
        // With item focus off, taps on a row reach the item click listener rather than a child
        // view.
        addressList.setItemsCanFocus(false);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Address address = addressAdapter.getItem(position);
                addressAdapter.setCheckedAddress(address);
                // If the checkbox was checked, onCustomAddressChanged unchecks it, and the
                // listener re-enters through setUseCurrentLocation(false), which applies the same
                // checked address before this call carries on.
                onCustomAddressChanged(address);
            }
        });

        // The list's long-press menu offers only Delete, handled in onContextItemSelected.
        registerForContextMenu(addressList);

        Address currentAddress = preferencesDelegate.getCurrentAddress();
        if (currentAddress != null) {
            // setCheckedAddress ignores an address that is not in the list, so a saved address
            // missing from the list shows its text without a check mark.
            addressAdapter.setCheckedAddress(currentAddress);
            onLocationSearchCompleted(currentAddress);
        }

        // setChecked notifies the listener only when the state actually changes. The explicit call
        // below runs the matching branch only when the box already had this state.
        boolean useCurrentLocation = preferencesDelegate.getUseCurrentLocation();
        boolean alreadyInState = useCurrentLocationCheckbox.isChecked() == useCurrentLocation;
        if (useCurrentLocation) {
            useCurrentLocationCheckbox.setChecked(true);
        } else {
            useCurrentLocationCheckbox.setChecked(false);
        }

        if (alreadyInState) {
            setUseCurrentLocation(useCurrentLocation);
        }

        // Turns off the application's own location updates while this screen listens itself;
        // onStop gives them back in change mode.
        SnappiiApplication.getInstance().setLocationUpdateEnabled(false);

        localize();
    }

        /**
         * The save button label depends on the goal: "Save" when changing the user location,
         * "Choose Location" when only picking one.
         */
        private void localize() {
        currentLocationTitle.setText(Utils.getLocalString("currentLocation")); addLocationButton.setText(Utils.getLocalString("chooseLocationaddLocationButton"));
        chooseLocationTitle.setText(Utils.getLocalString("chooseLocationTitle"));
        if (goal == GOAL_CHANGE_USER_LOCATION) {
            saveLocationButton.setText(Utils.getLocalString("saveButton", "Save"));
        } else {
            saveLocationButton.setText(Utils.getLocalString("chooseLocationTitle", "Choose Location"));
        }
    }

    private void showAddressAddDialog() {
        CustomLocationDialog dialog = new CustomLocationDialog(this);
        // The dialog's result comes back through onCustomLocationDialogAddressSelected, which adds
        // and applies the address.
        dialog.setListener(this);
        dialog.show();
    }

    /**
     * Turning current location on while the location service is unavailable stores nothing and
     * shows a dialog. Its first button opens system settings, and onActivityResult then retries
     * this method. Its other button unchecks the box, which comes back here with false. Otherwise
     * the flag is saved. On starts updates to this listener, shows the spinner and clears the list
     * mark. Off stops updates and falls back to a custom address: the checked one, else the first
     * in the list, else the add dialog.
     */
    private void setUseCurrentLocation(boolean b) {
        if (b && !LocationUtils.isLocationServiceAvailable()) {
            AlertDialog alertDialog = LocationUtils.getLocationSettingDialog(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_REQUEST_ID);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            useCurrentLocationCheckbox.setChecked(false);
                            dialogInterface.dismiss();
                        }
                    });
            alertDialog.show();
        } else {
            preferencesDelegate.setUseCurrentLocation(b);
            if (b) {
                LocationUtils.requestLocationUpdate(this, true);
                onLocationSearchStarted();
                // Passing null always clears the mark, because the device location now replaces
                // any custom address.
                addressAdapter.setCheckedAddress(null);
            } else {
                LocationUtils.removeLocationUpdate(this);
                onLocationSearchCanceled();

                Address address = addressAdapter.getCheckedAddress();
                if (address == null) {
                    address = addressAdapter.getFirstAddress();
                    if (address != null) {
                        addressAdapter.setCheckedAddress(address);
                        onCustomAddressChanged(address);
                    } else {
                        // With an empty list there is nothing to fall back to, so the box stays
                        // unchecked and the user is asked to add an address.
                        showAddressAddDialog();
                    }
                } else {
                    onCustomAddressChanged(address);
                }
            }
        }
    }

    /**
     * Shows the address text and re-enables Save, which onLocationSearchStarted disabled; it does
     * not change the result panel's visibility.
     */
    private void onLocationSearchCompleted(Address address) {
        locationProgressBar.setVisibility(View.GONE);
        locationText.setText(LocationUtils.addressToString(address));
        saveLocationButton.setEnabled(true);
    }

    /**
     * Save stays disabled until a fix arrives or the search is cancelled.
     */
    private void onLocationSearchStarted() {
        locationResultPanel.setVisibility(View.VISIBLE);
        locationProgressBar.setVisibility(View.VISIBLE);
        locationText.setText(Utils.getLocalString("determiningText"));
        saveLocationButton.setEnabled(false);
    }

    private void onLocationSearchCanceled() {
        locationResultPanel.setVisibility(View.GONE);
        saveLocationButton.setEnabled(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_DELETE_ID, 1, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case MENU_DELETE_ID: {
                // The position comes from the list registered for the context menu, so it indexes
                // addressAdapter directly.
                AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                Address address = addressAdapter.getItem(contextMenuInfo.position);
                deleteAddress(address);
                result = true;
                break;
            }
            default: {
                result = super.onContextItemSelected(item);
            }
        }
        return result;
    }

    /**
     * A duplicate (same toString) is not inserted again, but an equal entry already exists, so
     * setCheckedAddress still accepts it. The address is then saved and applied as the current
     * choice.
     */
    private void addAddress(Address address) {
        addressAdapter.add(address);
        addressAdapter.setCheckedAddress(address);
        preferencesDelegate.addAddress(address);
        onCustomAddressChanged(address);
    }

    private void deleteAddress(Address address) {
        // Read before removing, because the adapter's remove moves the mark to the first remaining
        // address.
        boolean wasChecked = addressAdapter.isAddressEquals(address, addressAdapter.getCheckedAddress());
        addressAdapter.remove(address);
        preferencesDelegate.deleteAddress(address);

        // Example: list [A, B] with A checked; deleting A leaves B checked, and B is applied.
        // Deleting the last address gives null, which checks the box and starts a current-location
        // search.
        if (wasChecked) {
            address = addressAdapter.getCheckedAddress();
            onCustomAddressChanged(address);
        }
    }

    @Override
    public void onCustomLocationDialogAddressSelected(Address address) {
        addAddress(address);
    }

    /**
     * A null address means "use device location", and setChecked(true) starts that search through
     * the checkbox listener. Only in change mode is the choice stored in preferences and the
     * application, flagged as changed and broadcast; in choose-only mode it is just remembered.
     */
    private void onCustomAddressChanged(Address address) {
        if (address == null) {
            useCurrentLocationCheckbox.setChecked(true);
        } else {
            useCurrentLocationCheckbox.setChecked(false);
        }

        if (goal == GOAL_CHANGE_USER_LOCATION) {
            Log.i(TAG, "Custom address selected:" + address);
            preferencesDelegate.setCurrentAddress(address);
            SnappiiApplication.getInstance().setAddress(address);

            // A custom address is turned into a Location whose provider name is only a label; the
            // coordinates come from the address.
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            if (address != null) {
                location.setLatitude(address.getLatitude());
                location.setLongitude(address.getLongitude());
                // A fixed custom address replaces live tracking, so device updates stop here.
                LocationUtils.removeLocationUpdate(this);
            } else {
                location = null;
            }

            preferencesDelegate.setCurrentLocation(location);
            PreferencesListener.getInstance().setLocationChanged(true);

            SnappiiApplication.getInstance().setLocation(location);

            LocationUtils.sendLocationChangeBroadcastMessage(this, location, address);
        } else {
                        choosenAddress = address;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (goal == GOAL_CHANGE_USER_LOCATION) {
            SnappiiApplication.getInstance().setLocationUpdateEnabled(false);
        }

        // onStop removed the updates, so they are requested again only if a search was still
        // running when the screen was left.
        if (useCurrentLocationCheckbox.isChecked() && locationProgressBar.getVisibility() == View.VISIBLE) {
            LocationUtils.requestLocationUpdate(this, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs in both modes so the listener is never left registered while the screen is stopped.
        LocationUtils.removeLocationUpdate(this);

        if (goal == GOAL_CHANGE_USER_LOCATION) {
            // Hands location updates back to the application according to the saved preference.
            SnappiiApplication.getInstance().setLocationUpdateEnabled(preferencesDelegate.getUseCurrentLocation());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case LOCATION_SETTINGS_REQUEST_ID: {
                // Runs whatever the result code is; if the service is still unavailable the
                // settings dialog appears again.
                setUseCurrentLocation(true);
                break;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Ignores fixes that LocationUtils does not rate as better than the stored current
        // location.
        if (LocationUtils.isBetterLocation(location, preferencesDelegate.getCurrentLocation())) {
            Address address = LocationUtils.getAddressByLocation(location);
            onLocationSearchCompleted(address);

            if (goal == GOAL_CHANGE_USER_LOCATION) {
                preferencesDelegate.setCurrentLocation(location);
                SnappiiApplication.getInstance().setLocation(location);

                preferencesDelegate.setCurrentAddress(address);
                SnappiiApplication.getInstance().setAddress(address);

                // In change mode the first accepted fix ends the search. In choose-only mode
                // updates go on until the box is unchecked or the screen stops.
                LocationUtils.removeLocationUpdate(this);
                LocationUtils.sendLocationChangeBroadcastMessage(this, location, address);
            } else {
                choosenAddress = address;
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
                    }

    @Override
    public void onProviderEnabled(String s) {
            }

    @Override
    public void onProviderDisabled(String s) {
            }

    /**
     * Keeps custom addresses newest-first, treats two addresses as the same when their toString
     * values match, and tracks at most one checked address, shown with a mark icon.
     */
    public static class AddressAdapter extends ArrayAdapter<Address> {
        private Address checkedAddress;

        public AddressAdapter(Context context) {
            super(context, R.layout.custom_location_list_item, R.id.textView);
        }

        /**
         * Inserts at the top rather than appending and skips any address already present, so each
         * address appears once.
         */
        @Override
        public void add(Address address) {
            if (!contain(address)) {
                super.insert(address, 0);
            }
        }

        public void add(List<Address> addresses) {
            for (Address address: addresses) {
                add(address);
            }
        }

        @Override
        public void remove(Address address) {
            // ArrayAdapter removes by equals; callers pass objects taken from this adapter.
            super.remove(address);

            // If the checked address is removed, the mark moves to the new first item, or to null
            // when the list is empty.
            if (isAddressEquals(address, checkedAddress)) {
                Address firstAddress = getFirstAddress();
                setCheckedAddress(firstAddress);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = super.getView(i, view, viewGroup);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            Address address = getItem(i);
            textView.setText(LocationUtils.addressToString(address));

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // INVISIBLE rather than GONE keeps the icon's space, so row text stays aligned.
            if (isAddressEquals(checkedAddress, address)) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        public Address getCheckedAddress() {
            return checkedAddress;
        }

        /**
         * An address that is not in the list is ignored and the previous mark stays; null always
         * clears the mark. Rows are redrawn in either case.
         */
        public void setCheckedAddress(Address address) {
            if (address != null) {
                if (contain(address)) {
                    this.checkedAddress = address;
                }
            } else {
                this.checkedAddress = null;
            }
            notifyDataSetChanged();
        }

        public Address getFirstAddress() {
            return !isEmpty() ? getItem(0) : null;
        }

        /**
         * Two nulls do not count as equal, so a null checked address never matches a row.
         */
        public boolean isAddressEquals(Address first, Address second) {
            return first != null && second != null && first.toString().equals(second.toString());
        }

        /**
         * Linear scan using isAddressEquals, so cost grows with the list size.
         */
        public boolean contain(Address address) {
            int count = getCount();
            boolean result = false;
            for (int i = 0; i < count; ++i) {
                if (isAddressEquals(getItem(i), address)) {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }
}
