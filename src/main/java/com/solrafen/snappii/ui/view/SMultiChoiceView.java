/*
 * Single or multiple choice field on a text view that cannot be edited. A tap goes to an external
 * SButtonListener when one is set; otherwise it opens the choices dialog. loadOptions supplies the
 * options: either the control's own options plus those the user added, or the distinct non-blank
 * text values of one data source field read through DataSourceManager. The dialog's OK button and
 * the Add dialog both end in onChosen, which builds the new SListValue, attaches the matching data
 * source items, updates the text and notifies both listeners. dataSourceOptions, filled by the
 * last load, links option text to its item for onChosen, and refresh reloads the options to drop
 * choices no longer offered.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.ChoiceFromDBOptions;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Single or multiple choice list. The read-only field shows the chosen options; a tap opens a
 * dialog with the options, from the control or from a data source field, with a filter box in the
 * extended view mode and an "Add" button when the user may add options.
 */
public class SMultiChoiceView extends SEditTextView implements View.OnClickListener, SClickable, SCanBeCleared, SCanBeReseted, SView<SListValue> {

    private static final String TAG = SMultiChoiceView.class.getSimpleName();

    private MultipleChoiceList control;
    private SListValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    /**
     * When set, taps are forwarded to it instead of opening the dialog.
     */
    private SButtonListener sButtonListener;
    /**
     * Options typed by the user, or found in set values, that the control's own options lack; they
     * are appended after the control's options.
     */
    private final List<String> addedOptions = new ArrayList<String>();
    /**
     * Maps option text to the first data source item that produced it, from the most recent load;
     * null before any load.
     */
    private Map<String, DatasourceItem> dataSourceOptions;

    public SMultiChoiceView(Context context) {
        super(context);
    }

    public static SView createView(Context context, MultipleChoiceList control, NewSnappiiRequestor requestor) {
        SMultiChoiceView view = new SMultiChoiceView(context);
        view.control = control;
        view.setControlId(control.getControlId());
        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            view.setHint(control.getPlaceHolder());
        }
        Config config = SnappiiApplication.getConfig();
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleX()));
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        view.setRequired(control.isRequired());
        view.setInputType(InputType.TYPE_NULL);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setLongClickable(false);
        view.setCursorVisible(false);
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));
        view.setFrame(control.getFrame());
        view.setOnClickListener(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        // An external listener takes over the tap completely, and no dialog opens.
        if (sButtonListener != null) {
            sButtonListener.onSButtonClick(this);
        } else {
            showChoicesDialog();
        }
    }

    private boolean isDataSourceList() {
        // Needs both the data source setting and its options; otherwise the control's own options
        // are used.
        return control.getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE && control.getDbOptions() != null;
    }

    /**
     * Options of a data source list are the distinct values of its binding field, read with the
     * list's sort and filter; the handler gets them in order.
     */
    private void loadOptions(final AsyncHandler<List<String>> handler) {
        if (!isDataSourceList()) {
            // The control's options come first, then added ones not already present, in the order
            // they were added. Example: options [A, B] with added [B, C] gives [A, B, C].
            List<String> options = new ArrayList<String>(control.getOptions());
            for (String added : addedOptions) {
                if (!options.contains(added)) {
                    options.add(added);
                }
            }
            handler.onSuccess(options);
            return;
        }
        final ChoiceFromDBOptions dbOptions = control.getDbOptions();
        // While the control reports its filter as not ready, no query runs, and both the options
        // and the item map are empty.
        if (!control.isFilterReady()) {
            dataSourceOptions = new LinkedHashMap<String, DatasourceItem>();
            handler.onSuccess(new ArrayList<String>());
            return;
        }
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dbOptions.getDataSourceId());
        query.setSortOptions(dbOptions.getSortOptions());
        // The control's server filter is applied to the query.
        control.getServerFilter().assignToQuery(query);
        DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                // A failed select goes to the handler's error path, so no dialog opens.
                if (!result.isSuccess()) {
                    handler.onError(new Exception("Data source select failed"));
                    return;
                }
                Map<String, DatasourceItem> options = new LinkedHashMap<String, DatasourceItem>();
                if (result.isSuccess()) {
                    for (DatasourceItem item : result.getItems()) {
                        SValue fieldValue = item.getValues().get(dbOptions.getFieldId());
                        // Only the first item for each distinct non-blank text is kept, and
                        // LinkedHashMap keeps the query's sort order. Example: rows with texts X,
                        // Y, X give options [X, Y], mapped to the first and second rows.
                        if (fieldValue != null && !fieldValue.isEmpty() && StringUtils.isNotBlank(fieldValue.getTextValue())
                                && !options.containsKey(fieldValue.getTextValue())) {
                            options.put(fieldValue.getTextValue(), item);
                        }
                    }
                }
                dataSourceOptions = options;
                handler.onSuccess(new ArrayList<String>(options.keySet()));
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, String.valueOf(e), e);
                handler.onError(e);
            }
        });
    }

    public void showChoicesDialog() {
        loadOptions(new AsyncHandler<List<String>>() {
            @Override
            public void onSuccess(List<String> options) {
                showChoicesDialog(options);
            }

            @Override
            public void onError(Exception e) {
                // A load failure shows an alert instead of the dialog.
                Utils.showAlertMessage(Utils.getLocalString("errorLoadingData", "Cannot load data"), getContext());
            }
        });
    }

    private void showChoicesDialog(final List<String> options) {
        final boolean multiple = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
        SparseBooleanArray checked = new SparseBooleanArray();
        // Options whose text is in the current value start checked; chosen texts that are not
        // among the options are not shown.
        List<String> selected = value != null ? value.getData() : new ArrayList<String>();
        for (int i = 0; i < options.size(); i++) {
            if (selected.contains(options.get(i))) {
                checked.put(i, true);
            }
        }
        final FilteredChoiceListAdapter adapter = new FilteredChoiceListAdapter(getContext(), multiple, options, checked);
        Context context = getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Only the EXTENDED view mode adds a filter box, and each change to its text filters the
        // adapter again.
        if (control.getViewMode() == MultipleChoiceList.ViewMode.EXTENDED) {
            EditText filter = new EditText(context);
            filter.setHint(Utils.getLocalString("search", "Search"));
            filter.setSingleLine();
            filter.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    adapter.filter(s.toString());
                }
            });
            content.addView(filter);
        }
        ListView listView = new ListView(context);
        listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog title is the placeholder, or the control title when the placeholder is blank.
        builder.setTitle(StringUtils.isNotBlank(control.getPlaceHolder()) ? control.getPlaceHolder() : control.getTitle());
        builder.setView(content);
        builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the adapter's checked states by index into options, so the chosen texts
                // come out in option order.
                List<String> chosen = new ArrayList<String>();
                SparseBooleanArray states = adapter.getCheckedItems();
                for (int i = 0; i < options.size(); i++) {
                    if (states.get(i, false)) {
                        chosen.add(options.get(i));
                    }
                }
                onChosen(chosen);
            }
        });
        builder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null);
        // The Add button appears only when the control allows adding options.
        if (control.isAllowAddOptions()) {
            builder.setNeutralButton(Utils.getLocalString("addOption", "Add"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showAddOptionDialog();
                }
            });
        }
        builder.show();
    }

    private void showAddOptionDialog() {
        final EditText input = new EditText(getContext());
        input.setSingleLine();
        new AlertDialog.Builder(getContext())
                .setTitle(Utils.getLocalString("addOption", "Add"))
                .setView(input)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whitespace is trimmed; blank input changes nothing, but the choices
                        // dialog still reopens.
                        String option = input.getText().toString().trim();
                        if (StringUtils.isNotEmpty(option)) {
                            // The new text is remembered only when neither the control's options
                            // nor earlier additions contain it.
                            if (!control.getOptions().contains(option) && !addedOptions.contains(option)) {
                                addedOptions.add(option);
                            }
                            List<String> chosen = new ArrayList<String>();
                            // Multiple selection adds the new option to the current choices, while
                            // single selection keeps only the new option. Example: MULTIPLE with
                            // [A] and new C gives [A, C]; single selection gives [C].
                            if (control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE && value != null) {
                                chosen.addAll(value.getData());
                            }
                            if (!chosen.contains(option)) {
                                chosen.add(option);
                            }
                            onChosen(chosen);
                        }
                        // The choices dialog reopens after the OK button.
                        showChoicesDialog();
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    private void onChosen(List<String> chosen) {
        // Starts from a clone of the current value so its other fields carry over, or from the
        // factory's list value when there is none.
        SListValue newValue = value != null ? value.clone(getControlId()) : SViewFactory.getSListValue(control);
        newValue.setData(chosen);
        // An empty selection marks the value empty, so showValue shows no text.
        newValue.setEmpty(chosen.isEmpty());
        newValue.setDefault(false);
        // Data source items are attached in the chosen order; options with no mapped item are
        // skipped.
        if (isDataSourceList() && dataSourceOptions != null) {
            List<DatasourceItem> items = new ArrayList<DatasourceItem>();
            for (String option : chosen) {
                if (dataSourceOptions.containsKey(option)) {
                    items.add(dataSourceOptions.get(option));
                }
            }
            newValue.setDataSourceItems(items);
        }
        value = newValue;
        showValue();
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * Reloads the options (a parent list may have changed the filter) and drops chosen options
     * that are no longer offered.
     */
    public void refresh() {
        // Only data source lists that hold a value have anything to check.
        if (!isDataSourceList() || value == null) {
            return;
        }
        loadOptions(new AsyncHandler<List<String>>() {
            @Override
            public void onSuccess(List<String> options) {
                List<String> kept = new ArrayList<String>();
                for (String option : value.getData()) {
                    if (options.contains(option)) {
                        kept.add(option);
                    }
                }
                // onChosen, with its listener calls, runs only when a choice was dropped. Example:
                // value [X, Y] with options now [Y, Z] becomes [Y].
                if (kept.size() != value.getData().size()) {
                    onChosen(kept);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    private void showValue() {
        // The chosen texts are joined with the control's delimiter.
        setText(value == null || value.isEmpty() ? "" : StringUtils.join(value.getData(), control.getDelimiter()));
    }

    @Override
    public SListValue getValue() {
        return value;
    }

    @Override
    public void setValue(SListValue value) {
        this.value = value.clone(getControlId());
        for (String option : this.value.getData()) {
            // For lists not backed by a data source, values naming options the control lacks are
            // added to addedOptions, so they appear in the dialog and start checked.
            if (!isDataSourceList() && !control.getOptions().contains(option) && !addedOptions.contains(option)) {
                addedOptions.add(option);
            }
        }
        showValue();
        setEnabled(this.value.isEnabled());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (value != null) {
            value.setEnabled(enabled);
        }
    }

    @Override
    public void clear() {
        SListValue empty = SViewFactory.getSListValue(control);
        // The cleared value stays enabled unless the current value is disabled.
        empty.setEnabled(value == null || value.isEnabled());
        setValue(empty);
    }

    @Override
    public void reset() {
        clear();
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        this.sButtonListener = listener;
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
        this.sViewListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        super.setUserInputListener(listener);
        // Also kept here because onChosen calls the listener directly.
        this.userInputListener = listener;
    }
}
