/*
 * Lists the businesses for a search query and opens one business, or the whole set on a map, by
 * pushing new forms. setValue turns its input into an SBusinessListValue. Data already present is
 * shown at once; otherwise loadBusinesses fetches it, and the result is stored in the value and
 * shown. The map button and item taps wrap form values around fixed additional control ids and
 * hand them to the form manager. init and loadBusinesses are protected, and a subclass can
 * override loadBusinesses to use another source.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.NearbyBusinessListControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SBusinessListValue;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Businesses of a nearby category: the category query is searched around the device, the results
 * are listed, a tap opens the business and the map button shows them all on a map.
 */
public class NearbyBusinessListView extends LinearLayout implements AdapterView.OnItemClickListener, SView<SValue> {

    protected String controlId;
    private SnappiiFrame frame;
    /**
     * A business list once setValue has run; its query drives loading, and its data backs both the
     * list and the map.
     */
    protected SBusinessListValue value;
    /**
     * Needed by the default loadBusinesses; set by init.
     */
    protected NewSnappiiRequestor requestor;
    private final ListView listView;
    private final SystemButton mapButton;

    public NearbyBusinessListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mapButton = new SystemButton(context);
        mapButton.setText(Utils.getLocalString("mapButton", "Map"));
        mapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnMap();
            }
        });
        // The button comes first, then the list with height 0 and weight 1, so the list takes all
        // the remaining height below the button.
        addView(mapButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView = new ListView(context);
        listView.setOnItemClickListener(this);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public static SView createView(Context context, NearbyBusinessListControl control, NewSnappiiRequestor requestor) {
        NearbyBusinessListView view = new NearbyBusinessListView(context);
        view.init(control, requestor);
        return view;
    }

    /**
     * Must run before setValue: the control id tags the stored value, and the requestor is used
     * for loading.
     */
    protected void init(SnappiiButton control, NewSnappiiRequestor requestor) {
        setControlId(control.getControlId());
        setFrame(control.getFrame());
        this.requestor = requestor;
    }

    /**
     * A category opens the list with a plain value holding its query; a list of its own starts
     * with a business list value.
     */
    @Override
    public void setValue(SValue value) {
        if (value instanceof SBusinessListValue) {
            this.value = ((SBusinessListValue) value).clone(getControlId());
        } else {
            this.value = new SBusinessListValue();
            this.value.setControlId(getControlId());
            // Any other value supplies the query as its text value; for example, a value whose
            // text is "pizza" searches for "pizza".
            this.value.setQuery(value.getTextValue());
        }
        // Data already present is shown without a new request.
        if (this.value.getData() != null) {
            showBusinesses(this.value.getData());
        } else {
            loadBusinesses(new BaseAsyncHandler<List<Business>>() {
                @Override
                public void onSuccess(List<Business> businesses) {
                    // Stored through the outer field, so it lands on whatever value the view holds
                    // when the answer arrives, where the map button can use it.
                    NearbyBusinessListView.this.value.setData(businesses);
                    showBusinesses(businesses);
                }

                @Override
                public void onError(Exception e) {
                    // Keeps the base error handling, then shows a short toast; the list stays as
                    // it was.
                    super.onError(e);
                    Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    protected void loadBusinesses(AsyncHandler<List<Business>> handler) {
        // Default source: a Google search for the value's query through the requestor, which calls
        // the handler with the results.
        requestor.getBusinessesListFromGoogle(value.getQuery(), handler);
    }

    private void showBusinesses(List<Business> businesses) {
        listView.setAdapter(new NearbyListArrayAdapter(getContext(), businesses));
    }

    private void showOnMap() {
        // Does nothing until businesses have loaded.
        if (value == null || value.getData() == null) {
            return;
        }
        // The map value comes from clone under the nearby map control id and gets a new ArrayList
        // of the businesses, so changes to its list do not touch this one. It is then wrapped in
        // that control's wrapper form.
        SBusinessListValue mapValue = value.clone(Config.ADDITIONAL_CONTROL_NEARBY_MAP_VIEW);
        mapValue.setData(new ArrayList<Business>(value.getData()));
        SFormValue formValue = new SFormValue(Config.ADDITIONAL_CONTROL_NEARBY_MAP_VIEW_WRAPPER);
        formValue.addControlValue(mapValue);
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_MAP_VIEW_ENTER);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item at the tapped position is the Business shown there.
        Business business = (Business) listView.getAdapter().getItem(position);
        SBusinessValue businessValue = new SBusinessValue();
        businessValue.setControlId(Config.ADDITIONAL_CONTROL_NEARBY_ITEM);
        businessValue.setBusiness(business);
        SFormValue formValue = new SFormValue(Config.ADDITIONAL_CONTROL_NEARBY_ITEM_WRAPPER);
        formValue.addControlValue(businessValue);
        // The business is wrapped for the nearby item control inside its wrapper form and pushed
        // with the item-enter navigation action.
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_ITEM_ENTER);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }
}
