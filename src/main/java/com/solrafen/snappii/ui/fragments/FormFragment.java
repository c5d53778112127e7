/*
 * Hosts one form screen built around a FormView. onCreate resolves the form value and its control
 * from the arguments or the shared form manager. It then derives behaviour flags from the
 * navigation direction and the actions the screen came from and goes to, and builds the view;
 * onCreateView swaps that view into the inflated layout and may show ads. Later lifecycle
 * callbacks pass pause, resume, destroy and saved state on to the FormView, deliver finished
 * activity results on resume, and register a local broadcast receiver that refreshes the form. The
 * options menu is rebuilt on each prepare from custom items pushed in through AppMenuProvider,
 * plus standard Save, Clear, Submit and Reset items chosen by control type, and each selection is
 * routed back to the FormView.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ads.SAds;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.DownloadStateChangedListener;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.interfaces.SignupListener;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.activities.SplashScreen;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the listener interfaces so FormView and the login and signup flows can call back into
 * it; formView stays null when onCreate finds no config, which is why the lifecycle forwards check
 * it before use.
 */
public class FormFragment extends Fragment implements DownloadStateChangedListener, LoginListener, SignupListener, AppMenuProvider, FormView.NeedLoginListener, FormView.OnChangeTitleListener {
    private static final String TAG = FormFragment.class.getSimpleName();
    public static final String RESULT_KEY = "result";
    public static final String NAVIGATION_DIRECTION_KEY = "navigationDirection";
    /**
     * Key of a nested Bundle inside the arguments; onCreate reads only "parentControlId" from it.
     */
    public static final String ADDITIONAL_START_ARGUMENTS_KEY = "start_arguments";
    /**
     * Key of a Bundle returned together with a form result; onCreate reads "table_id", "position"
     * and "parentControlId" from it.
     */
    public static final String RETURNED_START_ARGUMENTS_KEY = "returned_start_arguments";
    /**
     * Key of the SFormValue handed back by another form; if it is present, onCreate wraps it in a
     * FormResult for the behaviour config.
     */
    public static final String RESULT_FORM_VALUE = "formResult";

    /**
     * Both keys hold FormManager.NavigationAction values read with get() and a cast; together they
     * drive the behaviour flags, the view type, ad display and menu choice.
     */
    public static final String ACTION_FROM = "action_from";
    public static final String ACTION_TO = "action_to";

    /**
     * Resolves to "FormView_state", the key under which onSaveInstanceState stores the form state
     * and onCreate reads it back.
     */
    public static final String FORM_VIEW_STATE_KEY = FormView.class.getSimpleName() + "_state";

    private FormView formView = null;
    private boolean showFormSaveMessage = true;
    /**
     * Standard items 101 to 104 sit in group 100, and custom items take ids from 1001 upward in
     * group 1000, so onOptionsItemSelected can dispatch first by group and then by id.
     */
    public static final int FRAGMENT_MENU_GROUP = 100;
    public static final int SUBMIT_MENU_ITEM = 101;
    public static final int CLEAR_MENU_ITEM = 102;
    public static final int SAVE_MENU_ITEM = 103;
    public static final int RESET_MENU_ITEM = 104;
    public static final int CUSTOM_MENU_GROUP = 1000;
    public static final int MIN_CUSTOM_MENU_ITEM_ID = 1001;
    /**
     * Custom items pushed in through AppMenuProvider; they persist across menu rebuilds and are
     * emptied only by clearAllCustomMenuItems.
     */
    private List<CustomMenuItem> customMenuItems = new ArrayList<>();
    /**
     * Maps each generated custom menu id to its action; it is rebuilt from scratch on each menu
     * prepare so that ids match the items currently shown.
     */
    private HashMap<Integer, Runnable> customMenuItemsActions = new HashMap<>();

    /**
     * The canonical class name plus ".REFRESH"; sending this through LocalBroadcastManager makes a
     * live fragment refresh its form.
     */
    public static final String REFRESH_ACTION = FormFragment.class.getCanonicalName() + ".REFRESH";
    /**
     * Registered in onActivityCreated and unregistered in onDestroy, both on the application
     * context's LocalBroadcastManager.
     */
    private RefreshReceiver refreshReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without config no form can be built, so the app restarts at the splash screen with a
        // cleared top and a new task, and formView stays null.
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            Log.e(TAG, "Config is null. Goodbye");

            Intent restartIntent = new Intent(getActivity(), SplashScreen.class);
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(restartIntent);
        } else {
            FormManager.NavigationAction action_from = (FormManager.NavigationAction) getArguments().get(ACTION_FROM);
            FormManager.NavigationAction action_to = (FormManager.NavigationAction) getArguments().get(ACTION_TO);
            // getInt yields 0 when the key is missing; only the value -1 is tested below.
            int navigationDirection = getArguments().getInt(NAVIGATION_DIRECTION_KEY);
            SFormValue formValue;
            // A "ControlId" argument opens a fresh value for that control; otherwise the form
            // manager's current value is reused along with whatever data it holds.
            if (getArguments().containsKey("ControlId")) {
                formValue = new SFormValue(getArguments().getString("ControlId"));
            } else {
                formValue = SnappiiApplication.getFormManager().getCurrentValue();
            }

            // Yields null for an unknown id, and the instanceof test below is then simply false.
            SnappiiButton control = config.getControlById(formValue.getControlId());

            //set mode to ADD or UPDATE from the data source action of the form
            if (action_to != FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT && control instanceof UniversalFormControl) {
                FormAction dsAction = ((UniversalFormControl) control).getDataSourceAction();
                if (dsAction != null) {

                    // Submission types other than UPDATE and ADD leave the mode unchanged.
                    switch (dsAction.getSubmissionType()) {
                        case UPDATE:
                            formValue.setMode(2);
                            break;

                        case ADD:
                            formValue.setMode(1);
                            break;
                    }
                }
            }

            // Every flag starts true only on a fresh creation; on restore they are all false, and
            // the config is not applied anyway because saved state is loaded instead.
            boolean needRefresh = savedInstanceState == null;
            boolean needLoad = savedInstanceState == null;
            boolean needRefreshManualControls = savedInstanceState == null;
            boolean needCalcDefault = savedInstanceState == null;
            boolean needSaveInitialState = savedInstanceState == null;
            boolean needSaveByBack = savedInstanceState == null;


            // && binds before ||, so this refreshes either on a DEFAULT arrival with direction -1
            // or on any arrival from a detail view; for example, direction 0 from
            // ADVANCED_CONTROL_ENTER_DETAIL_VIEW gives true.
            needRefresh &= navigationDirection == -1 && action_from == FormManager.NavigationAction.DEFAULT
                    || action_from == FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW;
            needRefreshManualControls &= navigationDirection == -1;
            // Loads when the direction is not -1 or the arrival came from a navigation button, but
            // not for a FROM_EXTERNAL_APP target; for example, direction -1 from DEFAULT gives
            // needLoad false and needRefresh true.
            needLoad &= navigationDirection != -1 || action_from == FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK;
            needLoad &= action_to != FormManager.NavigationAction.FROM_EXTERNAL_APP;
            // Defaults are not calculated for an advanced list add/edit form whose value is in
            // update mode 2.
            needCalcDefault &= !(action_to == FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT && formValue.getMode() == 2);
            // The initial state is saved only for the table edit form, and save-on-back applies
            // only to PDF editing during document upload.
            needSaveInitialState &= action_to == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM;
            needSaveByBack &= action_to == FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT;

            FormView.FormBehaviourConfig formBehaviourConfig = new FormView.FormBehaviourConfig();
            formBehaviourConfig.needLoad = needLoad;
            formBehaviourConfig.needRefresh = needRefresh;
            formBehaviourConfig.needRefreshManualControls = needRefreshManualControls;
            formBehaviourConfig.needCalcDefault = needCalcDefault;
            formBehaviourConfig.needSaveInitialState = needSaveInitialState;
            formBehaviourConfig.needSaveByBack = needSaveByBack;

            formView = FormView.createView(getActivity(), config.getControlById(formValue.getControlId()));

            //if list detail fragment
            if (getArguments().containsKey(ADDITIONAL_START_ARGUMENTS_KEY)) {
                Bundle additionalArgs = getArguments().getBundle(ADDITIONAL_START_ARGUMENTS_KEY);
                if (additionalArgs.containsKey("parentControlId")) {
                    String parentControlId = additionalArgs.getString("parentControlId");
                    formView.setParentControlId(parentControlId);
                }
            }

            // This fragment becomes the target for the form's login request, title changes and
            // custom menu items.
            formView.setNeedLoginListener(this);

            formView.setChangeTitleListener(this);
            formView.setAppMenuProvider(this);

            // Only the two advanced list targets change the type; every other action keeps
            // DEFAULT.
            FormView.Type formViewType = FormView.Type.DEFAULT;
            switch (action_to) {
                case ADVANCED_CONTROL_ADD_OR_EDIT:
                    formViewType = FormView.Type.ADVANCED_LIST_CUSTOM_FORM;
                    break;
                case ADVANCED_CONTROL_ENTER_DETAIL_VIEW:
                    formViewType = FormView.Type.ADVANCED_LIST_DETAIL_VIEW;
                    break;
            }

            formView.setType(formViewType);
            formView.setValue(formValue);
            // On restore, only the serialized state is loaded; the behaviour config is neither set
            // nor performed, so no load, refresh or default step runs again.
            if (savedInstanceState != null) {
                Serializable formState = savedInstanceState.getSerializable(FORM_VIEW_STATE_KEY);
                formView.loadState(formState);
            } else {
                if (getArguments().containsKey(RESULT_FORM_VALUE)) {
                    SFormValue resultValue = (SFormValue) getArguments().getSerializable(RESULT_FORM_VALUE);
                    Bundle returnedStartArguments = getArguments().getBundle(RETURNED_START_ARGUMENTS_KEY);
                    // The result carries the action it came back from, so the behaviour config can
                    // process it during performBehaviour.
                    FormView.FormResult formResult = new FormView.FormResult(resultValue, action_from);
                    if (returnedStartArguments != null) {
                        //parse returned values
                        if (returnedStartArguments.containsKey("table_id")) {
                            formResult.tableId = returnedStartArguments.getString("table_id");
                        }
                        // position falls back to -1 when absent, while tableId and parentControlId
                        // stay unset when their keys or the whole returned bundle are missing.
                        if (returnedStartArguments.containsKey("position")) {
                            formResult.position = returnedStartArguments.getInt("position");
                        } else {
                            formResult.position = -1;
                        }
                        if (returnedStartArguments.containsKey("parentControlId")) {
                            formResult.parentControlId = returnedStartArguments.getString("parentControlId");
                        }
                    }
                    formBehaviourConfig.needProcessResult(formResult);
                }

                formView.setBehaviourConfig(formBehaviourConfig);
                formView.performBehaviour();
            }

            // Without this call, onPrepareOptionsMenu and onOptionsItemSelected would not be
            // invoked for this fragment.
            setHasOptionsMenu(true);

            // The keyboard is hidden using the focused child if there is one, otherwise the form
            // view itself.
            View view = (formView.getFocusedChild() != null) ? formView.getFocusedChild() : formView;
            Utils.hideKeyboard(getActivity(), view);
        }

    }

    /*
    Return all activity results and clear it
     */
    private Collection<SBundle> getActivityResults() {
        Map<Integer, SBundle> activityForRequestData = ActivityResultBus.getInstance().getFinishedResults();
        ActivityResultBus.getInstance().clearFinishedResults();
        return activityForRequestData.values();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The back arrow shows when getCurrentTabSize exceeds 1, the same test goBack uses to
        // navigate back.
        int currentTabSize = SnappiiApplication.getFormManager().getCurrentTabSize();
        prepareActionBar(currentTabSize > 1);
        applyHeaderStyle();

        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
        //perform submit after login
        if (Boolean.TRUE.equals(snappiiApplication.getSubmitAfterLogin())
                && Boolean.TRUE.equals(snappiiApplication.getLoginSuccess())) {
            // The flags are reset before submitting, so a later onActivityCreated does not submit
            // again.
            snappiiApplication.setSubmitAfterLogin(null);
            snappiiApplication.setLoginSuccess(null);
            snappiiApplication.setNeedAppRestart(true);

            formView.formSubmit();
        }
        refreshReceiver = new RefreshReceiver();
        LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).registerReceiver(refreshReceiver, new IntentFilter(REFRESH_ACTION));

    }

    /**
     * Shows the action bar with the configured nav bar colour and an optional back arrow, loads
     * the current app's icon in preview mode, and sets the title; it does nothing when either the
     * action bar or the config is missing.
     */
    protected void prepareActionBar(boolean showBack) {
        Config config = SnappiiApplication.getConfig();
        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();

        final ActionBar actionBar = (ActionBar) getActivity().getActionBar();

        if (actionBar != null && config != null) {
            //force to show actionBar
            actionBar.show();

            actionBar.setDisplayHomeAsUpEnabled(showBack);
            actionBar.setBackgroundDrawable(new ColorDrawable(config.getNavBarColor().toColor()));
            if (snappiiApplication.isPreview()) {
                String icon = snappiiApplication.getCurrentApp().getIcon();
                if (StringUtils.isNotBlank(icon)) {
                    // The icon loads asynchronously and only the completion callback acts,
                    // replacing the icon once the bitmap arrives.
                    ImageLoader.getInstance().loadImage(icon, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Icon replacement is limited to API 14 and up, and any failure is
                            // only logged.
                            if (Build.VERSION.SDK_INT >= 14) {
                                try {
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                                    actionBar.setIcon(bitmapDrawable);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString(), e);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                }
            }

            String titleText = formView.getTitle();

            // A blank form title falls back to the configured app name.
            if (StringUtils.isBlank(titleText)) {
                titleText = config.getAppName();
            }

            actionBar.setTitle(titleText);
        }
    }

    private void applyHeaderStyle() {
        try {
            // Looks up the platform's own action bar title view by resource name; any failure,
            // such as the view not being found, is caught and logged, and the default typeface
            // stays.
            int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            TextView title = (TextView) getActivity().getWindow().findViewById(actionBarTitle);
            title.setTypeface(StylingUtils.getAppTypeFace());
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        // Pending activity results reach the form before FormView.onResume, on every resume.
        sendActivityResults();
        if (formView != null) {
            formView.onResume();
        }
        SAds.resume();
        super.onResume();
    }

    public void sendActivityResults() {
        if (formView != null) {
            formView.sendActivityResults(getActivityResults());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.base_fragment, container, false);

        // When onCreate bailed out for lack of config, the placeholder from base_fragment stays in
        // place.
        if (formView != null) {
            View formViewLayout = view.findViewById(R.id.form_view);
            ViewUtils.replaceView(formViewLayout, formView);
        }
        final FormManager.NavigationAction actionTo = (FormManager.NavigationAction) getArguments().get(ACTION_TO);
        // Ads are considered only for these five navigation targets.
        if (actionTo == FormManager.NavigationAction.DEFAULT
                || actionTo == FormManager.NavigationAction.CHANGE_TAB
                || actionTo == FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT
                || actionTo == FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW
                || actionTo == FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK) {
            showAd(view);
        }
        return view;
    }

    @Override
    public void onPause() {
        // FormView and ads are paused before the superclass call.
        if (formView != null) {
            formView.onPause();
        }
        SAds.pause();
        super.onPause();

    }

    @Override
    public void onDestroy() {
        if (formView != null) {
            // The form state is saved before the view is destroyed.
            formView.saveFormState();
            formView.destroy();
        }
        SAds.destroy();
        LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).unregisterReceiver(refreshReceiver);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (formView != null) {
            // Read back in onCreate, where it replaces the whole behaviour run.
            outState.putSerializable(FORM_VIEW_STATE_KEY, formView.getState());
        }
        super.onSaveInstanceState(outState);
    }

    /*
    Access detail info/settings about app(banner, interstitial)
     */
    private void showAd(View view) {
        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
        Config config = SnappiiApplication.getConfig();
        // No ads show when config is missing or ad removal has been purchased.
        if (config == null || PurchaseHelper.isAdRemovePurchased()) {
            return;
        }
        InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings();
        //show interstitial ad
        if (interstitialAdSettings != null && interstitialAdSettings.getRandomBound() > 0) {
            int adBoundsCount = snappiiApplication.getAdBoundsCount();
            if (adBoundsCount >= interstitialAdSettings.getRandomBound()) {
                SAds.showInterstitial(getActivity(), interstitialAdSettings.getAdUnitId());
                Log.d(TAG, "Ad show: " + adBoundsCount + " : " + formView.getControl().toString());
                snappiiApplication.setAdBoundsCount(0);
            }
        }
        //show banner ad
        AdSettings adSettings = formView.getControl().getAdSettings();
        if (adSettings != null && adSettings.isShowFixedBannerAd()) {
            LinearLayout layout;
            if ("bottom".equals(adSettings.getFixedPosition())) {
                layout = (LinearLayout) view.findViewById(R.id.ad_bottom);
            } else {
                layout = (LinearLayout) view.findViewById(R.id.ad_top);
            }
            SAds.showBanner(layout, adSettings.getAdUnitId());
        }

    }

    /*
    Handling events for main bar/custom bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // null means "not handled here", so such items fall through to the superclass.
        Boolean result = null;
        // The home arrow navigates back through the form, like a back press that FormView does not
        // consume.
        if (item.getItemId() == android.R.id.home) {
            formView.goBack(false);
            //action bar back button pressed
            result = true;
        } else if (item.getGroupId() == CUSTOM_MENU_GROUP) {
            Runnable action = customMenuItemsActions.get(item.getItemId());
            if (action != null) {
                action.run();
            }
            result = true;
        } else if (item.getGroupId() == FRAGMENT_MENU_GROUP) {
            // An unknown id in this group leaves result null and falls through to the superclass.
            switch (item.getItemId()) {
                //standard Snappii menu options
                case SUBMIT_MENU_ITEM:
                    formView.formSubmit();
                    result = true;
                    break;
                case CLEAR_MENU_ITEM:
                    // Clear and Reset also discard saved data after changing the fields, unlike
                    // Save and Submit.
                    formView.formClear(true);
                    formView.resetSavedData();
                    result = true;
                    break;
                case SAVE_MENU_ITEM:
                    formView.formSave();
                    result = true;
                    break;
                case RESET_MENU_ITEM:
                    formView.reset(true);
                    formView.resetSavedData();
                    result = true;
                    break;
            }
        }

        if (result == null) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /*
    prepare custom and standard options menu to user(submit, clear, save, reset)
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Custom items are built first, then standard ones; each filler removes its own group
        // first, so repeated prepares do not duplicate items.
        fillCustomMenuItems(menu);
        fillStandardMenuItems(menu);
    }

    /*
    fill bar with custom menu options
     */
    private void fillCustomMenuItems(Menu menu) {
        // Ids restart from the 1001 seed on each rebuild; a submenu holder consumes an id but gets
        // no action, and only leaf items are mapped.
        customMenuItemsActions.clear();
        Utils.Sequence sequence = new Utils.Sequence(MIN_CUSTOM_MENU_ITEM_ID);   //avoid id collision with other submenus
        // Removing the group drops the custom options added on the previous prepare before new
        // ones are created.
        menu.removeGroup(CUSTOM_MENU_GROUP);

        for (CustomMenuItem customItem : customMenuItems) {
            if (customItem.subMenu.isEmpty()) {
                int index = sequence.next();
                createMenuOption(menu, CUSTOM_MENU_GROUP, index, customItem.title, customItem.icon);
                customMenuItemsActions.put(index, customItem.action);
            } else {
                MenuItem subMenuHolder = createMenuSubMenuHolder(menu, CUSTOM_MENU_GROUP, sequence.next(), customItem.title, customItem.icon);
                for (CustomMenuItem customSubMenuItem : customItem.subMenu) {
                    int index = sequence.next();
                    createMenuOption(subMenuHolder.getSubMenu(), CUSTOM_MENU_GROUP, index, customSubMenuItem.title, customSubMenuItem.icon);
                    customMenuItemsActions.put(index, customSubMenuItem.action);
                }
            }
        }
    }

    /*
    prepare white bar with standard Snappii menu options(submit, clear, save, reset)
     */
    private void fillStandardMenuItems(Menu menu) {
        // The standard items are removed and recomputed from scratch on each prepare.
        menu.removeGroup(FRAGMENT_MENU_GROUP);

        boolean needSubmitItem = false;
        boolean needSaveItem = false;
        boolean needClearItem = false;
        boolean needResetItem = false;

        // Localized titles with English defaults; the Submit title may be overridden below by the
        // control's label.
        String saveItemTitle = Utils.getLocalString("saveButton", "Save");
        String clearItemTitle = Utils.getLocalString("clearButton", "Clear");
        String submitItemTitle = Utils.getLocalString("submitButton", "Submit");
        String resetItemTitle = Utils.getLocalString("resetButton", "Reset");

        // do not add submit button for custom form for advanced list view
        if (formView.getType() == FormView.Type.ADVANCED_LIST_CUSTOM_FORM || formView.getControl() instanceof AdvancedControl) {
            needSaveItem = true;
            needClearItem = true;
        } else {
            // PDF forms show Submit unless being edited for document upload, where Save replaces
            // it; Clear and Reset follow the PDF control's own switches.
            if (PdfFormControl.isPdfFormControl(formView.getControl())) {
                PdfFormControl pdfControl = PdfFormControl.getPdfControl(formView.getControl());
                FormManager.NavigationAction actionTo = (FormManager.NavigationAction) getArguments().get(ACTION_TO);
                if (actionTo != FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
                    needSubmitItem = true;
                    if (StringUtils.isNotBlank(pdfControl.getSubmitButtonLabel())) {
                        submitItemTitle = pdfControl.getSubmitButtonLabel();
                    }
                } else {
                    needSaveItem = true;
                }
                needClearItem = pdfControl.isShowClearButton();
                needResetItem = pdfControl.isShowResetButton();

            } else if (formView.getControl() instanceof UniversalFormControl) {
                UniversalFormControl formButton = (UniversalFormControl) formView.getControl();
                // Calculator forms show only Clear.
                if (formButton.isCalculator()) {
                    needClearItem = true;
                } else {
                    if (formButton.isShowSubmitButton()) {
                        // Submit shows on every page if configured, otherwise only on the last;
                        // onChangeTitle invalidates the menu so this is re-evaluated after page
                        // changes, and for example 3 pages on page 1 gives no Submit.
                        needSubmitItem = formButton.isSubmitButtonOnEachPage() || isOnLastPage();
                        if (StringUtils.isNotBlank(formButton.getSubmitButtonLabel())) {
                            submitItemTitle = formButton.getSubmitButtonLabel();
                        }
                    }
                    needClearItem = formButton.isShowClearButton();
                    needResetItem = formButton.isShowResetButton();
                }
            } else if (formView.getControl() instanceof TableInput) {
                // Table inputs show Save, with Clear and Reset set by their own switches.
                TableInput tableInput = (TableInput) formView.getControl();
                needSaveItem = true;
                needClearItem = tableInput.isShowClearButton();
                needResetItem = tableInput.isShowResetButton();
            } else if (TableSelectionControl.isTableSelectionControl(formView.getControl())) {
                needSaveItem = true;
                needClearItem = true;
            }
        }

        // Items are added in this order: Save, Clear, Submit, Reset.
        if (needSaveItem) {
            createMenuOption(menu, FRAGMENT_MENU_GROUP, SAVE_MENU_ITEM, saveItemTitle, null);
        }
        if (needClearItem) {
            createMenuOption(menu, FRAGMENT_MENU_GROUP, CLEAR_MENU_ITEM, clearItemTitle, null);
        }
        if (needSubmitItem) {
            createMenuOption(menu, FRAGMENT_MENU_GROUP, SUBMIT_MENU_ITEM, submitItemTitle, null);
        }
        if (needResetItem) {
            createMenuOption(menu, FRAGMENT_MENU_GROUP, RESET_MENU_ITEM, resetItemTitle, null);
        }
    }

    /*
    Create SubMenu for menu bar
     */
    private MenuItem createMenuSubMenuHolder(Menu menu, int groupId, int itemId, String text, Drawable icon) {
        // Inflates a stub menu and picks the item whose id is submenu_stub; the loop keeps the
        // last match it finds.
        getActivity().getMenuInflater().inflate(R.menu.action_bar_submenu_stub, menu);
        MenuItem subMenuHolder = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.submenu_stub) {
                subMenuHolder = menu.getItem(i);
            }
        }

        // A title makes the holder show with text; without one it shows as an icon-only action.
        if (StringUtils.isNotBlank(text)) {
            subMenuHolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            subMenuHolder.setTitle(text);
        } else {
            subMenuHolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (icon != null) {
            subMenuHolder.setIcon(icon);
        }
        return subMenuHolder;
    }

    /*
    Create menu option - text and image
     */
    private MenuItem createMenuOption(Menu menu, int groupId, int itemId, String text, Drawable icon) {
        // All options use order 0.
        MenuItem item = menu.add(groupId, itemId, 0, text);

        // A blank text still adds the item, shown as an always-visible action without text.
        if (StringUtils.isNotBlank(text)) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item.setTitle(text);
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (icon != null) {
            item.setIcon(icon);
        }

        return item;
    }

    /**
     * currentPage is compared zero-based with the page count, and null pages count as the last
     * page; for example, 4 pages with current page 3 gives true.
     */
    private boolean isOnLastPage() {
        List<List<SnappiiButton>> pages = formView.getControl().getPages();
        int currentPage = formView.getCurrentPage();
        return pages == null || currentPage == pages.size() - 1;
    }

    /**
     * Passes true along with the executor to FormView.saveFormData.
     */
    public void saveFormData(Executor executor) {
        formView.saveFormData(executor, true);
    }

    @Override
    public void needLogin() {
        // Form data is written to the database before the login flow starts.
        formView.storeFormDataToDatabase();

        Config config = SnappiiApplication.getConfig();
        // With no default login form, a LoginFragment dialog opens and reports back through
        // onLogin; otherwise the login form is pushed and the submit is resumed in
        // onActivityCreated.
        if (StringUtils.isBlank(config.getDefaultLoginFormId())) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setLoginListener(this);
            loginFragment.show(ft, "dialog");
        } else {
            SnappiiApplication.getInstance().setSubmitAfterLogin(true);
            SFormValue value = new SFormValue(config.getDefaultLoginFormId());
            SnappiiApplication.getFormManager().pushForm(value);
        }

    }

    @Override
    public void downloadStarted() {

    }

    @Override
    public void downloadFinished(boolean success) {

    }

    @Override
    public void onChangeTitle() {
        // Guards against a detached fragment, since the title can change after the activity is
        // gone.
        if (getActivity() != null) {
            final ActionBar actionBar = (ActionBar) getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(formView.getTitle());

                SnappiiButton control = formView.getControl();
                if (control instanceof UniversalFormControl) {
                    UniversalFormControl formControl = (UniversalFormControl) control;
                    // Forms that show Submit only on the last page need the menu re-prepared so
                    // Submit can appear or disappear.
                    if (!formControl.isSubmitButtonOnEachPage()) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }
        }
    }

    @Override
    public void onLogin(UserLoginInfo loginInfo) {
        // After a successful login, and likewise after a signup, the app is marked for restart and
        // the form is submitted again.
        SnappiiApplication.getInstance().setNeedAppRestart(true);
        formView.formSubmit();
    }

    @Override
    public void onSignup(UserLoginInfo signupInfo) {
        SnappiiApplication.getInstance().setNeedAppRestart(true);
        formView.formSubmit();
    }

    /**
     * Returns true when the back press is consumed, either by FormView itself or by navigating
     * back when the tab holds more than one form; false lets the host handle it.
     */
    public boolean goBack() {
        boolean result;
        if (formView != null && formView.onBackButtonPressed()) {
            result = true;
        } else {
            result = false;
            int tab = SnappiiApplication.getFormManager().getCurrentTabSize();
            if (tab > 1) {
                formView.goBack(false);
                result = true;
            }
        }
        return result;
    }

    /*
    addition custom menu option to current
     */
    @Override
    public void addCustomMenuItem(CustomMenuItem item) {
        // invalidateOptionsMenu triggers onPrepareOptionsMenu, which rebuilds the custom items
        // from this list.
        customMenuItems.add(item);
        getActivity().invalidateOptionsMenu();
    }

    /*
    addition custom menu options to current
     */
    @Override
    public void addCustomMenuItems(List<CustomMenuItem> items) {
        customMenuItems.addAll(items);
        getActivity().invalidateOptionsMenu();
    }

    /*
    remove all custom menu option from current
     */
    @Override
    public void clearAllCustomMenuItems() {
        // The menu is invalidated only if something was actually removed.
        if (!customMenuItems.isEmpty()) {
            customMenuItems.clear();
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Refreshes the form when REFRESH_ACTION arrives, as long as formView was built.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(REFRESH_ACTION)) {
                if (formView != null) {
                    formView.refresh();
                }
            }
        }
    }
}
