/*
 * Holds the businesses found for a search, with the search query kept as the value's text. As map
 * data it makes one red marker for each business. Tapping a marker's info window finds the
 * business by marker title, wraps it in a form and pushes that form through the form manager.
 * Clones share the same business list object.
 */
package com.solrafen.snappii.values;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.MapView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SBusinessListValue extends SValue implements MapView.MapData {

    /**
     * Clones share this list by reference. It is null until setData is called, and both map
     * methods then produce nothing.
     */
    private List<Business> data;

    protected final void copyTo(SBusinessListValue other) {
        super.copyTo(other);
        other.data = data;
    }

    public String getQuery() {
        return getTextValue();
    }

    public void setQuery(String query) {
        setTextValue(query);
    }

    public List<Business> getData() {
        return data;
    }

    public void setData(List<Business> data) {
        this.data = data;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
        if (data != null) {
            for (Business business : data) {
                // The marker position comes only from the first address, so every business in the
                // list needs at least one address.
                LatLng businessPoint = new LatLng(((Address) business.getAddresses().get(0)).getLatitude(), ((Address) business.getAddresses().get(0)).getLongitude());
                MarkerOptions options = new MarkerOptions().position(businessPoint).title(business.getName()).
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
                // A snippet is added only when the description has non-blank text. Otherwise the
                // info window shows just the name.
                if (StringUtils.isNotBlank(business.getDescription())) {
                    options.snippet(business.getDescription());
                }
                markerOptions.add(options);
            }
        }
        return markerOptions;
    }


    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                Business business = null;
                if (data != null) {
                    // Businesses are matched by name against the marker title. The loop does not
                    // stop at a match, so with duplicate names the last matching business is
                    // opened.
                    for (Business bus : data) {
                        if (bus.getName().equals(marker.getTitle())) {
                            business = bus;
                        }
                    }
                    if (business != null) {
                        // The business goes in under the fixed id "nearby-item", inside a form
                        // with the id "nearby-item-wrapper". The form is pushed with the
                        // NEAR_BY_ITEM_ENTER navigation action.
                        SBusinessValue value = new SBusinessValue();
                        value.setControlId("nearby-item");
                        value.setBusiness(business);
                        SFormValue formValue = new SFormValue("nearby-item-wrapper");
                        formValue.addControlValue(value);
                        SnappiiApplication.getFormManager().pushForm(formValue,
                                FormManager.NavigationAction.NEAR_BY_ITEM_ENTER);
                    }
                }
            }
        };
    }

    @Override
    public SBusinessListValue clone(String newControlId) {
        SBusinessListValue cloned = new SBusinessListValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

}
