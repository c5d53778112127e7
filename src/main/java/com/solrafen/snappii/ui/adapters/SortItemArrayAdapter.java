/*
 * Shows a list of sort options as rows, each with a checkbox that turns the field's sort on or off
 * and a toggle that picks ascending or descending. Every edit writes straight into the list passed
 * to the constructor, which is also the adapter's own backing list. onDrop and onRemove reorder or
 * delete entries in that same list, and getSortOptionList hands it back so the caller can read the
 * final order and choices.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.ui.view.draganddrop.DropListener;
import com.solrafen.snappii.ui.view.draganddrop.RemoveListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;

public class SortItemArrayAdapter extends ArrayAdapter<SortOption> implements DropListener, RemoveListener {

    private static final String TAG = SortItemArrayAdapter.class.getName();
    private Context context = null;
    /**
     * The same list instance given to the superclass, so changes made by onDrop and onRemove also
     * change what the adapter shows; nothing here calls notifyDataSetChanged.
     */
    private ArrayList<SortOption> sortOptionList = null;
    private DataSource dataSource = null;
    private Config config = null;
    private AdvancedControl advancedControl;

    public SortItemArrayAdapter(Context context, DataSource ds, ArrayList<SortOption> sortOptionList, AdvancedControl advancedControl) {
        super(context, R.layout.sort_item_layout, sortOptionList);
        this.context = context;
        dataSource = ds;
        this.advancedControl = advancedControl;
        config = SnappiiApplication.getConfig();
        this.sortOptionList = sortOptionList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Stays null if anything throws before inflation, and null is then returned.
        View rowView = null;
        try {
            Typeface appTypeFace = StylingUtils.getAppTypeFace();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is ignored, so each row gets
            // its own listeners bound to its own position.
            rowView = inflater.inflate(R.layout.sort_item_layout, parent, false);

            final SortOption sortOption = sortOptionList.get(position);

            final CheckBox fieldCheckBox = rowView.findViewById(R.id.sort_item_field);
            fieldCheckBox.setTypeface(appTypeFace);
            // The row position is kept as the tag; both listeners read it back through toString
            // and parseInt to find their entry in the list.
            fieldCheckBox.setTag(Integer.valueOf(position));
            fieldCheckBox.setText(advancedControl.getLocalizedFieldName(dataSource.getFieldById(sortOption.getFieldId())));
            fieldCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleY()));
            fieldCheckBox.setTextColor(config.getForegroundColor().toColor());
            fieldCheckBox.setChecked(sortOption.isChecked());
            // An unchecked field and its order toggle are dimmed to about 27 percent opacity, and
            // checked ones are fully opaque.
            fieldCheckBox.setAlpha(fieldCheckBox.isChecked() ? 1.0f : 0.27450982f);

            final ToggleButton sortTypeBtn = rowView.findViewById(R.id.sort_item_order);
            sortTypeBtn.setTypeface(appTypeFace);
            sortTypeBtn.setTag(Integer.valueOf(position));
            sortTypeBtn.setTextOn(Utils.getLocalString("sortByAsc", "ASC"));
            sortTypeBtn.setTextOff(Utils.getLocalString("sortByDesc", "DESC"));
            // Checked means ascending; any sort type other than exactly "ASC" shows as unchecked.
            sortTypeBtn.setChecked(sortOption.getSortType().equals("ASC"));
            sortTypeBtn.setAlpha(fieldCheckBox.isChecked() ? 1.0f : 0.27450982f);
            // Listeners are attached only after the initial setChecked calls, so filling the row
            // does not fire them or write to the model.
            sortTypeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = Integer.parseInt(buttonView.getTag().toString());
                    // Choosing an order also turns the field on. If the checkbox was off, this
                    // fires its listener, which marks the option checked and restores full
                    // opacity.
                    fieldCheckBox.setChecked(true);
                    sortOptionList.get(pos).setSortType(isChecked ? "ASC" : "DESC");
                }
            });

            fieldCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = Integer.parseInt(buttonView.getTag().toString());
                    sortOptionList.get(pos).setChecked(isChecked);
                    fieldCheckBox.setAlpha(isChecked ? 1.0f : 0.27450982f);
                    sortTypeBtn.setAlpha(isChecked ? 1.0f : 0.27450982f);
                }
            });
        } catch (Exception exc) {
            Log.e(TAG, "On SortItemArrayAdapter(GetView):", exc);
        }
        return rowView;
    }

    public ArrayList<SortOption> getSortOptionList() {
        return sortOptionList;
    }

    @Override
    public void onDrop(int from, int to) {
        // The item is removed first and then inserted at `to`, so `to` counts positions after
        // removal. For example, [A,B,C] with from 0 and to 2 becomes [B,C] and then [B,C,A].
        // Indexes outside the list throw.
        SortOption temp = sortOptionList.get(from);
        sortOptionList.remove(from);
        sortOptionList.add(to, temp);

    }

    @Override
    public void onRemove(int which) {
        // Unlike onDrop, an out-of-range index is ignored quietly.
        if (which < 0 || which >= sortOptionList.size()) {
            return;
        }
        sortOptionList.remove(which);
    }
}
