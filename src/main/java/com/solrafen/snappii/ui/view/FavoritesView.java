/*
 * Shows the businesses saved in the "favorites" shared preferences as a list, with a Delete/Done
 * toggle button above it. The constructor builds the button row and the list, then loads the
 * stored entries into a FavoritesArrayAdapter. Tapping a row wraps that business in a form value
 * and pushes it through the application's form manager. The button switches the adapter between
 * normal and deleting mode. createView is the factory entry point and copies the control id and
 * frame from the config control.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.FavoritesControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.adapters.FavoritesArrayAdapter;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class FavoritesView extends LinearLayout implements AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = FavoritesView.class.getName();
    private String controlId;
    private SnappiiFrame frame;
    private ListView listView;
    FavoritesArrayAdapter adapter;
    private Button buttonDelete;
    private SValue value;

    public FavoritesView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Order matters here. initDataFromPreferences sets the adapter on listView, so the list
        // must exist before loading. The button row is added first so it sits above the list in
        // the vertical layout.
        addButtonsLayout(context);
        addListView(context);
        initDataFromPreferences();
    }

    /**
     * Entries are stored as a count under "bizcount" and as JSON strings under "biz0" to
     * "biz(count-1)", so a count of 3 reads biz0, biz1 and biz2. A missing key yields an empty
     * string. Any entry that Business.getBusinessFromJson turns into null is skipped, so the toast
     * count can be lower than bizcount. Each call replaces the adapter with a new one.
     */
    public void initDataFromPreferences() {
        SharedPreferences settings = PreferencesDelegate.getSharedPreferences("favorites");
        int bizCount = settings.getInt("bizcount", 0);
        List<Business> favorites = new ArrayList<Business>();
        for (int i = 0; i < bizCount; i++) {
            String json = settings.getString("biz" + i, "");
            Business biz = Business.getBusinessFromJson(json);
            if (null != biz) {
                favorites.add(biz);
            }
        }
        Toast.makeText(getContext(), favorites.size() + " favorites loaded.", Toast.LENGTH_LONG).show();
        adapter = new FavoritesArrayAdapter(getContext(), favorites);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the list's own adapter at the clicked position. The pushed form
        // value is keyed by this view's control id and carries the business under the control id
        // "nearby-item".
        Business business = (Business) listView.getAdapter().getItem(position);
        SBusinessValue value = new SBusinessValue();
        value.setControlId("nearby-item");
        value.setBusiness(business);
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(formValue);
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
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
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
    public void setSViewListener(SViewListener listener) {
    }

    /**
     * The control id set here is the one onItemClick uses as the id of the pushed form value.
     */
    public static SView createView(Context context, FavoritesControl favoritesControl) {
        FavoritesView view = new FavoritesView(context);
        view.setControlId(favoritesControl.getControlId());
        view.setFrame(favoritesControl.getFrame());
        return view;
    }

    private void addButtonsLayout(Context context) {
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(HORIZONTAL);
        LayoutParams buttonsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttons.setLayoutParams(buttonsParams);
        buttonDelete = new Button(context);
        buttonDelete.setText(Utils.getLocalString("deleteButton", "Delete"));
        buttonDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the adapter's mode. The label reads Done while deleting is on and Delete
                // otherwise, and notifyDataSetChanged makes the list redraw its rows for the new
                // mode.
                boolean deletingMode = adapter.isDeletingMode() ? false : true;
                adapter.setDeletingMode(deletingMode);
                if (deletingMode) {
                    buttonDelete.setText(Utils.getLocalString("doneButton", "Done"));
                } else {
                    buttonDelete.setText(Utils.getLocalString("deleteButton", "Delete"));
                }
                adapter.notifyDataSetChanged();
            }
        });
        buttons.addView(buttonDelete);
        addView(buttons, buttonsParams);
    }

    private void addListView(Context context) {
        listView = new ListView(context);
        addView(listView);
        listView.setOnItemClickListener(this);

    }
}
