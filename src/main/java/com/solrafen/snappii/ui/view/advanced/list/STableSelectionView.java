/*
 * Selectable list control whose value is the set of rows the user has checked. Each checked row
 * becomes an SFormValue holding the control's configured field values, stored in an
 * STableSelectionValue under the row's hashCode; setValue goes the other way and re-checks rows by
 * those hash codes. Single input mode keeps one entry, while multiple mode adds a select-all
 * button. Value changes go to the view listener when it wants them; the UserInputListener is
 * called from row checks and the select-all button, not from setValue or data loading.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class STableSelectionView extends SBaseListView implements SCanBeChanged {

    private STableSelectionValue value;
    private UserInputListener userInputListener;

    public STableSelectionView(Context context, AdvancedControl control, DatasourceItem datasourceItem) {
        super(context, control, datasourceItem);

        setupSelectionMode();
        // The send button is hidden and inner scrolling is turned on for the sub view.
        toolbarSendButton.setVisibility(GONE);
        getSubView().setInnerScrollEnabled(true);
    }

    private void setupSelectionMode() {
        TableSelectionControl tableSelectionControl = getTableSelectionControl();

        if (tableSelectionControl.getInputMode() == TableSelectionControl.InputMode.MULTIPLE) {
            toolbarSelectAllVisible(true);
            // The button's tag carries the mode passed to selectAll and starts as true.
            selectAllButton.setTag(true);
            selectAllButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fireUserInput();
                    boolean isSelectAllMode = (boolean) v.getTag();
                    selectAll(isSelectAllMode);
                }
            });
        } else {
            toolbarSelectAllVisible(false);
        }
        // Rows use the transparent selection state in both modes; the refresh applies it to cells
        // already shown.
        getAdapter().setCellViewState(CellViewState.TRANSPARENT_SELECTION);
        getAdapter().notifyDataSetChanged();
    }


    @Override
    public STableSelectionValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = (STableSelectionValue) value;

        if (this.value != null) {
            // A null value clears all checks; otherwise rows are checked by stored hash codes, so
            // a row whose hashCode has changed since it was stored stays unchecked.
            getAdapter().checkItemsWithHashCodes(this.value.getItemsHashCodes());
        } else {
            getAdapter().setCheckedList(null);
        }
        getAdapter().notifyDataSetChanged();
        if (getsViewListener().wantReceive()) {
            getsViewListener().onValueChanged(this);
        }
    }

    @Override
    public boolean isHighlightItemInEditMode() {
        return false;
    }

    @Override
    public void onItemCheck(CellViewAdapter adapter, int position, boolean isCheck) {
        // The base class updates the check state first; the position is then mapped to its item to
        // update the value.
        super.onItemCheck(adapter, position, isCheck);
        DatasourceItem item = getAdapter().getItem(position);
        itemCheckStateChanged(item, isCheck);
        fireUserInput();
    }

    /**
     * The value is changed directly, so a missing one (cleared or never set) is started empty.
     */
    private void itemCheckStateChanged(DatasourceItem item, boolean isCheck) {
        if (value == null) {
            value = new STableSelectionValue(controlId);
        }
        if (isCheck) {
            int itemHashCode = item.hashCode();
            TableSelectionControl tableSelectionControl = getTableSelectionControl();
            // Single mode clears all entries so at most one row stays selected; multiple mode
            // first removes any entry with the same hash, so checking a row with hash 42 twice
            // leaves one entry for 42.
            if (!TableSelectionControl.InputMode.MULTIPLE.equals(tableSelectionControl.getInputMode())) {
                value.clear();
            } else {
                value.removeWithItemHashCode(itemHashCode);
            }
            Map<String, SValue> map = item.getValues();
            SFormValue formValue = new SFormValue(controlId);

            // Only the control's configured fields from its data source are copied into the form
            // value, and the item itself is attached.
            final List<SValue> values = DataSourceUtils.getSValues(tableSelectionControl.getDataSourceId(), tableSelectionControl.getFields(), map);
            formValue.addControlValues(values);
            formValue.setDatasourceItem(item);
            value.add(formValue, itemHashCode);
        } else {
            int itemHashCode = item.hashCode();
            value.removeWithItemHashCode(itemHashCode);
        }

        if (getsViewListener().wantReceive()) {
            getsViewListener().onValueChanged(this);
        }
    }

    @Override
    protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter eventListEditAdapter) {
        // With paging off, every row is requested in one page; otherwise 25 per page. The size
        // must be set on the query before the base class builds the adapter.
        int pageSize = getTableSelectionControl().isDisablePaging() ? Integer.MAX_VALUE : 25;
        eventListEditAdapter.getQuery().setPageSize(pageSize);
        return super.createCellViewAdapter(context, eventListEditAdapter);
    }

    @Override
    protected boolean needAdjustHeight() {
        return false;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }

    @Override
    public void onDataLoaded(CellViewAdapter adapter, List<DatasourceItem> newLoadedItems) {
        super.onDataLoaded(adapter, newLoadedItems);
        // Each newly loaded page is added to the value row by row, then marked checked in the
        // adapter in one call; a null list selects nothing.
        if (getTableSelectionControl().isSelectAllOnLoad() && newLoadedItems != null) {
            List<Integer> hashCodes = new ArrayList<>();
            for (DatasourceItem item : newLoadedItems) {
                hashCodes.add(item.hashCode());
                itemCheckStateChanged(item, true);
            }
            adapter.addItemHashCodesToSelection(hashCodes);
        }
    }

    private void fireUserInput() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    private TableSelectionControl getTableSelectionControl() {
        return (TableSelectionControl) getAdvancedControl();
    }
}
