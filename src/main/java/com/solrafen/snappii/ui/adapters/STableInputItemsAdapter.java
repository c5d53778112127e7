/*
 * Backs a table-input control: each row of the table's STableInputValue is an SFormValue drawn by
 * a view holder that is stored on the row view under a tag and reused when the list recycles that
 * view. When the TableInput config defines cell controls, rows use CustomItemView, which builds
 * one SView per cell and fills them from the row while formula managers recompute derived values;
 * otherwise SimpleItemView shows the row's text and first photo. getView reinstalls delete and
 * edit listeners on every bind: delete removes the row from the adapter list and the table value,
 * and edit pushes a copy of the row onto the FormManager for a table edit form.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SImageView;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.TableInputItemView;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class STableInputItemsAdapter extends ArrayAdapter<SFormValue> {

    /**
     * Key for View.setTag(int, Object); getView reads it back from a recycled view to find that
     * view's holder.
     */
    private static final int VIEW_HOLDER_TAG = -2;
    private static final String TAG = STableInputItemsAdapter.class.getName();

    private final Context context;
    private final List<SFormValue> values;
    private final int fontSize;

    private STableInputView tableInputView;
    /**
     * onEdit asks this listener's wantReceive before calling onValueChanged with the table view.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Applied to each row as getView returns it, so a change made through setViewsAreEnabled
     * reaches a row on its next getView.
     */
    private boolean viewsAreEnabled = true;
    private TableInput tableInputControl;
    /**
     * One factory per adapter, handed to every CustomItemView to build its cell views and to
     * create default cell values.
     */
    private final SViewFactory viewFactory;

    public STableInputItemsAdapter(final Context context, final STableInputView elView, SViewListener listener) {
        super(context, R.layout.table_input_item_layout, elView.getValue().getRows());
        Log.d(TAG, "Create table input adapter");
        Config config = SnappiiApplication.getConfig();
        // Looks up this table's config by the view's control id; the cast expects that control to
        // be a TableInput.
        tableInputControl = (TableInput) config.getControlById(elView.getControlId());
        this.context = context;
        this.sViewListener = listener;
        this.tableInputView = elView;
        this.values = elView.getValue().getRows();
        this.fontSize = (int) (config.getInitTextSize() * config.getScaleX());
        this.viewFactory = new SViewFactory(getContext(), NewSnappiiRequestor.getSharedInstance());
    }

    /**
     * Two view types split by parity, so the list hands a recycled row back only to a position of
     * the same parity.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        return position % 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SFormValue element = values.get(position);

        View rowView;
        // A null row gets an empty layout with no holder and no buttons.
        if (element == null) {
            rowView = inflater.inflate(R.layout.empty_layout, parent, false);
        } else {
            ItemViewHolder holder;
            // A recycled view is reused only if it carries a holder; an empty-layout view has
            // none, so a new item view is inflated instead.
            if (convertView != null && convertView.getTag(VIEW_HOLDER_TAG) != null) {
                Log.d(TAG, "Get existing viewholder for position: " + position);
                holder = (ItemViewHolder) convertView.getTag(VIEW_HOLDER_TAG);
            } else {
                Log.d(TAG, "Create viewholder for position: " + position);
                TableInputItemView v = (TableInputItemView) inflater.inflate(
                        R.layout.table_input_item_layout, parent, false);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // Height is cellHeight scaled by the config's scaleY, e.g. 44 * 1.5 = 66 px;
                // without a cellHeight the control frame's height is used unscaled.
                Integer tableInputCellHeight = tableInputControl.getCellHeight();
                lp.height = tableInputCellHeight != null ? (int)(tableInputCellHeight * SnappiiApplication.getConfig().getScaleY())
                        : (int)tableInputControl.getFrame().getHeight();
                v.setLayoutParams(lp);
                List<SnappiiButton> cellControls = tableInputControl.getCellControls();
                // Cell controls decide the holder kind for the life of the inflated view, since
                // the holder is stored on that view below.
                if (cellControls != null) {
                    holder = new CustomItemView(v, viewFactory, tableInputControl, cellControls);
                } else {
                    holder = new SimpleItemView(v, tableInputControl, tableInputControl.getControls());
                }
            }

            final SFormValue value = values.get(position);
            // For a recycled holder this replaces the old row's value and position, so its buttons
            // then act on this row.
            holder.bind(value, position);

            // Set on every call, replacing the listener from the holder's previous bind.
            holder.setOnDeleteListener(new ItemViewHolder.OnDeleteListener() {
                @Override
                public void onDelete(int itemPosition) {
                    // The row is removed at the holder's bound position from both the adapter list
                    // and the table view's value, which is then set back on the view before the
                    // user-input listener, if any, is told.
                    values.remove(itemPosition);
                    STableInputValue sTableInputValue = tableInputView.getValue();
                    sTableInputValue.remove(itemPosition);
                    tableInputView.setValue(sTableInputValue);
                    if (tableInputView.getUserInputListener() != null) {
						tableInputView.getUserInputListener().onUserInput();
					}
                }
            });

            holder.setOnEditListener(new ItemViewHolder.OnEditListener() {
                @Override
                public void onEdit(final SFormValue value, final int itemPosition) {
                    if (sViewListener.wantReceive()) {
                        sViewListener.onValueChanged(tableInputView);
                    }
                    if (value != null) {
                        // The edit form gets a clone keyed by the same control id, not the row's
                        // own SFormValue.
                        SFormValue copyValue = value.clone(value.getControlId());
                        Bundle arguments = new Bundle();
                        // table_id and parentControlId both carry the table's control id; position
                        // names the row being edited.
                        arguments.putString("table_id", tableInputView.getControlId());
                        arguments.putInt("position", itemPosition);
                        arguments.putString("parentControlId", tableInputView.getControlId());
                        SnappiiApplication.getFormManager().pushFormForResult(copyValue, FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM, arguments);
                    }
                }
            });

            rowView = holder.getItemView();
            // Stores the holder on the row so a later getView that receives this view as
            // convertView can reuse it.
            rowView.setTag(VIEW_HOLDER_TAG, holder);
        }
        rowView.setEnabled(viewsAreEnabled);
        return rowView;
    }

    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    public boolean isViewsAreEnabled() {
        return viewsAreEnabled;
    }

    public void setViewsAreEnabled(boolean viewsAreEnabled) {
        this.viewsAreEnabled = viewsAreEnabled;
    }

    /**
     * Row holder for tables with cell controls: init builds one SView per cell control once, and
     * bind refills them for each row from the row's values and from two formula managers.
     */
    private static class CustomItemView extends ItemViewHolder {
        /**
         * Created when the class first loads, from the Config current then; bind draws a fresh
         * drawable from each one's constant state, so rows do not share one Drawable.
         */
        private static final ColorDrawable firstGradientDrawable = new ColorDrawable(SnappiiApplication.getConfig().getListBackgroundColor().toColor());
        private static final ColorDrawable secondGradientDrawable = new ColorDrawable(SnappiiApplication.getConfig().getListAltBackgroundColor().toColor());
        /**
         * Maps each cell control id to the SView built for it; filled by the LayoutBuilder
         * callbacks in init.
         */
        private final Map<String, SView> cellViews = new HashMap<String, SView>();
        /**
         * Both managers are replaced on every bind, and the previous ones are disabled first.
         */
        private ControlValueFormulasManager detailViewFormulasManager;
        private ControlValueFormulasManager cellViewFormulasManager;

        private List<SnappiiButton> cellControls;
        private SViewFactory viewFactory;

        public CustomItemView(TableInputItemView itemView, SViewFactory viewFactory, TableInput tableControl, List<SnappiiButton> cellControls) {
            super(itemView, tableControl);
            this.cellControls = cellControls;
            this.viewFactory = viewFactory;
            init();
        }


        @Override
        public void bind(SFormValue formValue, int position) {
            super.bind(formValue, position);

            if(position%2 == 0) {
                ViewUtils.setBackgroundDrawable(itemView, firstGradientDrawable.getConstantState().newDrawable());
            } else {
                ViewUtils.setBackgroundDrawable(itemView, secondGradientDrawable.getConstantState().newDrawable());
            }

            // Disabling the old managers and removing their listeners keeps recalculations for the
            // previous row from writing into these recycled views.
            clearFormulasManager(detailViewFormulasManager);
            clearFormulasManager(cellViewFormulasManager);

            // The detail manager runs over the table's own controls with this row's value; each
            // recalculated value is written into the row and copied into the cell view linked to
            // that control.
            detailViewFormulasManager = new ControlValueFormulasManager(getTableControl().getControls(), formValue);
            detailViewFormulasManager.setEnabled(true);
            detailViewFormulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(formValue, detailViewFormulasManager) {
                @Override
                protected void update(String controlId, SValue value) {
                    updateCellViewFromDetail(controlId, value);
                }
            });
            // Runs after the listener is set, so its results are already in formValue when the
            // cells are filled below.
            detailViewFormulasManager.recalculateAll();

            // The cell manager's results go into the same formValue through RecalculateListener,
            // which adds a value for any control id the row lacks.
            cellViewFormulasManager = new ControlValueFormulasManager(cellControls, formValue);
            RecalculateListener recalculateListener = new RecalculateListener(formValue);
            cellViewFormulasManager.setValueRecalculatedListener(recalculateListener);
            cellViewFormulasManager.recalculateAll();

            // This is the formValue passed to the listener, now holding both managers' results.
            SFormValue formValue1 = recalculateListener.getFormValue();
            for (SnappiiButton control : cellControls) {
                SView sView = cellViews.get(control.getControlId());
                if (sView != null) {
                    SValue detailViewValue;
                    String tableInputId = control.getTableInputId();
                    // A cell linked to a detail control shows that control's value; an unlinked
                    // cell gets a default value from the view factory.
                    if(tableInputId != null) {
                        detailViewValue = formValue1.getValueByControlId(tableInputId);
                    } else {
                        detailViewValue = viewFactory.createControlValue(control, null);
                    }

                    // With no value, the view keeps whatever it showed before.
                    if (detailViewValue != null) {
                        SValue cellViewValue = createCellViewValue(detailViewValue, sView);
                        sView.setValue(cellViewValue);
                    }
                }
            }
        }

        /**
         * The result is never the row's own object: a video shown in an image cell becomes a new
         * SImageValue built from its thumbnail, and every other value is cloned.
         */
        private SValue createCellViewValue(SValue detailViewValue, SView cellView) {
            if(detailViewValue instanceof SVideoValue && cellView instanceof SImageView) {
                SImageValue sImageValue = new SImageValue(detailViewValue.getControlId());
                sImageValue.setPath(((SVideoValue) detailViewValue).getThumbnail());
                sImageValue.setEnabled(detailViewValue.isEnabled());
                // isBlank counts a path made only of spaces as empty, so such a thumbnail leaves
                // the image value empty.
                sImageValue.setEmpty(StringUtils.isBlank(sImageValue.getPath()));
                return sImageValue;
            } else if(detailViewValue instanceof SLocationValue && cellView instanceof SImageView
                && StringUtils.isEmpty(( (SLocationValue) detailViewValue).getPath())) {
                ( (SLocationValue) detailViewValue).setPath(LocationUtils.getMapImageUrl((SLocationValue) detailViewValue));
            }
            // A location shown in an image cell with no path first gets a map image URL set on the
            // detail value itself, so the row keeps that path after the clone.
            return detailViewValue.clone(detailViewValue.getControlId());
        }

        /**
         * Runs once per holder: LayoutBuilder creates the cell views inside the row's cell
         * container, each is recorded in cellViews, and the row's own text field is hidden.
         */
        private void init() {
            cellViews.clear();

            ExpandableAbsoluteLayout expandableLayout = (ExpandableAbsoluteLayout) itemView.findViewById(R.id.table_cell_container);

            LayoutBuilder.buildLayout(cellControls, expandableLayout, null, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
                @Override
                public void onBuildStarted() {

                }

                @Override
                public boolean onPreCreated(SnappiiButton control) {
                    return true;
                }

                @Override
                public void onViewCreated(SnappiiButton control, SView sView) {
                    cellViews.put(control.getControlId(), sView);
                }

                @Override
                public void onBuildFinished() {

                }
            });
            itemView.getTxtText().setVisibility(View.GONE);
            itemView.requestLayout();
        }

        /**
         * Finds the cell linked to the recalculated detail control; an unlinked cell has a null
         * tableInputId, which equals never matches.
         */
        private void updateCellViewFromDetail(String controlId, SValue value) {
            for (SnappiiButton cellControl : cellControls) {
                String linkedDetailConrtolId = cellControl.getTableInputId();
                if (controlId.equals(linkedDetailConrtolId)) {
                    SView sView = cellViews.get(cellControl.getControlId());
                    if (sView != null) {
                        SValue cellViewValue = createCellViewValue(value, sView);
                        sView.setValue(cellViewValue);
                    }
                    // Stops at the first linked cell, so if two cells link to one detail control
                    // only the first is updated.
                    break;
                }
            }
        }

        /**
         * The parameter shadows the field of the same name, so this acts on whichever manager is
         * passed.
         */
        private void clearFormulasManager(ControlValueFormulasManager detailViewFormulasManager) {
            if (detailViewFormulasManager != null) {
                Log.d(TAG, "Destroy formulas manager");
                detailViewFormulasManager.setEnabled(false);
                detailViewFormulasManager.setValueRecalculatedListener(null);
            }
        }
    }



    /**
     * Fallback row holder: one black text field showing the row's toString and an image showing
     * the row's first photo.
     */
    public static class SimpleItemView extends ItemViewHolder {
        private ImageView imgItemPhoto;
        private EditText txtText;

        private List<SnappiiButton> controls;

        public SimpleItemView(TableInputItemView itemView, TableInput tableControl, List<SnappiiButton> controls) {
            super(itemView, tableControl);
            this.controls = controls;
            init();
        }

        private void init() {
            imgItemPhoto = (ImageView) itemView.findViewById(R.id.img_item_photo);
            txtText = itemView.getTxtText();
            txtText.setTextColor(Color.BLACK);
            // Pixel size from ItemViewHolder.fontSize, e.g. an initial text size of 14 with scaleX
            // 1.5 gives 21 px.
            txtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }

        private void updateText() {
            txtText.setText(formValue.toString());
        }

        @Override
        public void bind(SFormValue formValue, int position) {
            super.bind(formValue, position);

            List<String> photoList= new ArrayList<String>();

            // Collects the paths of image values whose control is a FormInput and whose path is
            // not blank; only the first collected path is shown.
            for (SValue value : formValue.getValues()) {
                if (value instanceof SImageValue) {
                    SImageValue imgValue = (SImageValue) value;
                    String path = imgValue.getPath();
                    SnappiiButton ctrl = SnappiiApplication.getConfig().getControlById(value.getControlId());
                    if (StringUtils.isNotBlank(path) && ctrl instanceof FormInput) {
                        photoList.add(path);
                    }
                }
            }

            if (photoList.isEmpty()) {
                imgItemPhoto.setVisibility(View.GONE);
            } else {
                imgItemPhoto.setVisibility(View.VISIBLE);
                // ImageLoader loads the image off the calling thread and sets it on imgItemPhoto
                // when it is ready.
                DisplayImageOptions options = DrawableManager.getDisplayOptions(false);
                String url = photoList.get(0);
                ImageLoader.getInstance().displayImage(url, imgItemPhoto, options);
            }

            // A new manager on each bind; each recalculated value is written into the row and the
            // text is refreshed.
            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue);
            formulasManager.setEnabled(true);
            formulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(formValue, formulasManager) {
                @Override
                protected void update(String controlId, SValue value) {
                    updateText();
                }
            });
            formulasManager.recalculateAll();
            // Also refreshes when recalculateAll reports nothing, so the text matches this row
            // after every bind.
            updateText();
        }
    }

    /**
     * Base holder: the delete and edit buttons are wired once at construction and, when clicked,
     * pass the position and value of the latest bind to listeners that the adapter sets later.
     */
    public static abstract class ItemViewHolder {

        /**
         * Computed once when the class is initialized, from the Config at that time.
         */
        protected static final int fontSize;

        static {
            Config config = SnappiiApplication.getConfig();
            fontSize = (int) (config.getInitTextSize() * config.getScaleX());
        }

        private final ImageView deleteButton;
        private final ImageView editButton;

        protected TableInputItemView itemView;
        private TableInput tableControl;

        protected SFormValue formValue;
        protected int position;

        private OnEditListener onEditListener;
        private OnDeleteListener onDeleteListener;

        public ItemViewHolder(TableInputItemView itemView, TableInput tableControl) {
            this.itemView = itemView;
            this.tableControl = tableControl;

            deleteButton = itemView.getDeleteButton();
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listeners are set after construction, so a click before that does nothing.
                    if (onDeleteListener != null) {
                        onDeleteListener.onDelete(getPosition());
                    }
                }
            });

            editButton = itemView.getEditButton();
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEditListener != null) {
                        onEditListener.onEdit(getFormValue(), getPosition());
                    }
                }
            });
        }

        /**
         * Subclasses call this first, so formValue and position are current before they use them.
         */
        public void bind(SFormValue formValue, int position) {
            this.formValue = formValue;
            this.position = position;
        }

        protected SFormValue getFormValue() {
            return formValue;
        }

        protected int getPosition() {
            return position;
        }

        protected TableInput getTableControl() {
            return tableControl;
        }

        public TableInputItemView getItemView() {
            return itemView;
        }

        public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
            this.onDeleteListener = onDeleteListener;
        }

        public void setOnEditListener(OnEditListener onEditListener) {
            this.onEditListener = onEditListener;
        }

        public interface OnEditListener {
            void onEdit(SFormValue sFormValue, int itemPosition);
        }

        public interface OnDeleteListener {
            void onDelete(int position);
        }
    }

    /**
     * Writes each recalculated text into the row's existing value for that control, lets the
     * subclass refresh its view through update, then reports the changed value back to the same
     * manager through onValueUpdated; a control with no value in the row is only logged.
     */
    private static abstract class DetailControlsRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;
        private ControlValueFormulasManager formulasManager;

        public DetailControlsRecalculateListener(SFormValue formValue, ControlValueFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        @Override
        public void valueRecalculated(String controlId, String value) {
            SValue control = formValue.getValueByControlId(controlId);
            if (control != null) {
                control.setTextValue(value);
                // isEmpty treats null and "" as empty, but a value of " " is not empty.
                control.setEmpty(StringUtils.isEmpty(value));
                update(control.getControlId(), control);
                formulasManager.onValueUpdated(control);
            } else {
                Log.e(TAG, "SValue for recalculated control is null: " + controlId + " = " + value);
            }
        }

        protected abstract void update(String controlId, SValue value);
    }

    /**
     * Unlike the detail listener, it creates a value for a control id the row lacks and never
     * calls back into the manager.
     */
    private static class RecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;

        private RecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void valueRecalculated(String controlId, String value) {
            SValue sValue = formValue.getValueByControlId(controlId);
            if (sValue != null) {
                sValue.setTextValue(value);
            } else {
                sValue = new SValue(controlId);
                sValue.setTextValue(value);
            }
            sValue.setEmpty(StringUtils.isEmpty(value));
            // Called for found and new values alike.
            formValue.addControlValue(sValue);
        }

        public SFormValue getFormValue() {
            return formValue;
        }
    }
}
