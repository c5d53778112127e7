/*
 * Shows nearby categories as a list and opens a form when one is picked. createView copies the
 * control id and frame from a NearbyButton and stores the requestor. setValue then stores the
 * value and asks the requestor for the categories of this control and the app database, and the
 * async handler puts the result into a NearbyCategoryArrayAdapter. A click reads the Category at
 * that position from the adapter and pushes a form carrying its query. setValue needs the
 * requestor set first, and clicks need a value set, since onItemClick reads that value's control
 * id.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.config.controls.NearbyButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NearbyCategoryArrayAdapter;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListCategoriesValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class NearbyView extends ListView implements AdapterView.OnItemClickListener, SView<SListCategoriesValue> {
    private static final String TAG = NearbyView.class.getName();

    protected String controlId;
    private SnappiiFrame frame;
    private SListCategoriesValue sValue;
    private NewSnappiiRequestor requestor;

    public NearbyView(Context context) {
        super(context);
        // Each constructor registers the view as its own item click listener, so every way of
        // building it reacts to taps.
        setOnItemClickListener(this);
    }

    public NearbyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    public NearbyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnItemClickListener(this);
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
    public SListCategoriesValue getValue() {
        return sValue;
    }

    @Override
    public void setValue(SListCategoriesValue value) {
        sValue = value;
        // An exception thrown while starting the request is only logged, and the list keeps
        // whatever adapter it had.
        try {
            requestor.getNearbyCategories(controlId, SnappiiApplication.getConfig().getAppDbId(),
                    new BaseAsyncHandler<List<Category>>() {
                        @Override
                        public void onSuccess(final List<Category> result) {
                            // Each success replaces the whole adapter, so calling setValue again
                            // reloads the list rather than adding to it; the toast shows the
                            // count, for example "12 categories loaded."
                            Toast.makeText(NearbyView.this.getContext(), (result.size() + " categories loaded."), Toast.LENGTH_LONG).show();
                            NearbyCategoryArrayAdapter adapter = new NearbyCategoryArrayAdapter(NearbyView.this.getContext(), result);
                            NearbyView.this.setAdapter(adapter);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter set in setValue, so the cast holds only while that
        // adapter holds Category items.
        Category cat = (Category) getAdapter().getItem(position);
        SValue value = new SValue();
        value.setControlId("nearby-bisiness-list");
        value.setTextValue(cat.getQuery());
        // The pushed form is keyed by the stored value's control id, not this view's controlId,
        // and holds one value whose text is the category query.
        SFormValue formValue = new SFormValue(getValue().getControlId());
        formValue.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_CATEGORY_ENTER);
    }

    public static SView createView(Context context, NearbyButton nearbyButton, NewSnappiiRequestor requestor) {
        NearbyView view = new NearbyView(context);
        view.setControlId(nearbyButton.getControlId());
        view.setFrame(nearbyButton.getFrame());
        view.setRequestor(requestor);
        return view;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }
}
