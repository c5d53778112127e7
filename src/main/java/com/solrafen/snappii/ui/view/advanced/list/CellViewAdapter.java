/*
 * Shows the rows of a DataSourceAdapter as list cells built from the advanced control's cell
 * controls, and tracks which rows are checked. For each position, getView stores a fresh
 * SFormValue in formValues, then builds or reuses a cell. setValues fills its controls,
 * setEditOverlay sets up the selection, edit and delete overlay, and performCalculations ties the
 * cell's formula managers to that row. Selection lives in two linked stores: checkedList, keyed by
 * position, and hashCodesToBeChecked, holding item hash codes; checkedList is rebuilt from the
 * hash codes whenever data loads. Data-source events arrive through DataSourceAdapter.Listener and
 * are passed on to this adapter's own Listener.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CellViewAdapter extends ArrayAdapter<DatasourceItem> implements DataSourceAdapter.Listener {
    public static final String TAG = CellViewAdapter.class.getSimpleName();
    /**
     * Keys for View.setTag(int, Object) on cells and their controls; ITEM_POSITION_KEY holds the
     * row position that the listeners parse back with Integer.parseInt.
     */
    public static final int DUMMY_KEY = -2;
    public static final int ITEM_POSITION_KEY = -1;
    public static final int VIEW_HOLDER_KEY = -3;
    /**
     * Height used when the control's configured cell height is zero or negative; it goes straight
     * into LinearLayout.LayoutParams, so it is in pixels.
     */
    public static final int DEFAULT_CELL_HEIGHT = 80;

    private final SViewFactory viewFactory;
    private final DataSourceAdapter dsAdapter;
    protected final SBaseListView advancedListView;
    private ColorDrawable firstGradientDrawable;
    private ColorDrawable secondGradientDrawable;
    private Listener listener;
    /**
     * Marker tagged on every cell that createView builds; isCorrectConvertView reuses a view only
     * if it carries this exact instance, so the inflated error row is never reused as a data cell.
     */
    private Object dummy = new Object();
    private boolean isDataSourceError = false;
    /**
     * Hash codes of checked items, kept across reloads; rebuildCheckedList maps them back to
     * positions after each load.
     */
    private Set<Integer> hashCodesToBeChecked = new HashSet<>();
    /**
     * Read by setEditOverlay without a null check whenever the cell state is not NONE, so it must
     * be set before such a state is shown.
     */
    private EditPermissions editPermissions;
    private CellViewState cellViewState = CellViewState.NONE;
    private SparseBooleanArray checkedList;
    /**
     * Row values keyed by position, replaced on every getView; createView, setValues,
     * performCalculations and every listener look rows up here by position.
     */
    private HashMap<Integer, SFormValue> formValues;
    private InvalidateListener invalidateListener;
    /**
     * Built once from the cell controls; createView gives each new cell its own copy through the
     * copy constructors.
     */
    private final ControlValueFormulasManager formulasManagerPrototype;
    private final DefaultValueFormulasManager defaultValueFormulasManagerPrototype;
    /**
     * First visible position recorded when loading starts, restored by onDataLoaded after the
     * reload.
     */
    private int savedPosition;

    public CellViewAdapter(Context context, SBaseListView advancedListView, DataSourceAdapter dsAdapter) {
        // Counts and items come from dsAdapter, not from ArrayAdapter's own list; the layout
        // resource passed here is not used because getView builds every view itself.
        super(context, android.R.layout.list_content);
        this.advancedListView = advancedListView;
        this.viewFactory = new SViewFactory(getContext(), dsAdapter.getRequestor());
        this.dsAdapter = dsAdapter;
        Config config = SnappiiApplication.getConfig();
        this.firstGradientDrawable = new ColorDrawable(config.getListBackgroundColor().toColor());
        this.secondGradientDrawable = new ColorDrawable(config.getListAltBackgroundColor().toColor());
        this.checkedList = new SparseBooleanArray();
        this.formValues = new HashMap<>();
        // Registers this adapter so that loading start, finish and error reach the callbacks
        // below.
        dsAdapter.setListener(this);
        this.formulasManagerPrototype = new ControlValueFormulasManager(advancedListView.getAdvancedControl().getCellControls(), new SFormValue(""));
        this.defaultValueFormulasManagerPrototype = new DefaultValueFormulasManager(advancedListView.getAdvancedControl().getCellControls(), new SFormValue(""));
    }

    public DataSourceAdapter getDsAdapter() {
        return this.dsAdapter;
    }

    @Override
    public int getCount() {
        // While the last load failed, exactly one row is reported, and getView fills it with the
        // error view whatever the position.
        return isDataSourceError() ? 1 : getDsAdapter().getCurrentCount();
    }

    @Override
    public DatasourceItem getItem(int position) {
        return getDsAdapter().getItem(position);
    }

    @Override
    public void remove(DatasourceItem object) {
        getDsAdapter().remove(object);
        // The data source is updated first; super.remove then changes ArrayAdapter's own list,
        // which by default also notifies observers.
        super.remove(object);
    }

    @Override
    public void clear() {
        getDsAdapter().clear();
        super.clear();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types give even and odd rows separate recycling pools, so a reused cell keeps
        // the background createView chose for its parity.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, position 5 gives type 1, so it only receives a recycled odd-row cell
        // already painted with secondGradientDrawable.
        return position % 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View v;
        if (isDataSourceError()) {
            v = getErrorView(parent);
        } else {
            final DatasourceItem item = getItem(position);
            // The form value must be in formValues before createView or setValues runs, because
            // both read the row from there rather than taking the item as an argument.
            SFormValue formValue = new SFormValue(String.valueOf(position));
            formValue.setDatasourceItem(item);
            formValues.put(position, formValue);
            v = isCorrectConvertView(convertView)
                    ? convertView
                    : createView(position);
            // The click listener is replaced on every bind so that a recycled cell reports its
            // current position, not the one it was built for.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onItemClick(CellViewAdapter.this, position);
                }
            });
            // Values are filled before performCalculations, which binds the formula managers to
            // the form value that setValues has just populated.
            setValues(v, position);
            v.requestLayout();
            setEditOverlay(v, position);
            performCalculations(v, position);
        }
        return v;
    }

    /**
     * Sets each control in the cell to this row's datasource value, records those values in the
     * row's SFormValue, and wires button, favorites and change listeners to this row. Refreshable
     * controls are refreshed only after every value is set, so filters built from the form value
     * see the whole row.
     */
    protected void setValues(View v, final int position) {
        SFormValue formValue = formValues.get(position);
        final DatasourceItem item = formValue.getDatasourceItem();
        ViewHolder holder = (ViewHolder) v.getTag(VIEW_HOLDER_KEY);
        AdvancedControl advancedControl = advancedListView.getAdvancedControl();
        List<SnappiiButton> cellControls = advancedControl.getCellControls();
        // One button listener per bind, holding this row's item, shared by every custom button in
        // the cell.
        CellViewSButtonListener sButtonListener = new CellViewSButtonListener(item, cellControls);

        for (SnappiiButton button : cellControls) {
            // Controls rejected by FormPageAdapter.checkButtonOnAllowed have no view in the
            // holder, and the null check below skips them.
            SView view = holder.views.get(button.getControlId());
            if (view != null) {
                ((View) view).setTag(position);
                ((View) view).setTag(ITEM_POSITION_KEY, position);
                SValue value = viewFactory.createControlValue(button, item);
                // When no value can be built, the view is left as it is and nothing is added to
                // the form value.
                if (null == value) {
                    Log.e(TAG, "Datasource value for " + button.getControlId() + " is null");
                } else {
                    view.setValue(value);
                    formValue.addControlValue(value);
                }
                if (view instanceof SCustomButtonView)
                    ((SCustomButtonView) view).setListener(sButtonListener);
                if (view instanceof SAddToFavoritesButtonView)
                    ((SAddToFavoritesButtonView) view).setDatasourceItem(item);
                // A new listener is made on each bind and holds only a weak reference to the cell.
                view.setSViewListener(new CellViewSViewListener((ViewGroup) v));
            }
        }

        for (SView view : holder.views.values()) {
            if (view instanceof Refreshable) {
                refreshRefreshableView(view.getControlId(), (Refreshable) view, holder, position);
            }
        }
    }

    /**
     * Shows or hides the edit overlay of the cell according to the current cell view state
     *
     * @param v The cell view
     * @param position The position of the cell for which overlay state is updated
     */
    protected void setEditOverlay(View v, final int position) {
        OverlayItemView overlay = (OverlayItemView) v.findViewById(R.id.overlay);
        // A null state or NONE hides the whole overlay. Any other state shows it, and each flag of
        // the state picks which of checkbox, highlight, edit and delete appear.
        if (cellViewState != null && !cellViewState.equals(CellViewState.NONE)) {

            final DatasourceItem item = getItem(position);

            final CheckBox checkbox = (CheckBox) overlay.findViewById(R.id.checkbox);
            if (cellViewState.isShowSelectionControl()) {
                // Alignment is recomputed on each bind because a recycled overlay may have been
                // laid out for another control.
                doCheckBoxPosition(overlay);
                // The old listener is removed before setChecked, so restoring this position's
                // stored state on a recycled checkbox does not run checkItem.
                checkbox.setOnCheckedChangeListener(null);
                // Positions with no entry in checkedList show as unchecked.
                checkbox.setChecked(checkedList.get(position, false));
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        checkItem(isChecked, position);
                    }
                });
                checkbox.setVisibility(View.VISIBLE);
                // Tapping anywhere on the overlay toggles the checkbox through performClick, which
                // fires the listener above and so reaches checkItem.
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkbox.performClick();
                    }
                });
            } else {
                checkbox.setVisibility(View.GONE);
            }
            overlay.setHighlight(cellViewState.isShowOverlay());

            View edit = overlay.findViewById(R.id.edit_button);
            // The edit button needs both the item's permission and the state's flag; otherwise it
            // is hidden.
            if (editPermissions.isAllowItemEdit(item) && cellViewState.isShowEditControl()) {
                final CellViewAdapter adapter = this;
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onItemEdit(adapter, position);
                    }
                });
                edit.setVisibility(View.VISIBLE);
            } else
                edit.setVisibility(View.GONE);

            View del = overlay.findViewById(R.id.delete_button);
            // Delete follows the same two-part rule as edit.
            if (editPermissions.isAllowItemDelete(item) && cellViewState.isShowDeleteControl()) {
                final CellViewAdapter adapter = this;
                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onItemDelete(adapter, position);
                    }
                });
                del.setVisibility(View.VISIBLE);
            } else
                del.setVisibility(View.GONE);

            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * Checks (checked=true) or unchecks (checked=false) any item
     *
     * @param checked Checked state to set: checked or unchecked
     * @param position The position of the cell which State is changed
     */
    public void checkItem(boolean checked, final int position) {
        // Updates both selection stores, tells the listener, and redraws the list. A
        // TableSelectionControl whose input mode is not MULTIPLE allows one check at a time:
        // checking position 3 after position 1 leaves checkedList as {3: true} and the hash set
        // holding only item 3's hash. Any other control, or MULTIPLE mode, toggles items
        // independently.
        DatasourceItem item = getItem(position);
        final AdvancedControl advancedControl = advancedListView.getAdvancedControl();
        if (advancedControl instanceof TableSelectionControl
                && !TableSelectionControl.InputMode.MULTIPLE.equals(((TableSelectionControl) advancedControl).getInputMode())) {
            // NOT MULTIPLE
            if (checked) {
                clearCheckedList();
                // clearCheckedList only empties positions, so the hash set is also cleared and
                // reset here to keep single selection.
                checkedList.put(position, checked);
                hashCodesToBeChecked.clear();
                hashCodesToBeChecked.add(item.hashCode());
            } else {
                // Unchecking stores an explicit false entry rather than removing the key.
                checkedList.put(position, checked);
                hashCodesToBeChecked.remove(item.hashCode());
            }
        } else {
            checkedList.put(position, checked);
            if (checked) {
                hashCodesToBeChecked.add(item.hashCode());
            } else {
                hashCodesToBeChecked.remove(item.hashCode());
            }
        }
        if(listener != null) {
            listener.onItemCheck(this, position, checked);
        }

        // A full redraw is needed because single mode may have unchecked another visible row.
        notifyDataSetChanged();
    }

    /**
     * Returns true if all items in the list are checked
     *
     * @return true if every item is checked, false otherwise
     */
    public boolean isAllItemsChecked() {
        // Walks positions 0 to getCount() - 1, and a position missing from checkedList counts as
        // unchecked. With zero rows the loop never runs and the result is true; while in error
        // state the count is 1, so only position 0 is tested.
        boolean allChecked = true;
        for (int i = 0; i < getCount(); i++) {
            if (!checkedList.get(i)) {
                allChecked = false;
                break;
            }
        }
        return allChecked;
    }

    /**
     * Clears checked list
     */
    public void clearCheckedList() {
        // Only the position map is cleared; hashCodesToBeChecked is kept, so the next data load
        // checks those items again.
        checkedList.clear();
    }

    /**
     * Builds a new cell: a LinearLayout wrapping an ExpandableAbsoluteLayout that holds the
     * controls laid out by LayoutBuilder, with the edit overlay added as its last child. The
     * ViewHolder with the controls and this cell's formula managers is stored under
     * VIEW_HOLDER_KEY, and the DUMMY_KEY marker makes the cell reusable.
     */
    protected View createView(final int position) {
        AdvancedControl advancedControl = advancedListView.getAdvancedControl();

        List<SnappiiButton> cellControls = advancedControl.getCellControls();
        SFormValue formValue = formValues.get(position);
        DatasourceItem item = formValue.getDatasourceItem();
        SnappiiApplication.getConfig();

        LinearLayout layout = new LinearLayout(getContext());

        // Alternating backgrounds apply only to AdvancedListControl; the parity view types keep
        // them correct on reuse.
        if (advancedControl instanceof AdvancedListControl) {
            if (position % 2 == 0) {
                layout.setBackgroundDrawable(firstGradientDrawable);
            } else {
                layout.setBackgroundDrawable(secondGradientDrawable);
            }
        }

        ExpandableAbsoluteLayout absoluteLayout = new ExpandableAbsoluteLayout(getContext());
        absoluteLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        final ViewHolder holder = new ViewHolder();
        LayoutBuilder.buildLayout(cellControls, absoluteLayout, item, true, viewFactory,
                new LayoutBuilder.LayoutBuilderListener() {
                    @Override
                    public void onBuildStarted() {
                    }

                    @Override
                    public boolean onPreCreated(SnappiiButton button) {
                        return FormPageAdapter.checkButtonOnAllowed(button);
                    }

                    @Override
                    public void onViewCreated(SnappiiButton button, SView view) {
                        // Controls are indexed by control id; setValues and the formula listeners
                        // look them up this way.
                        holder.views.put(button.getControlId(), view);
                        ((View) view).setTag(ITEM_POSITION_KEY, position);
                        // The invalidate listener is only attached here, at creation, so it
                        // reaches only cells built after setInvalidateListener is called.
                        if (invalidateListener != null && view instanceof FormView) {
                            ((FormView) view).setInvalidateListener(invalidateListener);
                        }
                    }

                    @Override
                    public void onBuildFinished() {
                    }
                });

        // Each cell gets its own managers copied from the prototypes, left disabled until
        // performCalculations gives them this row's form value.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(formulasManagerPrototype);
        formulasManager.setEnabled(false);

        DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueFormulasManagerPrototype);
        defaultValueFormulasManager.setEnabled(false);

        holder.formulasManager = formulasManager;
        holder.defaultValueFormulasManager = defaultValueFormulasManager;

        int cellViewWidth = advancedControl.getCellViewWidth();
        int cellViewHeight = advancedControl.getCellViewHeight();

        // A non-positive width fills the parent and a non-positive height falls back to the
        // default; for example, a configured height of 0 gives an 80-pixel cell.
        if (cellViewWidth <= 0) cellViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        if (cellViewHeight <= 0) cellViewHeight = DEFAULT_CELL_HEIGHT;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout overlay = (RelativeLayout) inflater.inflate(R.layout.edit_list_overlay, absoluteLayout, false);
        // Added after the controls, the overlay is the last child and is drawn over them when
        // setEditOverlay makes it visible.
        absoluteLayout.addView(overlay, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellViewWidth, cellViewHeight);
        layout.addView(absoluteLayout, params);
        layout.setTag(DUMMY_KEY, dummy);
        layout.setTag(VIEW_HOLDER_KEY, holder);

        return layout;
    }

    private View getErrorView(ViewGroup parent) {
        Config config = SnappiiApplication.getConfig();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_error_item, parent, false);
        TextView message = (TextView) view.findViewById(R.id.list_error_item_text);
        // Uses the localized message, with the English text as a fallback.
        message.setText(Utils.getLocalString("unableRetrieveDataMessage", "Unable to retrieve data"));
        message.setTextColor(config.getListTextColor().toColor());
        // Size in pixels is the base text size scaled vertically; for example, a base of 14 with a
        // scale of 1.5 gives 21 px.
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleY()));
        return view;
    }

    private boolean isCorrectConvertView(View convertView) {
        return convertView != null && dummy.equals(convertView.getTag(DUMMY_KEY));
    }

    /**
     * Binds the cell's two formula managers to this row's form value and replaces every
     * recalculation listener, so a recycled cell no longer writes into the previous row's values.
     * It then applies default values and runs a full formula pass.
     */
    private void performCalculations(final View v, final int position) {
        final SFormValue formValue = formValues.get(position);
        final ViewHolder holder = (ViewHolder) v.getTag(VIEW_HOLDER_KEY);
        final ControlValueFormulasManager formulasManager = holder.formulasManager;
        final DefaultValueFormulasManager defaultValueFormulasManager = holder.defaultValueFormulasManager;
        formulasManager.setFormValue(formValue);
        formulasManager.setEnabled(true);
        formulasManager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
            @Override
            public void valueRecalculated(String controlId, String value) {
                // Refreshable controls are refreshed with the new filter values instead of
                // receiving the text. Any other control gets the value, creating an SValue if the
                // row has none, and the update is fed back to the manager so formulas depending on
                // it recalculate.
                SView view = holder.views.get(controlId);
                if (view instanceof Refreshable) {
                    refreshRefreshableView(controlId, (Refreshable) view, holder, position);
                } else {
                    SValue val = formValues.get(position).getValueByControlId(controlId);
                    if (val == null) {
                        val = new SValue(controlId);
                    }
                    val.setTextValue(value);
                    // Marked non-empty even when the recalculated text is empty.
                    val.setEmpty(false);
                    if (view != null) view.setValue(val);
                    formValues.get(position).addControlValue(val);
                    formulasManager.onValueUpdated(val);
                }
            }
        });
        formulasManager.setEnableRecalculatedListener(new ControlValueFormulasManager.OnEnableRecalculatedListener() {
            @Override
            public void enableRecalculated(String controlId, boolean value) {
                ViewHolder holder = (ViewHolder) v.getTag(VIEW_HOLDER_KEY);
                SView view = holder.views.get(controlId);
                if (view != null) {
                    ((View) view).setEnabled(value);
                }
            }
        });
        formulasManager.setShowRecalculatedListener(new ControlValueFormulasManager.OnShowRecalculatedListener() {
            @Override
            public void showRecalculated(String controlId, boolean value) {
                ViewHolder holder = (ViewHolder) v.getTag(VIEW_HOLDER_KEY);
                SView view = holder.views.get(controlId);
                if (view != null) {
                    ((View) view).setVisibility(value ? View.VISIBLE : View.GONE);
                }
            }
        });
        formulasManager.setItemListValueRecalculatedListener(new ControlValueFormulasManager.OnItemListValueRecalculatedListener() {
            @Override
            public void itemListValueRecalculated(String controlId, String formula, String value) {
                ViewHolder holder = (ViewHolder) v.getTag(VIEW_HOLDER_KEY);
                SView view = holder.views.get(controlId);
                if (view instanceof SDataUploadInputView) {
                    SDataUploadInputView dataUploadInputView = (SDataUploadInputView) view;
                    // The control's config is treated as a FileUploadInput to map the formula to
                    // one of its fields, whose value is set on the upload view's current value.
                    FileUploadInput fileUploadInput = (FileUploadInput) SnappiiApplication.getConfig().getControlById(controlId);
                    String fieldId = fileUploadInput.getFieldIdByFormulaField(formula);
                    dataUploadInputView.getValue().setFormulasFields(fieldId, value);
                }
            }
        });

        defaultValueFormulasManager.setFormValue(formValue);
        defaultValueFormulasManager.setEnabled(true);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {
            @Override
            public void defaultValueRecalculated(String controlId, String value) {
                // A default value always replaces the row's value for that control and is passed
                // to the formula manager, so dependent formulas pick it up.
                SValue val = new SValue(controlId);
                val.setTextValue(value);
                SView view = holder.views.get(controlId);
                if (view != null)
                    view.setValue(val);
                formValues.get(position).addControlValue(val);
                formulasManager.onValueUpdated(val);
                if (view instanceof Refreshable)
                    ((Refreshable) view).refresh();
            }
        });

        // Defaults are applied first so the full formula pass that follows reads a row that
        // already holds them. The manager is disabled during that pass and then returned to its
        // earlier enabled state.
        defaultValueFormulasManager.recalculateAll();
        boolean isEnabled = formulasManager.isEnabled();
        formulasManager.setEnabled(false);
        formulasManager.recalculateAll();
        formulasManager.setEnabled(isEnabled);
    }


    /**
     * Receives value changes from a cell's controls and feeds them into that row's form value and
     * formula manager. The cell is held weakly, so this listener, kept by a control, does not keep
     * a detached cell alive.
     */
    private class CellViewSViewListener implements SViewListener {

        private WeakReference<ViewGroup> cellView;

        public CellViewSViewListener(ViewGroup v) {
            cellView = new WeakReference<>(v);
        }

        /**
         * Converts an adapter position to a visible child: with the first visible position 10 and
         * 5 children, positions 10 to 14 map to indexes 0 to 4, so 12 gives child 2. Positions
         * outside that range give null.
         */
        public View getCellViewByPosition(int pos) {
            final int firstListItemPosition = advancedListView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + advancedListView.getChildCount() - 1;
            View child = null;
            if (pos < firstListItemPosition || pos > lastListItemPosition) {
            } else {
                final int childIndex = pos - firstListItemPosition;
                child = advancedListView.getSubviewChildAt(childIndex);
            }
            return child;
        }

        @Override
        public boolean wantReceive() {
            return true;
        }

        @Override
        public void onValueChanged(SView view) {
            if (cellView.get() != null) {
                // The row is taken from the control's ITEM_POSITION_KEY tag, which setValues
                // updates on each bind, so edits go to the row currently shown.
                int position = Integer.parseInt(((View) view).getTag(ITEM_POSITION_KEY).toString());
                ViewHolder holder = (ViewHolder) cellView.get().getTag(VIEW_HOLDER_KEY);
                // If the cell has been collected or carries no holder, the change is dropped.
                if (holder != null) {
                    SFormValue cellViewFormValue = formValues.get(position);
                    cellViewFormValue.addControlValue(view.getValue());
                    holder.formulasManager.onValueUpdated(view.getValue());
                }
            }
        }
    }

    /**
     * Per-cell state stored on the cell view: its controls by control id and its own formula
     * managers.
     */
    protected static class ViewHolder {
        public Map<String, SView> views = new HashMap<>();
        public ControlValueFormulasManager formulasManager;
        public DefaultValueFormulasManager defaultValueFormulasManager;
    }

    /**
     * For a ServerFilteredControl, the row's values are written into the control's filter and the
     * view is refreshed while holding a lock on the filter-value collection, so the assignment and
     * the refresh happen as one step. The manager is pointed at this row's form value first,
     * because a recycled cell's manager may still hold another row.
     */
    public void refreshRefreshableView(String controlId, Refreshable view, ViewHolder holder, int position) {
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
        if (control instanceof ServerFilteredControl) {
            synchronized (((ServerFilteredControl) control).getFilterValues()) {
                holder.formulasManager.setFormValue(formValues.get(position));
                holder.formulasManager.assignReplaceValuesToFilter((ServerFilteredControl) control);
                view.refresh();
            }
        } else {
            view.refresh();
        }
    }

    @Override
    public void onDataLoaded(DataSourceAdapter dataSourceAdapter, final List<DatasourceItem> newLoadedItems) {
        final DataSourceAdapter dsAdapter = getDsAdapter();
        // Positions are rebuilt from hash codes right away, before the redraw below runs on the
        // list's UI thread.
        rebuildCheckedList(dsAdapter);
        advancedListView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetInvalidated();

                // A requested refresh jumps to the top and clears the flag; otherwise the list
                // returns to the first visible position saved when loading started, unless that
                // was 0.
                if (advancedListView.isRefreshPosition()) {
                    advancedListView.scrollToPosition(0, 0);
                    advancedListView.setRefreshPosition(false);
                } else if (savedPosition != 0) {
                    advancedListView.scrollToPosition(savedPosition, 0);
                }
                if (null != listener)
                    listener.onDataLoaded(CellViewAdapter.this, newLoadedItems);
            }
        });
    }

    /**
     * Maps the stored hash codes onto current positions: an item with hash H that moves from
     * position 3 to 7 after a reload is checked at 7. Every item whose hash is in the set is
     * checked, so two items with equal hash codes are both checked.
     */
    private void rebuildCheckedList(DataSourceAdapter dsAdapter) {
        if (dsAdapter != null) {
            checkedList.clear();
            for (int i = 0; i < dsAdapter.getCurrentCount(); i++) {
                final int hashCode = dsAdapter.getItem(i).hashCode();
                if (hashCodesToBeChecked.contains(hashCode)) {
                    checkedList.put(i, true);
                }
            }
        }
    }

    @Override
    public void onDataLoadingError(Exception e) {
        // The flag makes getCount return 1 and getView show the error row until the next load
        // starts.
        isDataSourceError = true;
        notifyDataSetChanged();
        if (null != listener)
            listener.onDataLoadingError(CellViewAdapter.this, e);
    }

    @Override
    public void onCacheReset(DataSourceAdapter dataSourceAdapter) {

    }

    @Override
    public void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter) {
        isDataSourceError = false;
        // Recorded here so onDataLoaded can scroll back once the new data arrives.
        savedPosition = advancedListView.getFirstVisiblePosition();
        if (null != listener)
            listener.onDataLoadingStarted(this);
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEditPermissions(EditPermissions editPermissions) {
        this.editPermissions = editPermissions;
        // Removing the permissions also unchecks every position, though the hash set is kept.
        if (editPermissions == null) checkedList.clear();
    }

    public void setCellViewState(CellViewState cellViewState) {
        // No redraw is triggered; the new state shows as cells are bound again.
        this.cellViewState = cellViewState;
    }

    public SparseBooleanArray getCheckedList() {
        // A copy is returned, so callers cannot change the adapter's selection through it.
        return checkedList.clone();
    }

    public void setCheckedList(SparseBooleanArray checkedList) {
        if (checkedList != null) {
            // The caller's instance is stored as given and the hash set is not updated, so the
            // next data load rebuilds positions from the hash set alone.
            this.checkedList = checkedList;
        } else {
            this.checkedList.clear();
        }
    }

    public void doSearch(SelectDataQuery selectQuery) {
        getDsAdapter().doQuery(selectQuery, false);
    }

    public void refresh() {
        getDsAdapter().doQuery(true);
    }

    /**
     * Only entries stored as true count, and they come out in ascending position order because
     * SparseBooleanArray keeps its keys sorted.
     */
    public List<DatasourceItem> getCheckedItems() {
        List<DatasourceItem> list = new ArrayList<DatasourceItem>();
        for (int i = 0; i < checkedList.size(); i++) {
            if (checkedList.valueAt(i)) {
                DatasourceItem item = getItem(checkedList.keyAt(i));
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Callbacks to the list's owner: loading events passed on from the data source, and user
     * actions on a row by position.
     */
    public static interface Listener {
        public void onDataLoadingStarted(CellViewAdapter adapter);

        public void onDataLoadingError(CellViewAdapter adapter, Exception e);

        public void onDataLoaded(CellViewAdapter adapter, List<DatasourceItem> newLoadedItems);

        public void onItemEdit(CellViewAdapter adapter, int position);

        public void onItemDelete(CellViewAdapter adapter, int position);

        public void onItemClick(CellViewAdapter adapter, int position);

        public void onItemCheck(CellViewAdapter adapter, int position, boolean checked);
    }

    /**
     * Decides per item whether the overlay's edit and delete buttons may appear.
     */
    public static interface EditPermissions {

        public boolean isAllowItemEdit(DatasourceItem item);

        public boolean isAllowItemDelete(DatasourceItem item);
    }

    public static class DenyAllEditPermissions implements EditPermissions {
        @Override
        public boolean isAllowItemEdit(DatasourceItem item) {
            return false;
        }

        @Override
        public boolean isAllowItemDelete(DatasourceItem item) {
            return false;
        }
    }

    public static class AllowAllEditPermissions implements EditPermissions {
        @Override
        public boolean isAllowItemEdit(DatasourceItem item) {
            return true;
        }

        @Override
        public boolean isAllowItemDelete(DatasourceItem item) {
            return true;
        }
    }

    public boolean isDataSourceError() {
        return isDataSourceError;
    }

    /**
     * Runs a custom button's configured action against the row the button belongs to. The row
     * comes from the button's position tag; if that lookup fails, the error is logged and the
     * action is built with a null form value.
     */
    private class CellViewSButtonListener implements SButtonListener {
        private DatasourceItem dsItem;
        private List<SnappiiButton> buttons;

        private CellViewSButtonListener(DatasourceItem dsItem, List<SnappiiButton> buttons) {
            this.dsItem = dsItem;
            this.buttons = buttons;
        }

        @Override
        public boolean onSButtonClick(SView view) {
            SFormValue formValue = null;
            try {
                int position = Integer.parseInt(((View) view).getTag(ITEM_POSITION_KEY).toString());
                formValue = formValues.get(position);
                // The listener's item is written back into the row's form value before the action
                // runs.
                formValue.setDatasourceItem(dsItem);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            SButtonActionFactory buttonListenerFactory = new SButtonActionFactory()
                    .setRequestor(getDsAdapter().getRequestor())
                    .setButtons(buttons)
                    .setFormValue(formValue)
                    .setParentView(advancedListView);
            Executor executor = buttonListenerFactory.getListener(view);
            executor.execute();
            return true;
        }
    }

    private void doCheckBoxPosition(View view) {
        AdvancedControl advancedControl = advancedListView.getAdvancedControl();
        ViewGroup checkboxContainer = (ViewGroup) view.findViewById(R.id.checkbox_container);
        RelativeLayout.LayoutParams checkboxParams = (RelativeLayout.LayoutParams) checkboxContainer.getLayoutParams();
        // The checkbox goes on the left only for a TableSelectionControl configured with a left
        // checkbox; any other control gets it on the right.
        if (advancedControl instanceof TableSelectionControl && !((TableSelectionControl) advancedControl).isRightCheckBox()) {
            checkboxParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            checkboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        checkboxContainer.setLayoutParams(checkboxParams);
    }

    /**
     * Hash codes of the items at checked positions, in ascending position order; entries stored as
     * false are skipped.
     */
    public List<Integer> getCheckedItemsHashCode() {
        List<Integer> result = new LinkedList<Integer>();
        for (int i = 0; i < checkedList.size(); i++) {
            int key = checkedList.keyAt(i);
            if (checkedList.get(key)) {
                result.add(getItem(key).hashCode());
            }
        }
        return result;
    }

    public void checkItemsWithHashCodes(Collection<Integer> hashCodes) {
        // Replaces the selection, whereas addItemHashCodesToSelection adds to it; both rebuild
        // positions and redraw.
        hashCodesToBeChecked.clear();
        addItemHashCodesToSelection(hashCodes);
    }

    public void addItemHashCodesToSelection(Collection<Integer> hashCodes) {
        hashCodesToBeChecked.addAll(hashCodes);
        rebuildCheckedList(getDsAdapter());
        notifyDataSetChanged();
    }

    /**
     * Clears only positions; the hash set remains and is applied again on the next data load.
     */
    public void resetSelection() {
        clearCheckedList();
    }

    public boolean hasMore() {
        return getDsAdapter().hasMore();
    }

    /**
     * Paging is handled entirely by the data source; new items arrive through onDataLoaded.
     */
    public void loadMore() {
        getDsAdapter().loadMore();
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }
}
