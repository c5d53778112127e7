/*
 * Presents one configured form as a view: it builds pages of controls from the app config for the
 * bound SFormValue, shows them through a FormPageAdapter in a single-page or multi-page pager, and
 * keeps that SFormValue in step with every child view. User edits arrive through onValueChanged
 * and update the model, which feeds ControlValueFormulasManager; formula results come back through
 * the recalculated callbacks and are pushed into the views. setValue must run first, because init
 * creates the pager, adapter, requestor and formula managers that almost every other method uses.
 * Work that needs built page views is queued in afterPageCreated and run by onPageCreated.
 * Submission runs through recalculateOnSubmit, updateValue, validation, purchase and OAuth checks,
 * Submitter and doAfterFormSubmit.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.FormFillingPercent;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.AdvancedControlAction;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.SaveFormValueRecord;
import com.solrafen.snappii.iap.IabResult;
import com.solrafen.snappii.iap.Purchase;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.DownloadStateChangedListener;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.interfaces.Validator;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.activities.AutoFiller;
import com.solrafen.snappii.ui.activities.FormLevelAutoFiller;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.fragments.AppMenuProvider;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SelectContactListener;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.validation.ValidationStatus;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.advanced.list.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.SBaseListView;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LazyViewsProcessor;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.view.TableUtils;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the listener interfaces of its child views, the formula managers, the pager, the data
 * source manager and the activity, so that all of them call back straight into this view. A nested
 * form is itself an SView inside a parent FormView, and many methods here recurse into such nested
 * forms.
 */
public class FormView extends FrameLayout
        implements ViewPager.OnPageChangeListener, //call onPageSelected
        DataSourceInvalidateListener, ActivityLifecycleListener, HasSerializableState,
        InvalidateListener, Refreshable, SViewListener, FormPageAdapter.Listener, //call onPageCreated, when full upload/refresh views
        UserInputListener, BackButtonListener, CanSaveState,
        ControlValueFormulasManager.OnDefaultValueRecalculatedListener, ControlValueFormulasManager.OnEnableRecalculatedListener,
        ControlValueFormulasManager.OnItemListValueRecalculatedListener,
        ControlValueFormulasManager.OnShowRecalculatedListener, ControlValueFormulasManager.OnValueRecalculatedListener,
        SButtonListener,
        SCanBeChanged,
        SView<SFormValue>,
        WaitActivityResult, SBaseListView.AdvancedListListener {
    public static final String DEVICE_ID = "47516513320978CADB43E397C2F9478B";

    private static final String TAG = FormView.class.getName();
    /**
     * Key under which this form's current page, scroll offset and user-input flag are stored in a
     * StateBundle; createView and setValue assign it.
     */
    private String controlId = "";
    /**
     * Model holding one SValue per control id. It stays null until setValue, and the
     * RadioInputManager, both formula managers and the page adapter all work on this same
     * instance.
     */
    private SFormValue formValue = null;
    private Type type;
    private SnappiiFrame frame;
    private NewSnappiiRequestor requestor;
    /**
     * Controls grouped by page for the form value's mode; getAllControls flattens it while holding
     * its lock.
     */
    private List<List<SnappiiButton>> pages;
    private boolean showFormFillingPercent = false;
    private TextView fillingPercentView;
    private DefaultValueFormulasManager defaultValueFormulasManager;
    private ControlValueFormulasManager formulasManager;
    private IViewPager viewPager;
    private FormPageAdapter pagerAdapter;
    private SViewFactory sViewFactory;
    private InvalidateListener invalidateListener;
    private DownloadStateChangedListener downloadStateChangedListener;
    private SnappiiButton control;
    /**
     * Set by onUserInput and cleared by formClear, reset and doAfterFormSubmit; prepareFormsToSave
     * and saveState read it to decide whether a draft should be kept when the form is left.
     */
    private boolean hasUserInput = false;
    private boolean pageCreated;
    /**
     * Gate returned by wantReceive. It is closed while pages are built, while the form is cleared
     * or reset, and while a recalculated value is pushed into a view, so that those pushes neither
     * start formula recalculation nor the filling-percent task.
     */
    private boolean needRecalculate = false;
    private NeedLoginListener needLoginListener;
    /**
     * Tasks that need the page views; onPageCreated runs each one once and removes it.
     */
    private List<Runnable> afterPageCreated = new ArrayList<Runnable>();
    private FormBehaviourConfig behaviourConfig;
    private RadioInputManager radioInputManager;
    private OnChangeTitleListener changeTitleListener = null;
    private DatasourceItem itemForAutoFill = null;
    private AppMenuProvider appMenuProvider;
    private UserInputListener userInputListener;
    private boolean formSubmissionInProgress;
    private String parentControlId;
    private List<String> recalculateOnSubmitControlIds;

    /**
     * Ids of controls that only select or calculate buttons refresh; refreshViews() skips them and
     * init leaves nested forms in this list out of automatic recalculation.
     */
    private List<String> manualRefreshedControlIds = new ArrayList<String>();
    /**
     * Snapshot of cloned values taken by saveInitialState; reset(true) adds it back after the
     * form-level autofill values.
     */
    private List<SValue> initialValues;
    private Dialog dialog;
    private boolean isDestroyed = false;

    public FormView(Context context) {
        super(context);
    }

    /**
     * Sets the control, id and frame only; formValue stays null until setValue is called, and init
     * later replaces control with the config entry for the value's id.
     */
    public static FormView createView(Context context, SnappiiButton formValue) {
        FormView result = new FormView(context);
        result.control = formValue;
        result.controlId = formValue.getControlId();
        result.frame = formValue.getFrame();
        return result;
    }

    /**
     * Value passed back from a child form together with the navigation action that opened it.
     * tableId and position address a table row (a position of -1 appends a row), and
     * parentControlId names the control that receives a PDF editor result.
     */
    public static class FormResult implements Serializable {
        public FormResult(SFormValue resultValue, FormManager.NavigationAction action) {
            this.resultValue = resultValue;
            this.resultNavigationAction = action;
        }

        public String tableId = null;
        public Integer position = null;

        public SFormValue resultValue;
        public FormManager.NavigationAction resultNavigationAction;
        public String parentControlId;
    }

    /**
     * Returns this instance so a fragment-style host can use the form as its view without
     * inflating a layout.
     */
    public View performAtOnCreateView(LayoutInflater inflater, ViewGroup container) { //do not inflate view, work like view
        return this;
    }

    /**
     * Applies a default-value formula result only while the control's value still counts as
     * default (flag null or true). A value marked non-default, for example by createEmptyValues
     * after a clear, keeps its content and the formula result is dropped.
     */
    @Override
    public void defaultValueRecalculated(String controlId, String value) {
        SValue addedValue = formValue.getValueByControlId(controlId);
        if (addedValue.isDefault() == null || addedValue.isDefault()) {
            addedValue.setDefault(true);
            valueRecalculated(controlId, value);
        }
    }

    /**
     * Writes a formula result into the model, then into the matching visible view: refreshable
     * views other than DS-calculated fields are refreshed (nested forms are reset), all others
     * receive the value through setValue.
     */
    @Override
    public void valueRecalculated(String controlId, String value) {
        Log.d(TAG, "value recalculated "+controlId +"   "+value);
        SValue addedValue = formValue.getValueByControlId(controlId);
        if (addedValue != null) {
            addedValue.setEmpty(StringUtils.isEmpty(value));
            addedValue.setTextValue(value);
        }
        if (pagerAdapter != null) {
            List<SView> views = pagerAdapter.getVisibleViews();
            boolean isVisible = false;
            for (SView sView : views) {
                String tempId = sView.getControlId();
                if (tempId.equals(controlId)) {
                    if (sView instanceof Refreshable && !(sView instanceof DSCalculatedFieldView)) {
                        forceRefreshView(sView);
                    } else {
                        sView.setValue(addedValue);
                    }
                    // isVisible ends true only when a matching view was found while wantReceive()
                    // is true; in every other case the value is re-added below and dependent
                    // formulas are notified from here, which lets formula chains continue for
                    // controls that are not on a built page.
                    isVisible = wantReceive();
                    break;
                }
            }
            if (!isVisible) {
                if(addedValue != null) {
                    formValue.addControlValue(addedValue);
                    formulasManager.onValueUpdated(addedValue);
                }
            }
        }
    }

    /**
     * When the model has a value for the control, the enabled flag is stored in it and the value
     * is pushed to the view; when it has none, only the Android View's enabled state is toggled,
     * so nothing survives a later setValue.
     */
    @Override
    public void enableRecalculated(String controlId, boolean enabled) {
        SValue value = formValue.getValueByControlId(controlId);
        if (value != null) {
            value.setEnabled(enabled);
            List<SView> views = pagerAdapter.getVisibleViews();
            for (SView sView : views) {
                String tempId = sView.getControlId();
                if (!controlId.equals(tempId)) {
                    continue;
                }
                if (sView instanceof View) {
                    setNeedRecalculate(false); // to prevent formula recalculation
                    sView.setValue(value);
                    setNeedRecalculate(true);
                    break;
                }
            }
        } else {
            List<SView> views = pagerAdapter.getVisibleViews();
            for (SView sView : views) {
                String tempId = sView.getControlId();
                if (!controlId.equals(tempId)) {
                    continue;
                }
                if (sView instanceof View) {
                    ((View) (sView)).setEnabled(enabled);
                    break;
                }
            }
        }
    }

    private void setNeedRecalculate(boolean b) {
        needRecalculate = b;
    }

    /**
     * Hides with GONE so the row gives up its space, then disables the validators of a hidden form
     * input so hidden required fields do not fail formValidate, and lets the radio manager
     * recompute the group of a hidden radio input. The layout is refreshed even when no visible
     * view matched.
     */
    @Override
    public void showRecalculated(String controlId, boolean show) {
        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView sView : views) {
            String tempId = sView.getControlId();
            if (!controlId.equals(tempId)) {
                continue;
            }
            if (sView instanceof View) {
                ((View) (sView)).setVisibility(show ? VISIBLE : GONE);
                SnappiiButton recalculatedControl = SnappiiApplication.getConfig().getControlById(controlId);
                if (recalculatedControl instanceof FormInput) {
                    FormInput formInput = (FormInput) recalculatedControl;
                    for (Validator validator : formInput.getValidators()) {
                        validator.setEnabled(show);
                    }
                }
                if (recalculatedControl instanceof RadioInput) {
                    radioInputManager.showRecalculated(((RadioInput) recalculatedControl).getGroupId(), views);
                }
                break;
            }
        }
        refreshFormLayout();
    }

    /**
     * Passes a formula result on to a file-upload value only when the control already holds a
     * non-empty value; the config maps the formula field to the upload field id that
     * setFormulasFields expects.
     */
    @Override
    public void itemListValueRecalculated(String controlId, String formula, String value) {
        SValue addedValue = formValue.getValueByControlId(controlId);
        if (addedValue != null && !addedValue.isEmpty()) {
            List<SView> views = pagerAdapter.getVisibleViews();
            for (SView sView : views) {
                String tempId = sView.getControlId();
                if (!controlId.equals(tempId)) {
                    continue;
                }
                if (sView instanceof SDataUploadInputView) {
                    FileUploadInput fileUploadInput = (FileUploadInput) SnappiiApplication.getConfig().getControlById(controlId);
                    String fieldId = fileUploadInput.getFieldIdByFormulaField(formula);
                    ((SDataUploadValue) addedValue).setFormulasFields(fieldId, value);
                }
            }
        }
    }

    private void refreshFormLayout() {
        // requests a new layout pass for the content of the current page
        int currentPage = viewPager.getCurrentPage();
        // Page lookup failures are logged and swallowed so a layout refresh never breaks the
        // formula or clear flow that called it.
        try {
            View currentView = viewPager.getPageView(currentPage);
            if (currentView instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) currentView;
                if (scrollView.getChildCount() > 0) {
                    scrollView.getChildAt(0).requestLayout();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Activity results arriving before the pages exist are queued and delivered by onPageCreated,
     * because applyActivityResults works on the visible views.
     */
    public void sendActivityResults(final Collection<SBundle> values) {
        if (pageCreated) {
            applyActivityResults(values);
        } else {
            afterPageCreated.add(new Runnable() {
                @Override
                public void run() {
                	applyActivityResults(values);
                }
            });
        }
    }

    /**
     * Refreshes every visible refreshable view except those in manualRefreshedControlIds, which
     * only their select or calculate button refreshes.
     */
    public void refreshViews() {
        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView sView : views) {
            if (sView instanceof Refreshable && !manualRefreshedControlIds.contains(sView.getControlId())) {
                refreshView(sView);
            }
        }
    }
    /**
     * Force-refreshes only the listed controls, including manually refreshed ones; a null or empty
     * list does nothing.
     */
    public void refreshViews(List<String> viewsIdList) {
        if (viewsIdList != null && !viewsIdList.isEmpty()) {
            List<SView> views = pagerAdapter.getVisibleViews();
            for (SView sView : views) {
                if (viewsIdList.contains(sView.getControlId())) {
                    forceRefreshView(sView);
                }
            }
        }
    }

    /**
     * A nested form is reloaded with reset(false), which also re-reads its data source item,
     * instead of a plain refresh.
     */
    private void forceRefreshView(SView view) {
        if (view instanceof FormView) {
            FormView form = (FormView) view;
            form.reset(false);
        } else {
            refreshView(view);
        }
    }

    private void refreshView(SView view) {
        if (view instanceof Refreshable) {
            ((Refreshable) view).refresh();
        } else {
            Log.e(TAG, "View with Id = " + view.getControlId() + "want to be Refreshable");
        }
    }

    /**
     * Order matters: recalculate-on-submit fields are recalculated first, then lazy views flush
     * their values into formValue, and only then is the control kind checked. A table input is
     * validated, saves input history and returns true; a table selection returns without
     * validation; a custom advanced-list form or advanced control is fully submitted; a PDF form
     * deletes its saved draft and returns. Other kinds stop after the values are updated.
     */
    public void formSave() {
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        SnappiiButton control = getControl();
                        if (control instanceof TableInput) {
                            ValidationResult validationResult = formValidate();
                            if (validationResult.getStatus() == ValidationStatus.OK) {
                                // update history records
                                saveInputHistory();
                                goBack(true);
                            } else {
                                showValidationError(validationResult);
                            }
                        } else if (TableSelectionControl.isTableSelectionControl(control)) {
                            goBack(true);
                        } else if (getType() == Type.ADVANCED_LIST_CUSTOM_FORM || getControl() instanceof AdvancedControl) {
                            formSubmit();
                        } else if (PdfFormControl.isPdfFormControl(control)) {
                            resetSavedData();
                            goBack(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Server filters are cleared and pending lazy values are collected before the form is popped,
     * so the FormManager receives the final formValue together with the result flag.
     */
    public void goBack(final boolean result) {
        keyboardHide();
        clearFilters();
        updateValue(new Runnable() {
            @Override
            public void run() {
                SnappiiApplication.getFormManager().popForm(formValue, result);
            }
        });
    }

    /**
     * Returns true when a child view on the current page consumed the back press, so the caller
     * should not navigate back itself.
     */
    @Override
    public boolean onBackButtonPressed() {
        boolean isProcess = dispatchBackEventToChildren();
        return isProcess;
    }

    /**
     * Dispatch back key event in FormView's childs.
     *
     * @return {@code true} if a child view on the current page handled the event.
     */
    private boolean dispatchBackEventToChildren() {
        // Only views on the current page are asked, and the first one that returns true stops the
        // loop.
        boolean stopDispatch = false;
        List<SView> views = pagerAdapter.getViewsOnPage(viewPager.getCurrentPage());
        for (SView sView : views) {
            if (sView instanceof BackButtonListener) {
                BackButtonListener listener = (BackButtonListener) sView;
                stopDispatch = listener.onBackButtonPressed();
                if (stopDispatch) {
                    break;
                }
            }
        }
        return stopDispatch;
    }

    /**
     * Clears filter values on the config controls of every page, not only the visible ones, so the
     * next load of those controls starts unfiltered.
     */
    private void clearFilters() {
        List<SnappiiButton> allControls = getAllControls();
        for (SnappiiButton control : allControls) {
            if (control instanceof ServerFilteredControl) {
                ((ServerFilteredControl) control).clearFilterValues();
            }
        }
    }

    /**
     * executor is the continuation, for example leaving the screen. With nothing to save it runs
     * at once; otherwise the drafts are written either after a yes/no/cancel dialog or directly
     * when needConfirm is false.
     */
    public void saveFormData(final Executor executor, boolean needConfirm) {
        List<FormView> subForms = prepareFormsToSave();
        if (subForms.isEmpty()) {
            executor.execute();
        } else {
            if (needConfirm) {
                showSaveDialog(executor, subForms);
            } else {
                saveFormView(executor, subForms);
            }
        }
    }

    /**
     * The current form is saved only if it has user input, its basic control (the wrapped control
     * for containers) is a universal form, and it is not an advanced-list detail view unless it is
     * a PDF form. Any visible PDF viewer copies its value into formValue and, when this form has
     * user input, forces the save. Nested forms with input and at least one action are added, and
     * the current form is put first.
     */
    private List<FormView> prepareFormsToSave() {
        SnappiiButton basicControl = (control.isControlContainer() ? control.getWrappedControl() : control);
        boolean saveCurrentForm = hasUserInput() && (basicControl instanceof UniversalFormControl) &&
                (getType() != Type.ADVANCED_LIST_DETAIL_VIEW || (basicControl instanceof PdfFormControl));

        List<FormView> subForms = new ArrayList<FormView>();
        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView sView : views) {
            if (sView instanceof PdfViewer) {
                SPdfFormValue value = ((PdfViewer) sView).getValue();
                if (hasUserInput()) {
                    saveCurrentForm = true;
                }
                formValue.addControlValue(value);
            }
            if (sView instanceof FormView && (((FormView) sView).hasUserInput())) {
                UniversalFormControl control = (UniversalFormControl) SnappiiApplication.getConfig().getControlById(sView.getControlId());
                if (control.getActions() != null && !control.getActions().isEmpty()) {
                    subForms.add((FormView) sView);
                }
            }
        }
        if (saveCurrentForm) {
            subForms.add(0, this);
        }
        return subForms;
    }

    /**
     * No runs the continuation without saving, Yes saves and then continues, Cancel does neither
     * and leaves the user on the form; the dialog cannot be dismissed any other way.
     */
    private void showSaveDialog(final Executor executor, final List<FormView> subForms) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("saveDataInForm", "Do you want to save data in form fields?")).setCancelable(false).setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                executor.execute();
            }
        }).setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int id) {
                dialog.cancel();
                saveFormView(executor, subForms);
            }
        }).setNeutralButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each listed form writes its own draft. When needSaveByBack is set the executor is not run
     * here; formSave runs instead and its control-kind branch decides how the form is left.
     */
    private void saveFormView(final Executor executor, List<FormView> subForms) {
        for (FormView subForm : subForms) {
            subForm.storeFormDataToDatabase();
        }
        if (behaviourConfig.needSaveByBack) {
            formSave();
        } else {
            executor.execute();
        }
    }

    private boolean hasUserInput() {
        return hasUserInput;
    }

    /**
     * Deletes the draft stored under the unwrapped form id and the data source item key, the same
     * key storeFormDataToDatabase writes. SQL errors are logged and the helper is closed in every
     * case.
     */
    public void resetSavedData() {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            SnappiiButton originControl = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
            String formId = (originControl.isControlContainer() ? originControl.getWrappedControl() : originControl).getControlId();
            String itemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);

            SaveFormValueRecord result = helper.selectOne(formId, itemPrimaryKey);
            helper.delete(result);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            helper.close();
        }
    }
    /**
     * Copies only form-input and PDF values into a new SFormValue under the unwrapped control id;
     * a value whose lookup throws is logged and skipped, so one bad entry does not stop the save.
     */
    public void storeFormDataToDatabase() {
        SaveFormValueRecord record = new SaveFormValueRecord();
        SnappiiButton originControl = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        SnappiiButton control = (originControl.isControlContainer() ? originControl.getWrappedControl() : originControl);
        SFormValue value = new SFormValue(control.getControlId());
        for (SValue v : formValue.getValues()) {
            try {
                SnappiiButton c = SnappiiApplication.getConfig().getControlById(v.getControlId());
                if (!(c instanceof FormInput) && !(c instanceof PdfFormControl)) {
                    continue;
                }
                value.addControlValue(v);
            } catch (Exception ex) {
                Log.e(TAG, "Save form value", ex);
            }
        }

        //id уникален и привязан к конкретному контролу
        String formId = value.getControlId();
        // The key pairs the form id with its data source item, so the same form bound to different
        // records keeps separate drafts.
        String itemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);
        record.setFormId(formId);
        record.setDataSourceItemPrimaryKey(itemPrimaryKey);
        record.setFormValue(value);
        SaveFormValueHelper saveHelper = SaveFormValueHelper.getHelper(getContext());
        try {
            saveHelper.save(record);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            saveHelper.close();
        }
    }

    public SnappiiButton getControl() {
        return control;
    }

    /**
     * Entry point for submitting. After recalculate-on-submit fields and lazy views are processed,
     * the whole chain is skipped while an earlier submission is still running.
     */
    public void formSubmit() {
        keyboardHide();
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Recalculate on submit finished");
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        if (!formSubmissionInProgress) {
                            PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
                            // With registration enforced and a month or year subscription
                            // purchased, any form other than the login form needs a logged-in
                            // user; without one the login listener is asked and submission stops.
                            if (!(getControl() instanceof LoginControl) && purchaseConfig != null
                                    && purchaseConfig.isEnforceRegistration()
                                    && (PurchaseHelper.isYearSubscriptionPurchased() || PurchaseHelper.isMonthSubscriptionPurchased())) {
                                UserLoginInfo loginInfo = SnappiiApplication.getInstance().getUserInfo();
                                if (loginInfo.equals(UserLoginInfo.EMPTY_USER)) {
                                    if (needLoginListener != null) {
                                        needLoginListener.needLogin();
                                    }
                                    return;
                                }
                            }
                            ValidationResult result = formValidate();
                            if (ValidationStatus.OK.equals(result.getStatus())) {

                                // The free-submission counter is checked and advanced here, before
                                // the offline login check and the OAuth verification that follow.
                                if (checkFreeFormSubmissionLimit(getControl())) {
                                    // True only when the device is offline and the form has a
                                    // login or sign-up action, so this branch just reports the
                                    // missing connection.
                                    if (isLoginOrSignUpAction(getControl())) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setMessage(Utils.getLocalString("noInternetConnection", "No Internet connection")).setCancelable(false)
                                                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });

                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } else {
                                        // For data sources that need OAuth registration the server
                                        // is asked first: the string "True" starts the submission,
                                        // any other answer starts the OAuth flow, and an error
                                        // only shows a toast. Without a connection nothing is
                                        // sent.
                                        final int oAuthDatasourceId = OAuthHelper.getOAuthDatasourceId(control);
                                        if (OAuthHelper.needRegistrationOAuth(oAuthDatasourceId)) {
                                            if (Utils.isConnected()) {
                                                final FullScreenProgressDialog dlg = FullScreenProgressDialog.show((Activity) getContext());
                                                requestor.verifyOAuth(oAuthDatasourceId, new AsyncHandler<String>() {
                                                    @Override
                                                    public void onSuccess(String value) {
                                                        dlg.dismiss();
                                                        if (value.equals("True")) {
                                                            startSubmit();
                                                        } else {
                                                            startOAuth(oAuthDatasourceId);
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        dlg.dismiss();
                                                        Toast.makeText(getContext(), Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                Toast.makeText(getContext(),  Utils.getLocalString("noInternetConnection", "No internet connection"), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            startSubmit();
                                        }
                                    }
                                } else {
                                    showSubscriptionDialog();
                                }
                            } else {
                                showValidationError(result);
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Runs afterRecalculate from the calculation listener's callback when some calculated fields
     * recalculate on submit, otherwise at once; a null continuation is allowed. It requires init
     * to have built recalculateOnSubmitControlIds.
     */
    private void recalculateOnSubmit(final Runnable afterRecalculate) {
        if (!recalculateOnSubmitControlIds.isEmpty()) {
            Log.v(TAG, "Recalculate on submit started");
            formulasManager.recalculateControls(recalculateOnSubmitControlIds, new FormulasManagerBase.CalculationListener() {
                @Override
                public void calculationFinished(FormulasManagerBase.Calculation calculation, String result) {
                    if (afterRecalculate != null) {
                        afterRecalculate.run();
                    }
                }
            });
        } else {
            Log.v(TAG, "Recalculate on submit not started. Nothing to recalculate");
            if (afterRecalculate != null) {
                afterRecalculate.run();
            }
        }
    }

    /**
     * For a custom advanced-list form whose parent is an advanced control, the submission uses
     * only the action derived from that parent and the form value's mode instead of the form's own
     * actions.
     */
    private void startSubmit() {
        Submitter submit = new Submitter(getContext(), getControl(), formValue, getType());
        if (getType() == Type.ADVANCED_LIST_CUSTOM_FORM) {
            SnappiiButton parentControl = SnappiiApplication.getConfig().getControlById(getParentControlId());
            if (parentControl instanceof AdvancedControl) {
                FormAction action = AdvancedControlAction.from((AdvancedControl) parentControl, formValue.getMode());
                submit.setForceFormActions(Collections.singletonList(action));
            }
        }
        // The listener keeps formSubmissionInProgress in step with the Submitter so formSubmit
        // ignores repeated taps, and skips the after-submit step once the form has been destroyed.
        submit.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {
                formSubmissionInProgress = true;
            }

            @Override
            public void onSubmissionFinished() {
                formSubmissionInProgress = false;
            }

            @Override
            public void doAfterSubmit() {
                // check if form already destroyed
                if (!isDestroyed()) {
                    doAfterFormSubmit();
                }
            }
        });
        submit.submit();
    }

    /**
     * Success needs no handling here; only error messages are shown to the user.
     */
    private void startOAuth(int oAuthDatasourceId) {
        OAuthHelper.startOAuth(requestor, oAuthDatasourceId, getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
            }
            @Override
            public void onError(Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clearing replaces every form input's value with a fresh empty one while the gate is closed,
     * so the pushes into views do not trigger formulas.
     */
    public void formClear(boolean autoFillUser) {
    	setNeedRecalculate(false); // to prevent formula recalculation while form is resetting
        Log.d(TAG, "Clear form");
        keyboardHide();

        List<SView> views = pagerAdapter.getVisibleViews();
        List<FormInput> allFormInputs = getAllFormInputs();
        createEmptyValues(allFormInputs);
        
        // Radio values are rebuilt from the visible radio views so each group again has a
        // consistent empty state.
        radioInputManager.createEmptyValues(views);

        clearFilters();
        // Table selection values are emptied in the model as well, since createEmptyValues only
        // covers form inputs.
        for (List<SnappiiButton> page : pages) {
            for (SnappiiButton snappiiButton : page) {
                if (TableSelectionControl.isTableSelectionControl(snappiiButton)) {
                    SValue value = formValue.getValueByControlId(snappiiButton.getControlId());
                    if (value instanceof STableInputValue) {
                        ((STableInputValue) value).clear();
                    }
                }
            }
        }

        // PDF viewers clear themselves; other views get the new model value, nested forms clear
        // recursively, and other refreshable views except DS-calculated fields reload.
        for (SView sView : views) {
            if (sView instanceof PdfViewer) {
                ((PdfViewer) sView).clear(autoFillUser);
            } else {
                String controlId = sView.getControlId();
                SValue value = formValue.getValueByControlId(controlId);
                if (value != null) {
                    sView.setValue(value);
                }

                if (sView instanceof Refreshable) {
                    if (sView instanceof FormView) {
                        FormView form = (FormView) sView;
                        form.formClear(autoFillUser);
                    } else if (!(sView instanceof DSCalculatedFieldView)) {
                        ((Refreshable) sView).refresh();
                    }
                }
            }
        }
        // Listeners are set again before every formula is recalculated, so the results come back
        // to this form; the gate is opened only afterwards.
        formulasManager.setListeners(this, this, this, this, this);
        formulasManager.recalculateAll();
        setNeedRecalculate(true);

        refreshFormLayout();
        recalculateFilledPercentage();
        loadInputHistory();
        hasUserInput = false;
    }

    @Override
    public void onPageCreationStarted(FormPageAdapter pagerAdapter, int position) {
    	// to prevent formula recalculations while page is building
    	setNeedRecalculate(false); 
    }

    /**
     * Wires every visible view to this form: value, user-input and advanced-list callbacks, and
     * nested universal forms receive this form's behaviour config.
     */
    @Override
    public void onPageCreated(FormPageAdapter adapter, final int position, View v) {
        keyboardHide();
        refreshViews();
        List<SView> views = adapter.getVisibleViews();
        for (SView sView : views) {
            sView.setSViewListener(this);
            if (sView instanceof SAdvancedListView) {
                ((SAdvancedListView) sView).setListener(this);
            }
            if (sView instanceof FormView && ((FormView) sView).getControl() instanceof UniversalFormControl) {
                ((FormView) sView).setBehaviourConfig(getBehaviourConfig());
            }
            if (sView instanceof SCanBeChanged) {
                ((SCanBeChanged) sView).setUserInputListener(this);
            }
        }
        radioInputManager.updateGroupsValue();
        Log.d(TAG, "requestLayout before afterPageCreated ");
        refreshFormLayout();
        // execute tasks that had to be done after settings viewPager
        Iterator<Runnable> afterPageCreatedIterator = afterPageCreated.iterator();
        while (afterPageCreatedIterator.hasNext()) {
            afterPageCreatedIterator.next().run();
            afterPageCreatedIterator.remove();
        }
        // Only controls on the page just built get their automatic formulas recalculated here.
        formulasManager.recalculateControlIfAuto(pages.get(position));
        // Nested forms forward invalidations to this form and then apply their behaviour config,
        // which queues their own deferred work.
        for (SView sView : views) {
            if (sView instanceof SAdvancedListView) {
                ((SAdvancedListView) sView).setInvalidateListener(this);
            } else if (sView instanceof FormView) {
                ((FormView) sView).setInvalidateListener(this);
                ((FormView) sView).performBehaviour();
            }
        }
        
        checkAndDisableSharingButtons(views);
        
        setKeyboardType();
        // Marking the page as created makes later sendActivityResults and onResume calls run
        // immediately instead of queueing.
        pageCreated = true;
        setNeedRecalculate(true);
        recalculateFilledPercentage();
    }

    /**
     * Pushes the model value into each visible view; views whose control has no value are left
     * untouched.
     */
    private void updateViews() {
        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView view : views) {
            SValue value = formValue.getValueByControlId(view.getControlId());
            if (value != null) {
                view.setValue(value);
            }
        }
    }

    /**
     * Each value is cloned so later edits do not change the snapshot that reset(true) restores.
     */
    private void saveInitialState() {
        initialValues = new ArrayList<SValue>();
        for (SValue value : formValue.getValues()) {
            initialValues.add(value.clone(value.getControlId()));
        }
    }

    /**
     * Takes the changed value from the view, or from the radio manager for radio views so the
     * whole group stays consistent, and stores it in formValue.
     */
    @Override
    public void onValueChanged(SView sView) {
        Log.d(TAG, "logging onValueChanged()");
        SValue addedValue;
        if (sView instanceof SRadioInputView) {
            addedValue = radioInputManager.onValueUpdated((SRadioInputValue) sView.getValue(), pagerAdapter.getVisibleViews());
        } else {
            addedValue = sView.getValue();
        }
        // Focus is remembered here and requested again at the end, so views updated by formulas or
        // multichoice refreshes do not leave the edited field.
        View currentFocus = this.findFocus();
        
        // A null value ends the method early, without formula updates, child refreshes or a new
        // filling percentage.
        if (addedValue != null) {
            List<SView> views = pagerAdapter.getVisibleViews();
            formValue.addControlValue(addedValue);
            // Formulas see the change only while the gate is open; during page building or
            // clearing the value is stored without recalculation.
            if (wantReceive()) {
                formulasManager.onValueUpdated(addedValue);
            }
            checkAndDisableSharingButtons(views);
        } else {
            return;
        }

        // A multichoice change refreshes the child lists that take their options from it.
        if (sView instanceof SMultiChoiceView) {
            MultipleChoiceList multichoice = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(sView.getControlId());
            updateChildMultichoice((SMultiChoiceView) sView, multichoice);
        }

        recalculateFilledPercentage();
        
        if (currentFocus != null) {
            currentFocus.requestFocus();
        }
    }

    /**
     * Share buttons not limited to predefined content are enabled only while at least one
     * sharing-enabled control holds a non-empty value.
     */
    private void checkAndDisableSharingButtons(List<SView> sViews) {
    	List<SnappiiButton> allControls = getAllControls();
    	for (SnappiiButton control : allControls) {
	        if (control instanceof ShareButton && ((ShareButton) control).isSharePredefinedOnly() == false) {
	        	for (SView sView : sViews) {
	        		String tempId = sView.getControlId();
	        		if (tempId.equals(control.getControlId())) {
	        	        if (sView instanceof SCustomButtonView) {
	        	            SCustomButtonView shareButtonView = (SCustomButtonView) sView;
	        	            shareButtonView.setEnabled(!isShareFormEmpty());
	        	        }
	        		}
	        	}
	        }
        }
    }

    /**
     * LazyViewsProcessor copies pending values from the visible views into formValue and then runs
     * the callback; submit, save and back navigation all wait for it.
     */
    public void updateValue(final Runnable callback) {
        List<SView> views = pagerAdapter.getVisibleViews();
        LazyViewsProcessor.process(views, formValue, callback);
    }

    /**
     * Returns a new flat list in page order, so callers may change it without touching pages.
     */
    private List<SnappiiButton> getAllControls() {
        List<SnappiiButton> list = new ArrayList<SnappiiButton>();
        synchronized (pages) {
            for (List<SnappiiButton> page : pages) {
                list.addAll(page);
            }
        }
        return list;
    }

    /**
     * Returns true when every sharing-enabled control is empty, and also when the form has no
     * sharing-enabled control at all.
     */
    private boolean isShareFormEmpty() {
        List<SnappiiButton> allControls = getAllControls();
        for (SnappiiButton control : allControls) {
            String controlId = control.getControlId();
            if (!control.isSharingEnabled()) {
                continue;
            }
            SValue value = formValue.getValueByControlId(controlId);
            if (!value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A child list is one whose database options name this list as their parent multiple input;
     * each visible child is refreshed so it reloads options for the new selection.
     */
    private void updateChildMultichoice(SMultiChoiceView sView, MultipleChoiceList parentChoice) {
        List<SView> views = pagerAdapter.getVisibleViews();

        List<MultipleChoiceList> childMultichoices = new ArrayList<>();
        List<SnappiiButton> allControls = getAllControls();
        for (SnappiiButton control : allControls) {
            if (control instanceof MultipleChoiceList) {
                MultipleChoiceList cbControl = (MultipleChoiceList) control;
                if (cbControl.getDbOptions() != null &&
                        parentChoice.getControlId().equals(cbControl.getDbOptions().getParentMultipleInputId())) {
                    childMultichoices.add(cbControl);
                }
            }
        }
        for (MultipleChoiceList child : childMultichoices) {
            for (SView item : views) {
                if (item.getControlId().equals(child.getControlId())) {
                    SMultiChoiceView tempItem = (SMultiChoiceView) item;
                    tempItem.refresh();
                }
            }
        }
    }

    /**
     * Starts a background FormFillingPercent task over all controls, but only when the form shows
     * the percentage and the gate is open.
     */
    private void recalculateFilledPercentage() {
        if (showFormFillingPercent && needRecalculate) {
            new FormFillingPercent(getAllControls(), formValue, fillingPercentView).execute();
        }
    }

    @Override
    public boolean wantReceive() {
        return needRecalculate;
    }

    @Override
    public void onSearchStarted(SBaseListView sBaseListView, String query) {
        keyboardHide();
    }

    /**
     * Hides the soft keyboard for this view's window.
     */
    public void keyboardHide() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Pushes the model value into the first visible view with that id.
     */
    public void updateView(String controlId) {
        List<SView> views = pagerAdapter.getVisibleViews();
        for(SView sView : views) {
            String tempId = sView.getControlId();
            if (tempId.equals(controlId)) {
                sView.setValue(formValue.getValueByControlId(controlId));
                break;
            }
        }
    }

    /**
     * The destroyed flag stops pending submission callbacks from running doAfterFormSubmit. The
     * form leaves data source invalidation, its requestor is destroyed, nested forms are destroyed
     * recursively, and the listeners of both formula managers are cleared so late results do not
     * reach this view.
     */
    public void destroy() {
        isDestroyed = true;
        
        DataSourceManager.getInstance().unregisterInvalidateListener(this);
        requestor.destroy();
        for(SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof FormView) {
            	((FormView) view).destroy();
            }
        }
        formulasManager.setListeners(null, null, null, null, null);
        defaultValueFormulasManager.setListeners(null, null, null, null, null);
        sViewFactory = null;
    }
    public boolean isDestroyed() {
    	return isDestroyed;
    }

    /**
     * Builds the action for the clicked button from every page's controls, the requestor, the form
     * value and this view, runs it, and always reports the click as handled.
     */
    @Override
    public boolean onSButtonClick(SView sButtonValue) {
        SButtonActionFactory buttonFactory = new SButtonActionFactory();
        buttonFactory.setButtonsFromPages(pages).setRequestor(requestor).setFormValue(formValue).setParentView(this);
        Executor actionListener = buttonFactory.getListener(sButtonValue);
        actionListener.execute();
        keyboardHide();
        return true;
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
    public SFormValue getValue() {
        return formValue;
    }

    /**
     * Binding a value rebuilds the whole form from the config through init and then registers for
     * data source invalidation.
     */
    @Override
    public void setValue(SFormValue value) {
        formValue = value;
        controlId = value.getControlId();

        init();

        initInvalidateWhenDataSourceChanged();
    }

    /**
     * Registers only for data sources that the form's update-type data source actions write to, so
     * a change there calls onDataSourceInvalidated and reloads the form. onResume registers again
     * after onPause removed it.
     */
    private void initInvalidateWhenDataSourceChanged() {
        if (control instanceof UniversalFormControl) {
            List<Integer> formDatasources = new ArrayList<Integer>(2);
            List<FormAction> actions = ((UniversalFormControl) control).getActions();
            for (FormAction action : actions) {
                if (action.isDataSourceAction() && action.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE) {
                    formDatasources.add(action.getDataSourceId());
                }
            }
            if (!formDatasources.isEmpty()) {
                DataSourceManager.getInstance().registerInvalidateListener(this, formDatasources.toArray(new Integer[formDatasources.size()]));
            }
        }
    }

    /**
     * Rebuilds the form from scratch: controls, requestor, pages, default and formula managers,
     * values, pager and restored state. It must run before views exist, because the page adapter
     * and radio manager take the formValue created here.
     */
    private void init() {
    	
        Log.d(TAG, "logging init()");
        removeAllViews();
        pageCreated = false;
        Config config = SnappiiApplication.getConfig();
        String formControlId = formValue.getControlId();
        // Without a config, placeholder control and value are set before throwing, so the fields
        // are not left pointing at a previous form.
        if (config == null) {
            control = new SnappiiButton();
            formValue = new SFormValue(getControl().getControlId());
            throw new IllegalStateException("App config is null");
        }

        // The control is looked up again by the value's id, replacing the one given to createView.
        control = config.getControlById(formControlId);
        // A previous requestor is destroyed before the new one replaces it when the form is
        // re-initialised.
        if (requestor != null) {
            requestor.destroy();
        }
        requestor = new NewSnappiiRequestor(getContext());
        pages = getControl().getPages(formValue.getMode());
        sViewFactory = new SViewFactory(getContext(), requestor);
        List<SnappiiButton> allControls = getAllControls();
        // Form-level autofill values fill only controls that have no value yet, and default
        // formulas are set up just for controls that these values do not cover.
        List<SValue> formLevelValues = new FormLevelAutoFiller().getAutoFillValues(control);
        List<SnappiiButton> controlsWithoutValue = DefaultValueFormulasManager.getControlsWithoutValues(allControls, formLevelValues);
        defaultValueFormulasManager = new DefaultValueFormulasManager(controlsWithoutValue, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        for (SValue value : formLevelValues) {
            if (formValue.getValueByControlId(value.getControlId()) == null) {
                formValue.addControlValue(value);
            }
        }

        if (control != null && control instanceof UniversalFormControl) {
            showFormFillingPercent = ((UniversalFormControl) control).isPercent();
        }
        // The data source item picked for autofill is kept, so reset can later check whether the
        // data source changed.
        itemForAutoFill = new AutoFiller(this.type).getAutoFillItem(control, formValue);
        radioInputManager = new RadioInputManager(formValue);
        createControlValues(itemForAutoFill);
        radioInputManager.updateValues();
        formulasManager = new ControlValueFormulasManager(allControls, formValue);

        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this);
        pagerAdapter = new FormPageAdapter(getContext(), sViewFactory, pages, requestor, this);
        pagerAdapter.setFormValue(formValue);
        pagerAdapter.setListener(this);
        // More than one page inflates the layout with the multi-page pager, a page indicator and
        // the filling-percent text; a single page uses SinglePageViewPager and sets its adapter on
        // a later UI pass, after clearing this view's children.
        if (pages.size() > 1) {
            View formView = LayoutInflater.from(getContext()).inflate(R.layout.form_view, null, false);
            MultiplePageViewPager pager = (MultiplePageViewPager) formView.findViewById(R.id.pager);
            viewPager = pager;
            viewPager.setAdapter(pagerAdapter);
            PageIndicator indicator = (PageIndicator) formView.findViewById(R.id.pagerTitleStrip);
            if (indicator instanceof UnderlinePageIndicator) {
                ((UnderlinePageIndicator) indicator).setFades(false);
            }
            ((View) indicator).setVisibility(View.VISIBLE);
            indicator.setViewPager(pager);
            indicator.setOnPageChangeListener(FormView.this);
            fillingPercentView = (TextView) formView.findViewById(R.id.fillingPercent);
            fillingPercentView.setVisibility(showFormFillingPercent ? View.VISIBLE : View.GONE);
            fillingPercentView.setTextColor(SnappiiApplication.getConfig().getForegroundColor().toColor());
            addView(formView);
        } else {
            viewPager = new SinglePageViewPager(this);
            viewPager.setOnPageChangeListener(this);
            post(new Runnable() {
                @Override
                public void run() {
                    removeAllViews();
                    viewPager.setAdapter(pagerAdapter);
                }
            });
        }

        // restoreState only queues its work, so page, scroll and child states are applied once the
        // page views exist.
        restoreState(formValue.getStateBundle());
        
        boolean needRequestFocus = true;
        if (control instanceof UniversalFormControl) {
            UniversalFormControl universalFormControl = (UniversalFormControl) control;
            // Forms shown as framed views do not take focus, so a nested form does not pull focus
            // from its parent.
            needRequestFocus = !UniversalFormControl.FrameType.FRAMED_VIEW.equals(universalFormControl.getFrameType());
        }
        if (needRequestFocus) {
	        setFocusableInTouchMode(true);
	        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
	        requestFocus();
        }
        collectManualRefreshedViews();
        collectRecalculateOnSubmitControls();

        // Nested universal forms get automatic recalculation, except those that a select or
        // calculate button refreshes manually.
        List<SnappiiButton> formsToRecalculate = new ArrayList<SnappiiButton>();
        for (SnappiiButton control : allControls) {
            if (control instanceof UniversalFormControl && !manualRefreshedControlIds.contains(control.getControlId())) {
                formsToRecalculate.add(control);
            }
        }
        formulasManager.recalculateControlIfAuto(formsToRecalculate);
    }

    /**
     * Collects calculated fields flagged to recalculate on submit; recalculateOnSubmit needs this
     * list before formSubmit or formSave can run.
     */
    private void collectRecalculateOnSubmitControls() {
        recalculateOnSubmitControlIds = new ArrayList<String>();
        List<SnappiiButton> allControls = getAllControls();
        for (SnappiiButton control : allControls) {
            if (control instanceof CalculatedField && ((CalculatedField)control).isRecalculateOnSubmit()) {
                recalculateOnSubmitControlIds.add(control.getControlId());
            }
        }
    }

    /**
     * Collects every control that a select button targets and every DS-calculated field that a
     * calculate button fills, so these are refreshed only on button press.
     */
    private void collectManualRefreshedViews() {
        List<SnappiiButton> allControls = getAllControls();
        for (SnappiiButton control : allControls) {
            if (control instanceof SelectButton) {
                SelectButton button = (SelectButton) control;
                List<String> dsControls = button.getSelectControls();
                manualRefreshedControlIds.addAll(dsControls);
            } else if (control instanceof CalculateButton) {
                CalculateButton button = (CalculateButton) control;
                List<String> allButtonControls = button.getCalculatedFieldsId();
                for (String fieldId : allButtonControls) {
                    SnappiiButton calcControl = SnappiiApplication.getConfig().getControlById(fieldId);
                    if (calcControl instanceof DSCalculatedField) {
                        manualRefreshedControlIds.add(fieldId);
                    }
                }
            }
        }
    }

    /**
     * Only controls without a value get one, so values restored or autofilled earlier survive. For
     * custom advanced-list forms in mode 2, form inputs are created with autofill forced on, and
     * each input's own setting is restored right afterwards.
     */
    private void createControlValues(DatasourceItem itemForAutoFill) {
        List<SnappiiButton> allControls = getAllControls();
        for (SnappiiButton input : allControls) {
            SValue value = formValue.getValueByControlId(input.getControlId());
            if (value == null) {
                if (getType() == Type.ADVANCED_LIST_CUSTOM_FORM && formValue.getMode() == 2 && input instanceof FormInput) {
                    FormInput formInput = (FormInput) input;
                    boolean enableAutofill = formInput.isEnableAutoFill();
                    formInput.setEnableAutoFill(true);
                    value = sViewFactory.createControlValue(input, itemForAutoFill);
                    formInput.setEnableAutoFill(enableAutofill);
                } else {
                    value = sViewFactory.createControlValue(input, itemForAutoFill);
                }
                formValue.addControlValue(value);
            }
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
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
    public void setSViewListener(SViewListener sViewListener) {
    }

    /**
     * Every visible view waiting for an activity result receives the bundle; false is always
     * returned, so the caller never treats the result as consumed here.
     */
    @Override
    public boolean onActivityResult(SBundle data) {
        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView view : views) {
            if (view instanceof WaitActivityResult) {
                WaitActivityResult waitActivityResult = (WaitActivityResult) view;
                waitActivityResult.onActivityResult(data);
            }
        }
        return false;
    }

    /**
     * The type drives submission and close logic: custom advanced-list forms close after submit
     * and may take their action from the parent control, and detail views are not saved as drafts
     * unless they are PDF forms.
     */
    public static enum Type {
        DEFAULT, ADVANCED_LIST_CUSTOM_FORM, ADVANCED_LIST_DETAIL_VIEW
    }

    public NeedLoginListener getNeedLoginListener() {
        return needLoginListener;
    }

    public void setNeedLoginListener(NeedLoginListener needLoginListener) {
        this.needLoginListener = needLoginListener;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    /**
     * A page change updates the title for universal forms, replaces the custom menu items with
     * those of the new page and chooses the keyboard mode for it.
     */
    @Override
    public void onPageSelected(int position) {
        if (changeTitleListener != null && control instanceof UniversalFormControl) {
            changeTitleListener.onChangeTitle();
        }
        addCustomMenuItems(position);
        setKeyboardType();
    }

    /**
     * Menu items from the previous page are always cleared, then the items of views on this page
     * are added; a page with none leaves the menu without custom items.
     */
    private void addCustomMenuItems(int position) {
        if (appMenuProvider != null) {
            appMenuProvider.clearAllCustomMenuItems();
            List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(position);
            List<CustomMenuItem> customMenuItemsOfPage = new ArrayList<CustomMenuItem>();
            for (SView view : viewsOnPage) {
                if (view instanceof WantToAppMenu) {
                    List<CustomMenuItem> customMenuItems = ((WantToAppMenu) view).getCustomMenuItem();
                    customMenuItemsOfPage.addAll(customMenuItems);
                }
            }
            if (!customMenuItemsOfPage.isEmpty()) {
                appMenuProvider.addCustomMenuItems(customMenuItemsOfPage);
            }
        }
    }

    public int getCurrentPage() {
        return viewPager.getCurrentPage();
    }

    /**
     * Uses the page title at the current index when one exists; for example with three page
     * titles, page 1 shows the second title, while page 3 falls back to the control's own title.
     */
    public String getTitle() {
        int currentPage = getCurrentPage();
        if (control instanceof UniversalFormControl) {
            List<String> pageTitles = ((UniversalFormControl) control).getPageTitles();
            if (pageTitles != null && currentPage < pageTitles.size()) {
                return pageTitles.get(currentPage);
            }
        }
        return getControl().getTitle();
    }

    /**
     * Framed-view forms leave the window alone. Other forms pan instead of resizing when the
     * current page holds a frame or full-screen advanced list, or a table with cell controls;
     * otherwise the window resizes for the keyboard.
     */
    private void setKeyboardType() {
        SnappiiButton sControl = getControl();
        if (!(sControl instanceof UniversalFormControl)
                || ((UniversalFormControl) sControl).getFrameType() != UniversalFormControl.FrameType.FRAMED_VIEW) {
            int currentPage = viewPager.getCurrentPage();
            // Reads the control's page list; when it is empty, page 0 uses the top-level controls
            // and any other page has none, which leads to resize mode.
            List<SnappiiButton> controlsOnPage = (!getControl().getPages().isEmpty() ? getControl().getPages().get(currentPage) : (currentPage == 0 ? getControl().getControls() : null));
            boolean hasNested = false;
            if (controlsOnPage != null) {
                for (SnappiiButton control : controlsOnPage) {
                    if (control instanceof AdvancedListControl) {
                        AdvancedListControl alControl = (AdvancedListControl) control;
                        if (alControl.getControlType() == ControlType.FRAME || alControl.getControlType() == ControlType.FULL_SCREEN) {
                            hasNested = true;
                            break;
                        }
                    }

                    if (control instanceof TableInput) {
                        TableInput tableControl = (TableInput) control;
                        if (tableControl.getCellControls() != null) {
                            hasNested = true;
                            break;
                        }
                    }
                }
            }

            int inputMode =  hasNested ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN :
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

            ((Activity)getContext()).getWindow().setSoftInputMode(inputMode);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public static interface OnChangeTitleListener {
        void onChangeTitle();
    }

    public interface NeedLoginListener {
        void needLogin();
    }

    public void setChangeTitleListener(OnChangeTitleListener changeTitleListener) {
        this.changeTitleListener = changeTitleListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Invalidations from nested views go to the parent's listener; a form without a parent
     * listener refreshes its own views.
     */
    @Override
    public void invalidated(Object sender) {
        notifyInvalidated(sender);
    }

    private void notifyInvalidated(Object sender) {
        Log.i(TAG, "notifyInvalidated");

        if (invalidateListener != null) {
            invalidateListener.invalidated(sender);
        } else {
            refresh();
        }
    }

    /**
     * Reload with the gate closed and both formula managers disabled, so rebuilding values
     * triggers no formulas. The data source item is replaced only when the data source reports a
     * change, and all values are rebuilt from form-level autofill, the saved initial values when
     * autoFillUser is true, and createControlValues.
     */
    public void reset(boolean autoFillUser) {
        Log.d(TAG, "reset");
        if (autoFillUser) {
        	Utils.hideKeyboard(getContext(), this);
        }
        setNeedRecalculate(false);

        this.notifyDownloadStarted();

        formulasManager.setEnabled(false);
        defaultValueFormulasManager.setEnabled(false);

        clearFilters();
        DatasourceItem newDatasourceItem = loadDataSourceChanges(itemForAutoFill);
        if (newDatasourceItem != null) {
            itemForAutoFill = newDatasourceItem;
        }

        formValue.getValues().clear();
        List<SValue> values = new FormLevelAutoFiller().getAutoFillValues(control);
        formValue.addControlValues(values);

        if (autoFillUser && initialValues != null) {
            formValue.addControlValues(initialValues);
        }

        createControlValues(itemForAutoFill);
        radioInputManager.updateValues();
        radioInputManager.updateGroupsValue();


        // PDF viewers reset themselves; every other visible view receives its new model value.
        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView sView : views) {
            if (sView instanceof PdfViewer) {
                ((PdfViewer)sView).reset(autoFillUser);
            } else {
                sView.setValue(formValue.getValueByControlId(sView.getControlId()));
            }
        }

        refresh();

        // Download listeners see start and finish around the rebuild, with true marking this as
        // the last download.
        this.notifyDownloadFinished(true);

        // Managers are enabled and their listeners set again, then default formulas are
        // recalculated before all other formulas.
        defaultValueFormulasManager.setEnabled(true);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this);
        
        setNeedRecalculate(true);
        defaultValueFormulasManager.recalculateAll();

        formulasManager.recalculateAll();

        refreshFormLayout();
        recalculateFilledPercentage();
        loadInputHistory();
        hasUserInput = false;
    }


    /**
     * Attaches saved input history to visible views that have history enabled.
     */
    private void loadInputHistory() {
        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView sView : views) {
            if (sView instanceof HasInputHistory) {
                if (((HasInputHistory)sView).isHistoryEnabled()) {
                    InputHistoryManager.setInputHistory(sView.getControlId(), (HasInputHistory)sView);
                }
            }
        }
    }

    @Override
    public void refresh() {
        refreshViews();
    }

    private void notifyDownloadStarted() {
        if (downloadStateChangedListener != null) {
            downloadStateChangedListener.downloadStarted();
        }
    }

    /**
     * Re-reads the autofill item with forced update and returns it only when it is new: no
     * previous item, a different primary key, or a later update time; otherwise null. For example,
     * the same key with an unchanged timestamp gives null and reset keeps the old item. The new
     * item keeps the old item's parent link, and any exception also gives null.
     */
    private DatasourceItem loadDataSourceChanges(DatasourceItem currentItem) {
        DatasourceItem item = null;
        try {
            AutoFiller autoFiller = new AutoFiller(this.type).forceUpdateData(true);
            item = autoFiller.getAutoFillItem(control, formValue);
            if (item != null) {
                if (currentItem == null ||
                        !item.getPrimaryKey().equals(currentItem.getPrimaryKey()) ||
                        item.getSnappiiLastUpdate().after(currentItem.getSnappiiLastUpdate())) {
                    // datasource was changed - return it
                    if (currentItem != null) {
                        item.setParentItem(currentItem.getParentItem());
                    }
                } else {
                    item = null;
                }
            } else {
                item = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            item = null;
        }

        return item;
    }

    private void notifyDownloadFinished(boolean isLast) {
        if (downloadStateChangedListener != null) {
            downloadStateChangedListener.downloadFinished(isLast);
        }
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    public void setDownloadStateChangedListener(DownloadStateChangedListener downloadStateChangedListener) {
        this.downloadStateChangedListener = downloadStateChangedListener;
    }

    /**
     * Writes the state bundle into formValue first, then collects the input flag, the behaviour
     * config and each visible serializable child's state keyed by control id.
     */
    @Override
    public State getState() {
        saveFormState();
        State state = new State();
        state.hasUserInput = hasUserInput();
        state.formBehaviourConfig = getBehaviourConfig();
        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView view : views) {
            if (view instanceof HasSerializableState) {
                state.nestedViewState.put(view.getControlId(), ((HasSerializableState) view).getState());
            }
        }

        return state;
    }

    public void saveFormState() {
        StateBundle stateBundle = formValue.getStateBundle();
        saveState(stateBundle);
        formValue.setStateBundle(stateBundle);
    }

    public FormBehaviourConfig getBehaviourConfig() {
        return behaviourConfig;
    }

    /**
     * Flags that performBehaviour turns into actions once the form and its pages are built;
     * needProcessResult can only be set together with its result through
     * needProcessResult(FormResult).
     */
    public static class FormBehaviourConfig implements Serializable {
        public FormResult formResult;
        private static final long serialVersionUID = 2;
        private boolean needProcessResult = false;

        public boolean needRefresh = false;
        public boolean needRefreshManualControls = false;

        public boolean needLoad = false;
        public boolean needCalcDefault = false;

        public boolean needSaveInitialState = false;

        public boolean needSaveByBack = false;

        public void needProcessResult(FormResult result) {
            this.needProcessResult = true;
            this.formResult = result;
        }
    }

    /**
     * Stores the current page and, for a scrolling page, its scroll offset under this form's id.
     * Only views on the current page save their own state; PDF viewer values are copied into
     * formValue, and lazy views on that page flush their values.
     */
    @Override
    public void saveState(StateBundle stateBundle) {
        int currentPageNumber = viewPager.getCurrentPage();
        stateBundle.setCurrentPage(controlId, currentPageNumber);
        stateBundle.setHasUserInput(controlId, hasUserInput());// Параметр который определяет, нужно ли сохранять данные формы при Go Back - true
        View currentView = viewPager.getPageView(currentPageNumber);
        if (currentView instanceof ScrollView) {
            int scrollY = currentView.getScrollY();
            Log.d(TAG, "saveState scrollY: " + scrollY);
            stateBundle.setScrollY(controlId, scrollY);
        }

        final List<SView> views = pagerAdapter.getViewsOnPage(currentPageNumber);
        for (SView view : views) {
            if (view instanceof CanSaveState) {
                ((CanSaveState) view).saveState(stateBundle);
            } else if (view instanceof PdfViewer) {
                formValue.addControlValue(view.getValue());
            }
        }
        LazyViewsProcessor.process(pagerAdapter.getViewsOnPage(currentPageNumber), formValue, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Form saveState. LazyViews processing finished");
            }
        });
    }

    /**
     * The page is set at once, while scroll and child states wait for the page views. Without a
     * saved bundle the queued task just scrolls the current page to the top.
     */
    @Override
    public void restoreState(final StateBundle stateBundle) {
    	Log.d(TAG, "logging restoreState "+this);
        if (stateBundle != null && !stateBundle.isEmpty()) {
            viewPager.setCurrentPage(stateBundle.getCurrentPage(controlId));
            hasUserInput = stateBundle.getHasUserInput(controlId);// Параметр который определяет, нужно ли сохранять данные формы при Go Back - true
            Runnable r = new Runnable() {
                @Override
                public void run() {
                	Log.d(TAG, "run "+this);
                	int scrollY;
                	scrollY = stateBundle.getScrollY(controlId);
                	// Scroll and child states are restored only if the pager is still on the saved
                	// page.
                	if (stateBundle.getCurrentPage(controlId) == viewPager.getCurrentPage()) {
                        if (scrollY > 0) {
                            final View currentView = viewPager.getPageView(viewPager.getCurrentPage());
                            if (currentView != null) {
                                if (currentView instanceof ScrollView) {
                                    Log.d(TAG, "Scroll to " + String.valueOf(scrollY));
                                    // The offset is applied now and again on the next UI pass, so
                                    // it holds after the page finishes layout.
                                    currentView.scrollTo(0, scrollY);
                                    final int newScroll = scrollY;
                                    post(new Runnable() {
                                        public void run() {
                                            currentView.scrollTo(0, newScroll);
                                        }
                                    });
                                }
                                // The saved offset is zeroed once applied, so a later restore of
                                // the same bundle does not jump there again.
                                stateBundle.setScrollY(controlId, 0);
                                formValue.setStateBundle(stateBundle);
                            }
                        }

                        final List<SView> views = pagerAdapter.getViewsOnPage(stateBundle.getCurrentPage(controlId));
                        for (SView view : views) {
                            // Nested forms are skipped because they restore their own state from
                            // their own value.
                            if (view instanceof CanSaveState && !(view instanceof FormView)) {
                                ((CanSaveState) view).restoreState(stateBundle);
                            }
                        }
                    }
                }
            };
            afterPageCreated.add(r);
        } else {
            afterPageCreated.add(new Runnable() {
                @Override
                public void run() {
                    final View currentView = viewPager.getPageView(viewPager.getCurrentPage());
                    if (currentView != null && currentView instanceof ScrollView) {
                        currentView.scrollTo(0, 0);
                    }
                }
            });
        }
    }

    public void setBehaviourConfig(FormBehaviourConfig behaviourConfig) {
        this.behaviourConfig = behaviourConfig;
    }

    /**
     * Applies the input flag and behaviour config at once, and hands nested states to the matching
     * visible views after the pages are built, clearing the map afterwards.
     */
    @Override
    public void loadState(Serializable state) {
        if (state instanceof State) {
            State realState = (State) state;
            hasUserInput = realState.hasUserInput;
            final HashMap<String, Serializable> nestedViewState = realState.nestedViewState;
            behaviourConfig = realState.formBehaviourConfig;

            afterPageCreated.add(new Runnable() {
                @Override
                public void run() {
                    List<SView> views = pagerAdapter.getVisibleViews();
                    for (SView view : views) {
                        if (view instanceof HasSerializableState && nestedViewState.containsKey(view.getControlId())) {
                            ((HasSerializableState) view).loadState(nestedViewState.get(view.getControlId()));
                        }
                    }
                    nestedViewState.clear();
                }
            });
        }
    }

    /**
     * Pushes the value into every visible view with its control id.
     */
    private void setViewValue(SValue value) {
        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView sView : views) {
            String valueId = value.getControlId();
            if (valueId.equals(sView.getControlId())) {
                sView.setValue(value);
            }
        }
    }

    /**
     * Merges a child form's result into this form. Table add or edit: a position of -1 appends the
     * returned row, any other position replaces that row. Table selection and PDF edits are
     * handled below, and every changed value is passed to the formulas and marks user input.
     */
    public void onFormResult(FormResult formResult) {
    	FormManager.NavigationAction returnedAction = formResult.resultNavigationAction;
    	SFormValue resultValue = formResult.resultValue;
        String tableId;
        Integer position;
        List<SValue> changedValues = new ArrayList<SValue>();
        if (returnedAction == FormManager.NavigationAction.ENTER_TABLE_ADD_FORM || returnedAction == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM) {
            if (formResult.tableId != null && formResult.position != null) {
                tableId = formResult.tableId;
                position = formResult.position;
                STableInputValue value = (STableInputValue) formValue.getValueByControlId(tableId);
                if (value != null) {
                    if (position == -1) {
                        value.add(formResult.resultValue);
                    } else {
                        value.set(position, formResult.resultValue);
                    }
                    changedValues.add(value);
                }
            } else {
                Log.e(TAG, "Empty arguments from table");
            }
        } else if (formResult.resultNavigationAction == FormManager.NavigationAction.ENTER_TABLE_SELECTION) {
        	// A table selection result must hold exactly one table selection value; anything else
        	// is only logged.
        	if (resultValue.getValues().size() == 1 && resultValue.getValues().get(0) instanceof STableSelectionValue) {
        		STableSelectionValue tsValue = (STableSelectionValue) resultValue.getValues().get(0);
        		TableSelectionControl tsControl = (TableSelectionControl)SnappiiApplication.getConfig().getControlById(tsValue.getControlId());
                List<SFormValue> selectedRows = tsValue.getRows();
        		// Data mapping copies the fields of the selected row straight into this form, and
        		// only when exactly one row is selected.
        		if (tsControl.getInputMode() == TableSelectionControl.InputMode.DATA_MAPPING) {
        			
        			//**************** MAPPING ****************
        			
        			if (selectedRows.size() == 1) {
		                SFormValue valueToFill = selectedRows.get(0);
		                for (SValue value : valueToFill.getValues()) {
		                    formValue.addControlValue(value);
		                    changedValues.add(value);
		                }
        			}
        		} else {
        			
        			//**************** TABLE ****************

	        		String tableControlId = tsControl.getTableInputId();
                    STableInputValue tableValue = (STableInputValue) formValue.getValueByControlId(tableControlId);
                    if (tableValue != null) {
                        TableInput tableControl = (TableInput)SnappiiApplication.getConfig().getControlById(tableControlId);
                        
                        // Rows earlier added by table selection are removed first, so repeating a
                        // selection replaces rows instead of adding duplicates.
                        tableValue.clearRowsFromTableSelection();

                        List<Integer> hashCodes = tsValue.getItemsHashCodes();
	                    
	                    // "empty row" implementation
	
	                    SFormValue emptyRow = new SFormValue(tableControlId);
	                    for (SnappiiButton button : tableControl.getControls()) {
	                        if (button instanceof FormInput) {
	                            SValue value = sViewFactory.createControlValue(button, null);
	                            emptyRow.addControlValue(value);
	                        }
	                    }
	
	                    // data transferring
	                    
	                    for (int i = 0; i < selectedRows.size(); i++) {
	                        SFormValue row = emptyRow.clone(tableControlId);
	                        SFormValue rowValue = selectedRows.get(i);
	                        for (SValue value : rowValue.getValues()) {
	                            row.addControlValue(value);
	                        }
	                        DatasourceItem dsRowValue = rowValue.getDatasourceItem();
	                        if (dsRowValue != null) {
	                            // The datasource item is copied and pointed at the table's own
	                            // data source, and the row is stored with the hash code at the
	                            // same index as the selected row.
	                            row.setDatasourceItem(dsRowValue.copy());
	                            row.getDatasourceItem().setDataSourceId(tableControl.getDataSourceId());
	                        }
	                        tableValue.addRowFromTableSelection(row, hashCodes.get(i));
	                    }
	
	                    // Calculated table columns are recomputed for all rows after the rows are
	                    // replaced.
	                    TableUtils.fullRecalculateTableRows(tableValue, tableControl);
	                    changedValues.add(tableValue);
        		    } else {
        		        Log.e(TAG, "cannot find table value for table selection");
        		    }
        		}
        	} else {
        		Log.e(TAG, "Invalid value for table selectiobn result");
        	}
    	} else if (returnedAction == FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
	        if (formResult.parentControlId != null && !StringUtils.isEmpty(formResult.parentControlId)) {
	        	//**************** PDF EDITOR ****************
	            String header = formResult.parentControlId;
	            if (StringUtils.isNotEmpty(header)) {
	                // The PDF value is stored cloned under the parent control's id, while the view
	                // receives the value as returned.
	                SPdfFormValue valueToFill = (SPdfFormValue)resultValue.getValues().get(0);
	                formValue.addControlValue(valueToFill.clone(header));
	                setViewValue(valueToFill);
	                onUserInput();
                    changedValues.add(valueToFill);
	            }
	        } else {
	            Log.e(TAG, "Empty arguments from pdf editor");
	        }
        }
        if (!changedValues.isEmpty()) {
            formulasManager.onValuesUpdated(changedValues);
            onUserInput();
        }
    }

    /**
     * Draft data loads immediately; refreshes, default recalculation, result processing and
     * initial-state snapshots wait for the pages, since they act on views.
     */
    public void performBehaviour() {
        if (behaviourConfig != null) {
            if (behaviourConfig.needLoad) {
                loadFormDataFromDatabase();
            }
            if (behaviourConfig.needRefresh) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews(manualRefreshedControlIds);
                    }
                });
            }
            if (behaviourConfig.needRefreshManualControls) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews(manualRefreshedControlIds);
                    }
                });
            }
            if (behaviourConfig.needCalcDefault) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        defaultValueFormulasManager.recalculateAll();
                    }
                });
            }
            if (behaviourConfig.needProcessResult) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        // After a child result is merged, radio values are rebuilt and every
                        // visible view gets its model value.
                        onFormResult(behaviourConfig.formResult);
                        radioInputManager.updateValues();
                        updateViews();
                    }
                });
            }
            if (behaviourConfig.needSaveInitialState) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        saveInitialState();
                    }
                });
            }
        }
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    /**
     * Collects form inputs from all pages in page order.
     */
    private List<FormInput> getAllFormInputs() {
        List<FormInput> formInputs = new ArrayList<FormInput>();
        for (List<SnappiiButton> page : pages) {
            for (SnappiiButton control : page) {
                if (control instanceof FormInput) {
                    FormInput formInput = (FormInput)control;
                    formInputs.add(formInput);
                }
            }
        }
        return formInputs;
    }
    /**
     * Copies saved form-input and PDF values into the given value when a draft exists for the form
     * id and item key. SQL errors are logged and the helper is always closed.
     */
    private void loadFormDataFromDatabase(SnappiiButton originControl, SFormValue value) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            String formId = originControl.getControlId();
            String itemPrimaryKey = getDatasourceItemKeyForDatabase(value);

            SaveFormValueRecord result = helper.selectOne(formId, itemPrimaryKey);
            if (result != null) {
                for (SValue v : result.getFormValue().getValues()) {
                    SnappiiButton c = SnappiiApplication.getConfig().getControlById(v.getControlId());
                    if (!(c instanceof FormInput) && !(c instanceof PdfFormControl)) {
                        continue;
                    }
                    value.addControlValue(v);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            helper.close();
        }
    }

    /**
     * Loads this form's draft, rebuilds radio values, then loads drafts for nested form values
     * whose control has a non-null but empty action list, each under that nested control's id.
     */
    public void loadFormDataFromDatabase() {
        SnappiiButton originControl = (control.isControlContainer() ? control.getWrappedControl() : control);
        loadFormDataFromDatabase(originControl, formValue);
        radioInputManager.updateValues();

        for (SValue v : formValue.getValues()) {
            SnappiiButton control = SnappiiApplication.getConfig().getControlById(v.getControlId());
            if ((v instanceof SFormValue) && (control instanceof UniversalFormControl) &&
                    ((UniversalFormControl) control).getActions() != null &&
                    ((UniversalFormControl) control).getActions().isEmpty()) {
                loadFormDataFromDatabase(control, (SFormValue)v);
            }
        }
    }

    /**
     * Uses the bound item's primary key and falls back to its parent's key when the item's own key
     * is empty; without any item the key stays empty.
     */
    private String getDatasourceItemKeyForDatabase(SFormValue value) {
        String result = "";
        if (value.getDatasourceItem() != null) {
            result = value.getDatasourceItem().getPrimaryKey();
            if (StringUtils.isEmpty(result)) {
                DatasourceItem parentItem = value.getDatasourceItem().getParentItem();
                if (parentItem != null) {
                		result = parentItem.getPrimaryKey();
                }
            }
        }
        return result;
    }

	/**
	 * Opens the gate while results are delivered so the resulting value changes reach the
	 * formulas, then restores its earlier state. Nested forms receive the whole collection and
	 * defer it until their own pages exist; every other waiting view receives each bundle in turn.
	 */
	private void applyActivityResults(final Collection<SBundle> values) {
    	boolean oldNeedRecalculate = wantReceive();
        setNeedRecalculate(true);
        Log.d(TAG, "logging sendActivityResults()");

        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView view : views) {
            if (view instanceof FormView) {
                FormView nestedForm = (FormView) view;
                nestedForm.sendActivityResults(values);
            } else {
                for (SBundle bundle : values) {
                    if (view instanceof WaitActivityResult) {

                        WaitActivityResult waitActivityResult = (WaitActivityResult) view;
                        prepareWaitActivity(waitActivityResult);
                        waitActivityResult.onActivityResult(bundle);
                    }
                }
            }
        }
        setNeedRecalculate(oldNeedRecalculate);
	}

	/**
	 * A contact selector behind a custom button gets the visible views so it can fill the fields
	 * it targets.
	 */
	private void prepareWaitActivity(WaitActivityResult waitActivityResult) {
		WaitActivityResult waitedActivity = null;
        if (waitActivityResult instanceof SCustomButtonView) {
            waitedActivity = ((SCustomButtonView) waitActivityResult).getWaitActivityResult();
        }

        if (waitedActivity != null && waitedActivity instanceof SelectContactListener) {
            SelectContactListener listener = ((SelectContactListener) waitedActivity);
            listener.setViews(pagerAdapter.getVisibleViews());
        }
	}

    /**
     * First, if the form has inputs and all of them are empty, the result is all-fields-empty on
     * page 0. Otherwise the validators run page by page on enabled values and stop at the first
     * failure, which records the field name and page; for example, a failing validator on page 2
     * reports page 2 even if later pages would also fail.
     */
    public ValidationResult formValidate() {
        ValidationResult result = new ValidationResult();

        boolean allInputIsEmpty = true;
        List<FormInput> allFormInputs = getAllFormInputs();
        for (FormInput input : allFormInputs) {
            SValue value = formValue.getValueByControlId(input.getControlId());
            if (!value.isEmpty()) {
                allInputIsEmpty = false;
                break;
            }
        }

        if (!allFormInputs.isEmpty() && allInputIsEmpty) {
            result.setPage(0);
            result.setStatus(ValidationStatus.ALL_FIELDS_ARE_EMPTY);
            return result;
        }

        for (int i = 0; i < pages.size(); i++) {
            List<SnappiiButton> page = pages.get(i);
            boolean validationPass = true;
            for (SnappiiButton button : page) {
                if (button instanceof FormInput) {
                    FormInput input = (FormInput)button;
                    List<Validator> validators = input.getValidators();
                    for (Validator validator : validators) {
                    	SValue value = formValue.getValueByControlId(input.getControlId());
                    	if (value.isEnabled()) {
	                        validator.setValue(value);
	                        result = validator.validate();
	                        if (!ValidationStatus.OK.equals(result.getStatus())) {
	                            result.setFieldName(input.getName());
	                            result.setPage(i);
	                            validationPass = false;
	                            break;
	                        }
                    	}
                    }
                }
                if (!validationPass) {
                    break;
                }
            }
            if (!validationPass) {
                break;
            }
        }

        return result;
    }

    /**
     * Switches to the page of the failing field before showing the status message.
     */
    private void showValidationError(ValidationResult result) {
        if (result.getStatus() != ValidationStatus.OK) {
            viewPager.setCurrentPage(result.getPage());
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(result.getStatus().getMessage()).setCancelable(false)
            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * New empty values are marked non-default, so defaultValueRecalculated leaves them empty after
     * a clear.
     */
    private void createEmptyValues(List<FormInput> allFormInputs) {
        for (FormInput control : allFormInputs) {
            SValue value = sViewFactory.createControlValue(control, null);
            if (value != null) {
            	value.setEmpty(true);
	            value.setDefault(false);
	            formValue.addControlValue(value);
            }
        }
    }

    /**
     * Only reports true when the device is offline and the form has a login or sign-up action;
     * online it always returns false.
     */
    private boolean isLoginOrSignUpAction(SnappiiButton control) {
        boolean loginAction = false;
        if (!Utils.isConnected() && control instanceof UniversalFormControl) {
            UniversalFormControl form = (UniversalFormControl) control;
            for (FormAction action : form.getActions()) {
                if ("submitLogin".equals(action.getActionType()) ||
                        "submitSignUp".equals(action.getActionType())) {
                    loginAction = true;
                }
            }
        }
        return loginAction;
    }

    /**
     * Clears the input flag, records input history and deletes the saved draft before deciding
     * what happens to the form.
     */
    private void doAfterFormSubmit() {
        this.hasUserInput = false;
        saveInputHistory();

        resetSavedData();

        boolean needClear = false;
        boolean needReset = false;
        boolean needClose = false;
        // Custom advanced-list forms and table inputs close. Universal and PDF forms follow their
        // after-submit setting, and closing wins over reset and clear.
        if (getType() == Type.ADVANCED_LIST_CUSTOM_FORM) {
            needClose = true;
        } else {
            if (this.control instanceof TableInput) {
                needClose = true;
            }
            if (this.control instanceof UniversalFormControl || PdfFormControl.isPdfFormControl(this.control)) {
                UniversalFormControl controlForSubmission = (this.control instanceof UniversalFormControl) ?
                        ((UniversalFormControl) this.control) : PdfFormControl.getPdfControl(this.control);
                needClear = controlForSubmission.getActionAfterSubmit() == UniversalFormControl.ActionAfterSubmit.CLEAR;
                needReset = controlForSubmission.getActionAfterSubmit() == UniversalFormControl.ActionAfterSubmit.RESET;
                needClose = controlForSubmission.getActionAfterSubmit() == UniversalFormControl.ActionAfterSubmit.CLOSE;
            }
        }

        if (needClose) {
            // A closing PDF form returns false as its result; every other closing form returns
            // true.
            boolean autoFoll = !PdfFormControl.isPdfFormControl(this.control);
        	goBack(autoFoll);
        } else if (needReset) {
            reset(false);
        } else if (needClear) {
            formClear(false);
        }

        // After a reset or clear the pager goes back to the first page.
        if (needReset || needClear) {
            this.viewPager.setCurrentPage(0);
        }
    }

    /**
     * Adds each non-empty, non-blank text value of inputs that keep history to their history list.
     */
    private void saveInputHistory() {
        List<FormInput> allInputs = getAllFormInputs();
        for (FormInput input : allInputs) {
            if (input.isSaveInputHistory()) {
                SValue value = formValue.getValueByControlId(input.getControlId());
                if (!value.isEmpty() && StringUtils.isNotBlank(value.getTextValue())) {
                    InputHistoryManager.addToHistory(input.getControlId(), value.getTextValue());
                }
            }
        }
    }

    /**
     * Returns true as soon as any action autofills data.
     */
    private boolean isAutoFill(List<FormAction> actions) {
        boolean isSubmitOfAutoFill = false;
        for (FormAction action : actions) {
            if (action.isAutoFillData()) {
                isSubmitOfAutoFill = true;
                break;
            }
        }
        return isSubmitOfAutoFill;
    }

	/**
	 * Free-submission counter kept in preferences. The first use starts a period; for "Day" and
	 * "Month" rates the period restarts with the counter at zero once a day or month has passed,
	 * and "Ever" never restarts. With a limit of 3, a counter at 2 becomes 3, which reports the
	 * limit as used; the next call has 3, not below 3, so submission needs a month or year
	 * subscription. Login forms and configs without a limit are always allowed.
	 */
	private boolean checkFreeFormSubmissionLimit(SnappiiButton control) {
        boolean isSubmissionAllowed = true;

        if (!(control instanceof LoginControl)) {
            PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
            if (purchaseConfig != null && purchaseConfig.getMaxFreeSubmissions() != null) {
                PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();
                int counter = preferencesDelegate.getFormSubmissionCount();
                Date startPeriodDate = preferencesDelegate.getFormSubmissionStartPeriod();
                String rate = purchaseConfig.getFreeSubmissionRate();

                Calendar today = Calendar.getInstance();
                if (startPeriodDate == null) {
                    preferencesDelegate.setFormSubmissionStartPeriod(today.getTime());
                    counter = 0;
                    preferencesDelegate.setFormSubmissionCount(counter);
                } else if (!"Ever".equals(rate)) {
                    Calendar startPeriod = Calendar.getInstance();
                    startPeriod.setTime(startPeriodDate);
                    if ("Month".equals(rate)) {
                        startPeriod.add(Calendar.MONTH, 1);
                    } else if ("Day".equals(rate)) {
                        startPeriod.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    if (startPeriod.before(today)) {
                        preferencesDelegate.setFormSubmissionStartPeriod(today.getTime());
                        counter = 0;
                        preferencesDelegate.setFormSubmissionCount(counter);
                    }
                }
                int limit = purchaseConfig.getMaxFreeSubmissions();
                if (counter < limit) {
                    preferencesDelegate.setFormSubmissionCount(++counter);
                    if (counter == limit) {
                        UserActivitySender.sendFreeSubmissionsUsed(limit);
                    }
                } else {
                    isSubmissionAllowed = PurchaseHelper.isMonthSubscriptionPurchased() || PurchaseHelper.isYearSubscriptionPurchased();
                }
            }
        }
        return isSubmissionAllowed;
    }
    /**
     * Requires the context to be a TabBottomAppActivity. Each subscription button is shown only
     * when its label is not blank, and a click picks that button's product id.
     */
    private void showSubscriptionDialog() {
        final TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
        final PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.subscription_dialog, null);
        builder.setView(view).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog alertDialog = builder.create();
        TextView textView = (TextView) view.findViewById(R.id.subscriptionDescription);
        String dialogMessage = PurchaseHelper.getPurchaseDialogMessage();
        textView.setText(dialogMessage);
        final Button monthlySubscriptionButton = (Button) view.findViewById(R.id.monthlySubscription);
        String monthButtonText = PurchaseHelper.getPurchaseDialogMonthButtonLabel();
        if (StringUtils.isNotBlank(monthButtonText)) {
            monthlySubscriptionButton.setText(monthButtonText);
            monthlySubscriptionButton.setVisibility(VISIBLE);
        } else {
            monthlySubscriptionButton.setVisibility(GONE);
        }
        final Button yearlySubscriptionButton = (Button) view.findViewById(R.id.yearlySubscription);
        String yearButtonText = PurchaseHelper.getPurchaseDialogYearButtonLabel();
        if (StringUtils.isNotBlank(yearButtonText)) {
            yearlySubscriptionButton.setText(yearButtonText);
            yearlySubscriptionButton.setVisibility(VISIBLE);
        } else {
            yearlySubscriptionButton.setVisibility(GONE);
        }

        View.OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View view) {
            	String product = null;

                if (view == monthlySubscriptionButton) {
                    product = purchaseConfig.getMonthlySubscription();
                } else if (view == yearlySubscriptionButton) {
                    product = purchaseConfig.getYearlySubscription();
                }

                if (StringUtils.isNotBlank(product)) {
                	PurchaseHelper.OnIabPurchaseFinishedListener listener = new PurchaseHelper.OnIabPurchaseFinishedListener() {
						
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase info) {
	    					// After a successful purchase the purchase list is refreshed, and if
	    					// registration is enforced and no user is logged in, login is
	    					// requested.
	    					if (result.isSuccess()) {
                                // update purchase and register if some purchase has been successfully purchased
								showDialog("Update purchases list", null);
								activity.updatePurchaseInfo(new BaseAsyncHandler<PurchasesInfo>() {
			    		            @Override
			    		            public void onSuccess(PurchasesInfo value) {
			    		                hideDialog();
			    		            	if (purchaseConfig.isEnforceRegistration()) {
			                                UserLoginInfo info2 = SnappiiApplication.getInstance().getUserInfo();
			                                if (info2.equals(UserLoginInfo.EMPTY_USER)) {
			                                	requestLogin();
			                                }
	    		            	    	}
			    		            }
								});
	    					}
						}
					};
                    // The dialog is dismissed before the purchase flow starts, and only when a
                    // product id is set.
                    alertDialog.dismiss();
                    activity.getPurchaseHelper().launchSubscriptionPurchaseFlow(activity, product, 5080, listener);
                }
            }
        };
        monthlySubscriptionButton.setOnClickListener(l);
        yearlySubscriptionButton.setOnClickListener(l);

        alertDialog.show();
    }

	/**
	 * Asks the host to show login; without a listener the request is only logged.
	 */
	private void requestLogin() {
        if (needLoginListener != null) {
            needLoginListener.needLogin();
        } else {
            Log.e(TAG, "Cannot show login dialog");
        }
	}

    /**
     * Builds the dialog with whichever of title and message is not blank and stores it, so
     * hideDialog can dismiss it later.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (StringUtils.isNotBlank(title)) {
            builder.setTitle(title);
        }
        if (StringUtils.isNotBlank(message)) {
            builder.setMessage(message);
        }
        dialog = builder.create();
    }

    private void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Marks the form as edited, which later decides whether a draft is saved.
     */
    @Override
    public void onUserInput() {
        hasUserInput = true;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    public void setAppMenuProvider(AppMenuProvider appMenuProvider) {
        this.appMenuProvider = appMenuProvider;
    }

    /**
     * Forwards pause to visible lifecycle-aware views and stops listening for data source changes
     * until onResume.
     */
    public void onPause() {
        List<SView> views = pagerAdapter.getVisibleViews();
        for (SView view : views) {
            if (view instanceof ActivityLifecycleListener) {
                ((ActivityLifecycleListener) view).onPause();
            }
        }
        DataSourceManager.getInstance().unregisterInvalidateListener(this);
    }

    /**
     * Registers for data source invalidation again and forwards resume to visible views, deferring
     * that until the pages exist.
     */
    public void onResume() {
        Runnable resumeProc = new Runnable() {
            @Override
            public void run() {
                List<SView> views = pagerAdapter.getVisibleViews();
                for (SView view : views) {
                    if (view instanceof ActivityLifecycleListener) {
                        ((ActivityLifecycleListener) view).onResume();
                    }
                }
            }
        };
        if (control != null) {
            initInvalidateWhenDataSourceChanged();
        }
        if (pageCreated) {
            resumeProc.run();
        } else {
            afterPageCreated.add(resumeProc);
        }


    }

    /**
     * Resets the whole form on the UI thread, whatever records changed.
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys) {
        this.post(new Runnable() {
            @Override
            public void run() {
                FormView.this.reset(false);
            }
        });
    }

    /**
     * Finds the page holding the control; when the id appears on several pages the last one wins,
     * and an unknown id leads to page 0.
     */
    public void navigateToControl(final String controlIdToOpen) {
        int pageNum = 0;
        for (int i = 0; i < pages.size(); i++) {
            List<SnappiiButton> pageControls = pages.get(i);
            for (SnappiiButton control : pageControls) {
                if (control.getControlId().equals(controlIdToOpen)) {
                    pageNum = i;
                    break;
                }
            }
        }

        final int finalPageNum = pageNum;

        Runnable navigateToView = new Runnable() {
            @Override
            public void run() {
                List<SView> viewsOfPage = pagerAdapter.getViewsOnPage(finalPageNum);
                for (final SView sView : viewsOfPage) {
                    if (sView.getControlId().equals(controlIdToOpen)) {
                        final View pageView = viewPager.getPageView(finalPageNum);
                        // Scrolling is posted to the page view, so the control's top offset is
                        // read after layout.
                        pageView.post(new Runnable() {
                            @Override
                            public void run() {
                                int offsetTop = ((View)sView).getTop();

                                if (pageView instanceof ScrollView) {
                                    ScrollView scrollView = (ScrollView) pageView;
                                    scrollView.smoothScrollTo(0, offsetTop);
                                } else {
                                    pageView.scrollTo(0, offsetTop);
                                }
                            }
                        });
                    }
                }
            }
        };
        List<SView> viewsOfPage = pagerAdapter.getViewsOnPage(pageNum);
        // Before the target page has views, the scroll is queued until the page is created.
        if (viewsOfPage.isEmpty()) {// wait until the page views are created
            afterPageCreated.add(navigateToView);
        } else {
            navigateToView.run();
        }

        if (viewPager.getCurrentPage() != pageNum) {
            viewPager.setCurrentPage(pageNum);
        }
    }

    /**
     * Serializable snapshot used by getState and loadState: nested view states keyed by control
     * id, the user-input flag and the behaviour config.
     */
    public static class State implements Serializable {
        public HashMap<String, Serializable> nestedViewState = new HashMap<String, Serializable>();
        public boolean hasUserInput = false;
        private FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
    }
}
