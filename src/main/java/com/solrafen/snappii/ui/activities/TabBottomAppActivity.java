/*
 * Hosts a config-driven app in a bottom tab bar and drives its start-up. A fresh start runs
 * startApp, which shows a loading dialog, loads localization strings and takes the app identity
 * from the current app or the intent extras. downloadApp then obtains a Config from the server (in
 * preview), or from the newer of the bundled asset config and the copy stored in preferences.
 * onConfigLoaded publishes the config, sets up in-app purchases and loads fonts, and onFontsLoaded
 * may check the server for a newer config before renderApp builds the tabs. A restored instance
 * skips loading: it reads its State and calls renderApp(true) on the static config that
 * SnappiiApplication still holds, with tab content and form stacks owned by the shared form
 * manager.
 */
package com.solrafen.snappii.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.api.JsApi;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.audio.AudioController;
import com.solrafen.snappii.audio.PlaybackSession;
import com.solrafen.snappii.broadcastreceiver.NavigationBroadcastReceiver;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.PoweredByControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceType;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.iap.IabResult;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.preview.SnappiiNativeActivity;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.listeners.STabActionFactory;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.RatePopupReminder;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SWebView;
import com.solrafen.snappii.ui.view.SignUpPopupReminder;
import com.solrafen.snappii.ui.view.styled.SplashScreenDialog;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.GetLocalizationTask;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.PreferencesListener;
import com.solrafen.snappii.utils.StartupManager;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.acra.ACRA;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The fields listed in State are carried across recreation: getState is written into the Bundle by
 * onSaveInstanceState, and loadState reads it back in onCreate.
 */
public class TabBottomAppActivity extends Activity implements TabHost.OnTabChangeListener, HasSerializableState
{
    private static final String TAG = TabBottomAppActivity.class.getName();

    /**
     * Beyond this many visible tabs, renderApp keeps the first MAX_TAB_COUNT - 1 tabs and adds a
     * "more" tab that holds the rest, so the bar shows exactly five. For example, with 7 visible
     * tabs, tabs 0–3 stay in the bar and tabs 4–6 move to the more tab.
     */
    private static final int MAX_TAB_COUNT = 5;
    /**
     * Length of the window, in milliseconds, in which a second back press in preview mode leaves
     * for the app list (see exitToAppList).
     */
    private static final int DOUBLE_BACK_PRESS_DELAY_IN_MILISECONDS = 2000;

    public static final String DATA_RECOVERING_PREFERENCES = "data_recovering";

    /**
     * Key for the config JSON in the "appconfig" preferences. It is always written together with
     * CONFIG_VERSION_SETTINGS_KEY by writeConfigToSettings.
     */
    public static final String CONFIG_SETTINGS_KEY = "config";

    /**
     * Integer app version of the stored config. A missing value reads as -1, which downloadApp
     * treats as "nothing stored" when comparing it with the asset config version.
     */
    public static final String CONFIG_VERSION_SETTINGS_KEY = "configVersion";

    public static final String RECOVERING_ERROR_COUNT_SETTINGS_KEY = "recovering_error_count";

    public static final String RECOVERED_SETTINGS_KEY = "recovered";

    /**
     * Bundle key under which onSaveInstanceState stores the State snapshot and onCreate reads it
     * back.
     */
    private static final String STATE_KEY = TabBottomAppActivity.class.getSimpleName() + "_state";

    public static final int MAX_RECOVERING_TRIES_COUNT = 5;
    /**
     * Keeps ConnectionReceiver.wasOffline across recreation, so the "connected" toast still
     * appears if the connection returned while the activity was being rebuilt.
     */
    private static final String WAS_OFFLINE_KEY = "was_offline";
    /**
     * Stays null until initPurchase finds a purchase config. onActivityResult null-checks it, but
     * updatePurchaseInfo assumes it has been set.
     */
    private PurchaseHelper purchaseHelper;

    protected TabHost tabHost;
    /**
     * True until the first onFontsLoaded finishes. While true, that method may check the server
     * for a newer config. It is saved in State, so a recreated activity does not check again.
     */
    boolean firstStart = true;
    private Integer appId;
    private String appName;
    private String appVersion;
    private String itunesVersion;
    private String appVersionMinor;
    /**
     * Set only when the "isFinished" extra is the string "true". It is passed unchanged to the
     * server config requests.
     */
    private boolean isFinished;
    /**
     * Cleared while a restored instance rebuilds its tabs. Adding tabs fires onTabChanged, and
     * this flag stops that from logging a tab click or switching the form manager's tab.
     */
    private boolean notifyTabChanged = true;
    /**
     * Control id of the last tab the user touched. A second touch on the same tab resets that
     * tab's current form.
     */
    private String prevTabId;
    /**
     * Holds the single loading dialog (progress or splash). destroyDialog dismisses it and sets it
     * back to null so showLoadingDialog can create a new one.
     */
    private Dialog dialog;
    private ConnectionReceiver connectionReceiver;
    private TabsVisibilityManager tabsVisibilityManager;
    private PreferencesDelegate preferencesDelegate;
    /**
     * Id of the tab last reported to onTabChanged. renderApp re-selects it after rebuilding the
     * tabs, and updateMenu uses it to ask the form manager about the first form.
     */
    private String currentTab;

    private NavigationBroadcastReceiver broadcastReceiver;
    /**
     * Set by the first back press in preview mode and cleared by a delayed Runnable after
     * DOUBLE_BACK_PRESS_DELAY_IN_MILISECONDS.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Serializable snapshot of the activity's app identity and tab fields. getState copies every
     * field into it and loadState copies every field back.
     */
    public static class State implements Serializable
    {
        Integer appId;
        String appName;
        String appVersion;
        String appVersionMinor;
        String currentTab;
        boolean firstStart;
        boolean isFinished;
        String itunesVersion;
        String prevTabId;
    }

    /**
     * Created in onCreate and destroyed in onDestroy. It serves localization loading, config
     * requests and custom start-up handling.
     */
    private NewSnappiiRequestor requestor;

    /**
     * A null savedInstanceState means a fresh launch that loads everything. Otherwise the saved
     * State is applied and the tabs are rebuilt from the config already held in memory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_fragment_layout);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // The listener is set before setup() so the tab changes caused by later addTab calls reach
        // onTabChanged.
        tabHost.setOnTabChangedListener(this);
        tabHost.setup();
        preferencesDelegate = PreferencesDelegate.getInstance();
        requestor = new NewSnappiiRequestor(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        // Created before either branch: the restore path writes its wasOffline flag, and onResume
        // registers it in both cases.
        connectionReceiver = new ConnectionReceiver();

        // startApp works asynchronously, so an exception caught here comes only from its
        // synchronous part. It is logged, and the activity stays open with whatever dialog was
        // already shown.
        if (savedInstanceState == null)
        {
            try
            {
                startApp();
            }
            catch (Exception exc)
            {
                Log.e(TAG, "App activity: AppVersion=" + appVersion + "; AppName=" + appName, exc);
            }
        }
        else
        {
            // The first addTab during rendering selects tab 0 and fires onTabChanged. Muting it
            // keeps the restored form manager tab unchanged until renderApp re-selects the saved
            // currentTab.
            notifyTabChanged = false;

            loadState(savedInstanceState.getSerializable(STATE_KEY));

            // If the process was killed, the static config is gone while the saved State remains.
            // The user is then sent back to the splash screen rather than rendering without a
            // config.
            if (checkConfigAndGoodbye())
            {
                return;
            }

            renderApp(true);
            notifyTabChanged = true;

            // The flag is restored after rendering, so the next connectivity broadcast can still
            // announce a reconnection.
            connectionReceiver.wasOffline = savedInstanceState.getBoolean(WAS_OFFLINE_KEY, false);
        }
        // Built last, so it exists before onResume registers it with LocalBroadcastManager.
        broadcastReceiver = new NavigationBroadcastReceiver(this);
    }

    /**
     * Returns true when there is no config in memory. In that case it starts SplashScreen with
     * CLEAR_TOP | NEW_TASK and finishes this activity, and the caller must stop its own work.
     */
    private boolean checkConfigAndGoodbye()
    {
	    boolean goodbye = false;
	    if( SnappiiApplication.getConfig() == null )
	    {
            Log.e( TAG, "Config is null. Goodbye" );

	        Intent restartIntent = new Intent(this, SplashScreen.class );
	        restartIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
	        startActivity( restartIntent );
	        finish();
	        goodbye = true;
	    }
	    return goodbye;
    }

    /**
     * Consumes the user-changed and location-changed flags set elsewhere. If either is set, the
     * cached data sources are cleared and refresh relaunches the activity. It then registers the
     * two receivers that onPause unregisters.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        boolean isUserChanged = PreferencesListener.getInstance().isUserChanged();
        boolean isLocationChanged = PreferencesListener.getInstance().isLocationChanged();
        // Both flags are read before either is cleared, so a change to only one still forces a
        // refresh.
        boolean needRefresh = isUserChanged | isLocationChanged;
        // The flags are cleared before refresh starts the new instance, so the relaunched activity
        // does not see them and refresh again.
        PreferencesListener.getInstance().setUserChanged(false);
        PreferencesListener.getInstance().setLocationChanged(false);
        if (needRefresh)
        {
            DataSourceManager.getInstance().clearCache();
            refresh();
        }

        // The form manager is told that this activity is current, so forms pushed later attach to
        // the instance now in front.
        SnappiiApplication.getFormManager().setActivity(this);

        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
        // once and shows the offline toast on every resume while offline.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver( broadcastReceiver,new IntentFilter("com.solrafen.snappii.SNAPPII_ACTION"));
    }

    /**
     * Rebuilds the tabs without re-selecting a tab: clearing currentTab leaves the first added tab
     * selected. Login and logout call this because the user type may change which tabs are
     * visible.
     */
    public void renderApp()
    {
        currentTab = "";
	    renderApp(false);
    }
    /**
	 * <p>Update application by configuration</p>
	 *
	 * Restore tab and forms stack depending on current user settings and application configuration
	 * @param fromRestoredState - rendering operation performed from state restoring
	 */
	public void renderApp(boolean fromRestoredState)
    {
        // The preferences listener is started before the user login info is read and the tab
        // filter is applied.
        PreferencesListener.getInstance().init();
        LoginUtils.getUserLoginInfo(this);
        Config config = SnappiiApplication.getConfig();
        // Rebuilt from the current config on every render, since the config may have been
        // replaced. getTabsVisibleByFormula reads this instance.
        tabsVisibilityManager = new TabsVisibilityManager(config.getTabs());

        // The user type used for filtering stays "anonymous" unless the stored user info reports a
        // different type.
        String userType = "anonymous";
        if (!"anonymous".equals(SnappiiApplication.getInstance().getUserInfo().getUserType()))
        {
            userType = SnappiiApplication.getInstance().getUserInfo().getUserType();
        }

        try
        {
            // Looked up only for the device log line below. A lookup failure is logged and
            // rendering goes on.
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            Log.i(TAG, "Device: " + Build.MODEL + ", OS Version: " + Build.VERSION.RELEASE+ ", Uid: " + applicationInfo.uid + ", screenW: " + config.getScreenWidth() + ", screenH: " + config.getScreenHeight());
        }
        catch (Exception exc)
        {
        	Log.e(TAG, exc.getMessage(), exc);
        }

        // All tabs are removed first, so calling renderApp again rebuilds the bar instead of
        // adding duplicates.
        tabHost.clearAllTabs();
        List<SnappiiButton> allTabs = config.getTabs();
        final String finalUserType = userType;
        List<SnappiiButton> availableTabs = new ArrayList<SnappiiButton>();
        //Filter tabs by formula visibility or by user type
        Map<String, Boolean> visibilityByFormula = getTabsVisibleByFormula(allTabs);
        // A formula result for a tab always wins. Without one, a PoweredByControl is always shown,
        // and any other tab is shown only if it has allowed user types that include the current
        // type. For example, a tab with no formula and null allowed types is hidden.
        for (SnappiiButton tab : allTabs)
        {
            String tabId = tab.getControlId();
            boolean isVisible;
            if (visibilityByFormula.containsKey(tabId))
            {
                isVisible = visibilityByFormula.get(tabId);
            }
            else
            {
                UserTypeSettings allowedUserTypes = tab.getAllowedUserTypes();
                isVisible = (tab instanceof PoweredByControl) || (allowedUserTypes != null && allowedUserTypes.isTypeAllowed(finalUserType));
            }

            if (isVisible)
            {
                availableTabs.add(tab);
            }
        }

        // A fresh render discards the form manager's tabs. A restored render keeps the existing
        // form stacks and only adds tabs the manager does not know yet.
        if (!fromRestoredState)
        {
            SnappiiApplication.getFormManager().resetTabs();
        }
        for (SnappiiButton tab : availableTabs)
        {
            if (!SnappiiApplication.getFormManager().containsTab(tab.getControlId()))
            {
                SnappiiApplication.getFormManager().addTab(tab);
            }
        }

        // Copied before any addTab call, because adding the first tab fires onTabChanged, which
        // overwrites currentTab.
        String selectedTab = currentTab;
		int tabCount = availableTabs.size();
		// Overflow handling: the tabs from index MAX_TAB_COUNT - 1 onward move into the
		// MoreTabControl, and the more-tab button takes their place at the end of the bar.
		if( tabCount > MAX_TAB_COUNT )
		{
			SnappiiButton showMoreTab = (SnappiiButton) config.getControlById("more-tab-button");
			MoreTabControl moreTabControl = (MoreTabControl) config.getControlById("more-tab-control");
			List<SnappiiButton> tabOnMoreTab = new ArrayList<SnappiiButton>();
			// Each moved tab is also registered in the config's control map, so it can still be
			// looked up by id after it leaves the bar. The loop starts at index 4, which leaves
			// room for the more button as the fifth entry.
			for (int index = MAX_TAB_COUNT - 1; index < tabCount; index++) {
				tabOnMoreTab.add(availableTabs.get(index));
				config.addControlToControlMap(availableTabs.get(index));
			}
			moreTabControl.setControls(tabOnMoreTab);

			// The moved tabs were already added to the form manager above, so only the bar list
			// loses them.
			availableTabs.removeAll(tabOnMoreTab);
			showMoreTab.setControl(moreTabControl);
			availableTabs.add(showMoreTab);
			if( !fromRestoredState )
			{
				// On a restored render the more tab is not added again, because the form manager
				// kept the one from the first render.
				SnappiiApplication.getFormManager().addTab(showMoreTab);
			}
		}

        // An empty list means no tab passed the filter. A toast is shown, and no tab views, touch
        // handlers or start-up handling are set up.
        if (availableTabs == null || availableTabs.isEmpty())
        {
            Toast.makeText(this, "There is no available content for you", Toast.LENGTH_LONG).show();
        }
        else
        {
            for (SnappiiButton tab : availableTabs)
            {
                try
                {
                    // Each tab is built in its own try, so one bad tab is logged and skipped and
                    // the others are still added.
                    TabHost.TabSpec spec = makeNewTabSpec(tab);
                    tabHost.addTab(spec);
                }
                catch (Exception exc)
                {
                    Log.e(TAG, "On render tab: " + tab.getName() + ", "+ tab.getName(), exc);
                }
            }

            TabWidget tabWidget = tabHost.getTabWidget();

            Iterator<SnappiiButton> availableTabsIterator = availableTabs.iterator();
            // Widget children are matched to availableTabs by index, and each indicator view is
            // tagged with its control id. The touch handler and onTabChanged(View) later read that
            // tag.
            for (int i = 0; i < tabWidget.getChildCount(); i++)
            {
                View v = tabWidget.getChildAt(i);

                SnappiiButton tab = availableTabs.get(i);
                v.setTag(tab.getControlId());
                // On finger-up, a touch on the tab already recorded in prevTabId hides the
                // keyboard and resets that tab's current form. The touch is then recorded, and any
                // custom tab action runs through onTabChanged(View).
                v.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            if(v.getTag().equals(prevTabId))
                            {
                    			hideKeyboard(getCurrentFocus());
                    			SnappiiApplication.getFormManager().resetCurrentForm();
                            }
                            prevTabId = v.getTag().toString();
                            onTabChanged(v);
                        }

                        // Returning false leaves the touch unconsumed, so TabHost still performs
                        // the normal tab switch and the String onTabChanged still fires.
                        return false;
                    }
                });
            }

            // Defaults to the first tab, so a later touch on the tab shown at start counts as a
            // repeat touch and resets its form.
            if (StringUtils.isEmpty(prevTabId))
            {
                prevTabId = tabWidget.getChildAt(0).getTag().toString();
            }

            //Restore tab
            if( StringUtils.isNotEmpty(selectedTab) )
            {
            	tabHost.setCurrentTabByTag(selectedTab);
            }
            // Custom start-up intents are handled only after the tabs exist, so the start-up
            // handling can use them.
            if (StartupManager.isCustomStartup(getIntent())) {
                StartupManager.doStartup(this, getIntent(), requestor);
            }
        }

        // The base layout background comes from the config; saveColorSetting stores the same color
        // in preferences.
        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.base_layout);
        baseLayout.setBackgroundColor(config.getBackgroundColor().toColor());

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.show();
        }

        // Flags raised while rendering are consumed here. Unlike onResume, this only clears the
        // data source cache and does not relaunch the activity.
        boolean isUserChanged = PreferencesListener.getInstance().isUserChanged();
        boolean isLocationChanged = PreferencesListener.getInstance().isLocationChanged();
        PreferencesListener.getInstance().setUserChanged(false);
        PreferencesListener.getInstance().setLocationChanged(false);
        if (isUserChanged || isLocationChanged)
        {
            DataSourceManager.getInstance().clearCache();
        }
	}

    /**
     * Enables the visibility manager and recalculates every tab. The returned map holds only the
     * (tab id, visible) pairs reported through the listener before recalculateAll returns. Tabs
     * with no entry are filtered by user type in renderApp.
     */
    private HashMap<String,Boolean> getTabsVisibleByFormula(List<SnappiiButton> tabs)
    {

        Log.d(TAG, "Enter getTabsVisibleByFormula");
        final HashMap<String,Boolean> result = new HashMap<String, Boolean>();
        // The listener replaces any earlier one, so the results of this call go into this call's
        // map.
        tabsVisibilityManager.setListener(new TabsVisibilityManager.Listener()
        {
            @Override
            public void showRecalculated(String tabId, boolean isVisible)
            {
                Log.d(TAG, "getTabsVisibleByFormula  "+tabId+"  "+ isVisible);
                result.put(tabId, isVisible);
            }
        }
        );
        tabsVisibilityManager.setEnabled(true);
        tabsVisibilityManager.recalculateAll();
        return result;
    }

	/**
	 * Builds the TabHost entry for one button. The spec's tag is the button's control id, which
	 * setCurrentTabByTag, selectTab and the touch handler rely on.
	 */
	private TabHost.TabSpec makeNewTabSpec(SnappiiButton tab)
	{
		TabHost.TabSpec spec = tabHost.newTabSpec(tab.getControlId());
		// Every tab returns the same shared tabcontent view, so switching tabs does not swap
		// content views here; the form manager is told about the switch in onTabChanged.
		spec.setContent(new TabHost.TabContentFactory()
		{
		    public View createTabContent(String tag)
		    {
		        return findViewById(android.R.id.tabcontent);
		    }
		});
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.tab_title);
		// The name is HTML-decoded twice, so doubly escaped text comes out plain. For example,
		// "&amp;amp;" becomes "&amp;" and then "&".
		title.setText(Html.fromHtml(Html.fromHtml(tab.getName()).toString()));
		title.setTypeface(StylingUtils.getTypeFaceOneOf(tab.getCustomFontName()));

		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
		DrawableManager dm = SnappiiApplication.getInstance().getDrawableManager();
		// The icon is handed to the drawable manager with the image view and is set on the view
		// once fetched, not before this method returns.
		dm.fetchDrawableOnThread(tab.getImageUrl(), icon);

		spec.setIndicator(tabIndicator);
		return spec;
	}

	/**
	 * With a null view (nothing focused) it does nothing. Otherwise it hides the soft keyboard for
	 * that view's window and drops the focus.
	 */
	public void hideKeyboard(View view)
	{
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
		}
	}

    /**
     * Saves the State snapshot and the offline flag, which onCreate reads back through STATE_KEY
     * and WAS_OFFLINE_KEY.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY, getState());
        outState.putBoolean(WAS_OFFLINE_KEY, connectionReceiver.wasOffline);
    }

    /**
     * Use FormFragment.sendActivityResults() instead.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Deprecated
    public void forceSendActivityResults()
    {
        Fragment fragment = getFragmentManager().findFragmentByTag("mainFragment");
        if (fragment instanceof FormFragment)
        {
            ((FormFragment) fragment).sendActivityResults();
        }
    }

    /**
     * Undoes both registrations made in onResume and pauses any audio that is playing. A second
     * unregister of the local receiver is ignored by LocalBroadcastManager.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        PlaybackSession current = AudioController.getInstance(this).getCurrentPlaying();
        if ( current != null )
        {
            current.pause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Location updates are stopped and the loading dialog is dismissed before the window goes
     * away. The requestor is released too.
     */
    @Override
    protected void onDestroy()
    {
    	SnappiiApplication.getInstance().setLocationUpdateEnabled(false);
        destroyDialog();
        requestor.destroy();
        super.onDestroy();
    }

    /**
     * Back first pops the fragment back stack. With an empty stack, the main form fragment may
     * handle it; otherwise checkActivity applies the configured back button behaviour.
     */
    @Override
    public void onBackPressed()
    {
        if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStackImmediate();
        }
        else
        {
            //TODO check that there is no problem with fragment exists on loading dialog etc. It should have importance 'back' action, save result and so on.
            FormFragment fragment = (FormFragment) getFragmentManager().findFragmentByTag("mainFragment");
            // A missing main fragment, or goBack returning false, means there is no form history
            // left inside the current tab.
            if ((fragment == null) || !fragment.goBack())
            {
                checkActivity();
            }
        }
    }


    /**
     * Preview mode always gets the preview menu. Outside preview, the main menu is inflated only
     * once a config exists, so during loading the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        Config config = SnappiiApplication.getConfig();
        if (SnappiiApplication.getInstance().isPreview())
        {
            inflater.inflate(R.menu.main_menu_preview, menu);
            updateMenu(menu);
        }
        else if (config != null)
        {
            inflater.inflate(R.menu.main_menu, menu);
            updateMenu(menu);
        }

        return true;
    }

    /**
     * Every listed item is reported as handled. Unknown ids go to the superclass, and its answer
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId())
        {
            case R.id.refresh:
                refresh();
                break;
            case R.id.menu_settings: {
                try {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                } catch (Exception exc) {
                    Log.e(TAG, "Open settings dialog error", exc);
                }
                break;
            }
            // A config with a default login form opens that form on the form manager stack.
            // Otherwise a LoginFragment dialog opens, and a successful login re-renders the tabs
            // and the menu.
            case R.id.menu_login:
                Config config = SnappiiApplication.getConfig();
                if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                    SFormValue value = new SFormValue(config.getDefaultLoginFormId());
                    SnappiiApplication.getFormManager().pushForm(value);
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    LoginFragment loginFragment = new LoginFragment();
                    loginFragment.setLoginListener(new LoginListener() {
                        @Override
                        public void onLogin(UserLoginInfo userInfo) {
                            renderApp();
                            invalidateOptionsMenu();
                        }
                    });
                    loginFragment.show(ft, "user_info_fragment");
                }
                break;
            // After logout the tabs are rebuilt, because the user type changes which tabs are
            // visible.
            case R.id.menu_logout:
                LoginUtils.logout(false, this);
                renderApp();
                invalidateOptionsMenu();
                break;
            // The navigation receiver is unregistered before leaving, since showAppsList finishes
            // the activity.
            case R.id.menu_back_applist:
                if (broadcastReceiver != null) {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
                }
                showAppsList();
                break;
            // Takes a screenshot of the root view and sends a silent ACRA report with the app id
            // attached. Failures are only logged.
            case R.id.bug_report:
                try {
                    View mainLayout = findViewById(R.id.base_layout);
                    View rootLayout = mainLayout.getRootView();
                    ViewUtils.makeScreenShot(rootLayout);
                    ACRA.getErrorReporter().putCustomData("AppId", String.valueOf(SnappiiApplication.getConfig().getAppDbId()));
                    ACRA.getErrorReporter().handleSilentException(null);
                } catch (Exception exc) {
                    Log.e(TAG, "On bug report", exc);
                }
                break;
            // Clears every cache layer in turn: cached files, data source results, the image
            // loader's disk and memory caches, and formula results.
            case R.id.menu_clear_cache:
                SnappiiApplication.getInstance().getFileManager().clearCacheDirectory();
                DataSourceManager.getInstance().clearCache();
                ImageLoader.getInstance().clearDiscCache();
                ImageLoader.getInstance().clearMemoryCache();
                FormulasEngine.clearCache();
                Toast.makeText(this, "Cache was cleared", Toast.LENGTH_LONG).show();
                break;
            // The screenshot file is shared as image/png through a chooser, using a file Uri.
            case R.id.menu_screenshot:
                try {
                    View mainLayout = findViewById(R.id.base_layout);
                    View rootLayout = mainLayout.getRootView();
                    File screenshot = ViewUtils.makeScreenShot(rootLayout);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshot));
                    startActivity(Intent.createChooser(intent, "Share Screenshot"));
                } catch (Exception exc) {
                    Log.e(TAG, "On screenshot share", exc);
                }
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        	}

	    return isHandled;
	}

    /**
     * Leaves for the app list: cached files are removed, SnappiiNativeActivity is started, and the
     * static config is cleared. Any later restore of this activity therefore goes through
     * checkConfigAndGoodbye to the splash screen.
     */
    private void showAppsList()
    {
        SnappiiApplication.getInstance().getFileManager().clearCacheDirectory();

        Intent intentPreview = new Intent();
        intentPreview.setClass(this, SnappiiNativeActivity.class);
        startActivity(intentPreview);

        SnappiiApplication.setConfig(null);
        finish();
    }

	/**
	 * Restarts this activity with the extras that startApp reads when there is no current app, so
	 * the whole start-up sequence runs again. The navigation receiver is unregistered before the
	 * old instance finishes.
	 */
	public void refresh()
    {
        Log.i(TAG, "Refresh activity");
		try
        {
			if (broadcastReceiver != null)
				LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

			Config config = SnappiiApplication.getConfig();

			Intent intent = new Intent(this, TabBottomAppActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("appid", config.getAppDbId());
			bundle.putString("appname", config.getAppName());
			bundle.putString("isFinished", Boolean.toString(false));
			bundle.putString("appversion", config.getAppVersion());
			bundle.putString("itunesversion", "1.0.0");
			intent.putExtras(bundle);
			// CLEAR_TASK with NEW_TASK replaces the whole task, so the new instance gets a null
			// savedInstanceState and takes the fresh start path in onCreate.
			int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
			intent.addFlags(flags);
			startActivity(intent);
			finish();
		}
		catch (Exception exc)
		{
			Log.e(TAG, "On show favorites", exc);
		}
	}

	/**
	 * Results are routed in order: an ActivityResultBus registration first, then the PayPal code,
	 * then the JsApi codes to the shown web view's JsApi, then the purchase helper for code 5080
	 * only, and otherwise super. Exceptions are logged and not rethrown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    try
        {
		    SBundle bundleForActivity = ActivityResultBus.getInstance().getData(requestCode);
		    if (bundleForActivity != null)
            {
		        // The result is stored on the bus bundle registered for this request code rather
		        // than being dispatched here.
		        bundleForActivity.setResultCode(resultCode);
		        bundleForActivity.setData(data);
		    }
		    // PayPal payment result
		    else if (requestCode == 1488)
            {
		        String message = "";
		        switch (resultCode)
                {
		            case Activity.RESULT_OK:
		                SnappiiApplication.getInstance().getShoppingCart().clear();
		                message = Utils.getLocalString("paypalOrderSuccessMessage");
		                break;
		            case Activity.RESULT_CANCELED:
		                message = Utils.getLocalString("paypalOrderCancelledTitle");
		                break;
		            default:
                        break;
		        }

		        // Result codes other than OK and CANCELED leave the message empty, so no toast is
		        // shown.
		        if (StringUtils.isNotBlank(message))
		        {
		            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		        }
		    }
		    else if (JsApi.isJsApiRequest(requestCode))
		    {
		        // The first SWebView found anywhere in the window gets the result. With no web
		        // view, the result is dropped.
		        SWebView webView = findWebView(getWindow().getDecorView());
		        if (webView != null)
		        {
		            webView.getJsApi().onActivityResult(requestCode, resultCode, data);
		        }
		    }
            else
            {
		        boolean handled = false;
		        // handled stays false unless the purchase helper exists and accepts this request
		        // code. Unhandled results fall through to the superclass.
		        if (purchaseHelper != null && requestCode == 5080)
                {
		            handled = purchaseHelper.handleActivityResult(requestCode, resultCode, data);
		        }
		        if (!handled)
                {
		            super.onActivityResult(requestCode, resultCode, data);
		        }
		    }
	    }
	    catch (Exception exc)
        {
	    	Log.e(TAG, "OnActivityResult base activity", exc);
		}
	}

	/**
	 * Depth-first, pre-order search that returns the first SWebView met. A view that is not a
	 * ViewGroup gives zero loop iterations and null.
	 */
	private static SWebView findWebView(View view)
	{
		if (view instanceof SWebView)
		{
			return (SWebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			SWebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Sets localized titles on whichever items the inflated menu has, then sets visibility.
	 * Settings shows only on the first tab when the config allows it. Login and logout show only
	 * on the first tab, with the config flag set, while that tab is at its first form. Login
	 * applies to EMPTY_USER, logout to anyone else.
	 */
	private void updateMenu(Menu menu)
    {
		MenuItem loginMenuItem = menu.findItem(R.id.menu_login);
        if (loginMenuItem != null)
            loginMenuItem.setTitle(Utils.getLocalString("loginButton", "Login"));
		MenuItem logoutMenuItem = menu.findItem(R.id.menu_logout);
        if (logoutMenuItem != null)
            logoutMenuItem.setTitle(Utils.getLocalString("logoutButton", "Logout"));
		MenuItem settingsMenuItem = menu.findItem(R.id.menu_settings);
        if (settingsMenuItem != null)
            settingsMenuItem.setTitle(Utils.getLocalString("settingsButton", "Settings"));
		MenuItem clearCacheMenuItem = menu.findItem(R.id.menu_clear_cache);
        if (clearCacheMenuItem != null)
            clearCacheMenuItem.setTitle(Utils.getLocalString("clearCacheButton", "Clear Cache"));
		MenuItem backToAppList = menu.findItem(R.id.menu_back_applist);
        if (backToAppList != null)
            backToAppList.setTitle(Utils.getLocalString("backToSnappiiButton", "Back to App list"));
        MenuItem bugReport = menu.findItem(R.id.bug_report);
        if (bugReport != null)
            bugReport.setTitle(Utils.getLocalString("bugReportButton", "Bug Report"));
        MenuItem screenshot = menu.findItem(R.id.menu_screenshot);
        if(screenshot != null)
            screenshot.setTitle(Utils.getLocalString("screenshotButton", "Screenshot"));

		Config config = SnappiiApplication.getConfig();
		boolean firstTabSelected = tabHost.getCurrentTab() == 0;
		boolean showSettings = config != null && config.isShowSettingsButtonOnFirstTab();
		// For example, with the first tab at its first form and the flag on, an EMPTY_USER sees
		// Login and a logged-in user sees Logout. Once a second form has been pushed, both are
		// hidden.
		boolean showLogin = firstTabSelected &&  (config != null && config.isShowLoginButtonOnFirstTab())&& SnappiiApplication.getFormManager().isFirstFormForTab(currentTab);
		boolean userLogin = SnappiiApplication.getInstance().getUserInfo()!= UserLoginInfo.EMPTY_USER;
		settingsMenuItem.setVisible(firstTabSelected && showSettings);
		loginMenuItem.setVisible(showLogin && !userLogin);
        logoutMenuItem.setVisible(showLogin && userLogin);
	}

	/**
	 * The first press only arms the flag and shows a toast. A second press within 2000 ms opens
	 * the app list; otherwise the Handler clears the flag and the next press arms it again.
	 */
	private void exitToAppList()
    {
        if (doubleBackToExitPressedOnce)
        {
            showAppsList();
        }
        else
        {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
            // The Handler posts to the looper of the thread that calls it, so the reset runs on
            // the UI thread alongside onBackPressed.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    doubleBackToExitPressedOnce=false;
                }
            }, DOUBLE_BACK_PRESS_DELAY_IN_MILISECONDS);
        }
    }

	/**
	 * Applies the configured back button action once no form history is left. Only "Close the app"
	 * does anything: preview mode needs a double press, and otherwise the activity finishes. Any
	 * other value ignores the press. With no config the activity simply finishes.
	 */
	private void checkActivity()
	{
		if (SnappiiApplication.getConfig() != null)
		{
			String backAction = SnappiiApplication.getConfig().getBackButtonFunction();
	        // The reload flag is cleared first, so the next launch runs the online config check in
	        // onFontsLoaded again.
	        if ("Close the app".equals(backAction))
	        {
		        SnappiiApplication.getInstance().setReloadAfterConfigApply(false);

		        boolean isPreview = SnappiiApplication.getInstance().isPreview();
		        if (isPreview)
	        	{
		        	exitToAppList();
	        	}
		        else
		        {
		        	finish();
		        }
	        }
		}
		else
		{
			finish();
		}
	}

	/**
	 * Safe to call repeatedly: after the first call dialog is null and nothing happens.
	 */
	private void destroyDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Every field is copied, so the snapshot stays the same if the activity keeps changing
	 * afterwards.
	 */
	@Override
	public Serializable getState()
	{
		State state = new State();
		state.appId = appId;
		state.appName = appName;
		state.appVersion = appVersion;
		state.appVersionMinor = appVersionMinor;
		state.itunesVersion = itunesVersion;
		state.isFinished = isFinished;
		state.firstStart = firstStart;
		state.prevTabId = prevTabId;
        state.currentTab = currentTab;
		return state;
	}

	/**
	 * Anything that is not a State, including null when the Bundle has no entry, is ignored, and
	 * the fields keep their defaults.
	 */
	@Override
	public void loadState(Serializable state)
	{
		if (state instanceof State)
		{
			State currentState = (State) state;
			appId = currentState.appId;
			appName = currentState.appName;
			appVersion = currentState.appVersion;
			appVersionMinor = currentState.appVersionMinor;
			itunesVersion = currentState.itunesVersion;
			isFinished = currentState.isFinished;
			firstStart = currentState.firstStart;
			prevTabId = currentState.prevTabId;
            currentTab = currentState.currentTab;
		}
	}

    /**
     * Turns off the transition animation before a normal, non-restart start.
     */
    public void startApp()
    {
        overridePendingTransition(0, 0);
        startApp(false);
    }

    /**
     * Loading runs in stages: localization, then the config in downloadApp, then purchases and
     * fonts in onConfigLoaded, then onFontsLoaded. Each stage starts the next from its callback,
     * so this method returns before any of them finish.
     */
    public void startApp(final boolean isRestart)
    {
        PreferencesDelegate.resetCache();

        Log.i(TAG, "Start APP");

        // Restarts get a plain progress dialog. A normal start outside preview gets the splash
        // dialog.
        showLoadingDialog(isRestart);

        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();

        // App data is cleared before localization is fetched, so nothing from an earlier run mixes
        // with the newly loaded data.
        snappiiApplication.clearAppData();

        GetLocalizationTask.Callback localizationLoadingCallback = new GetLocalizationTask.Callback()
        {
            public void localizationLoaded(Map result)
            {
                // A null map means the localization load failed. The error dialog only offers a
                // way back to the app list, and the config is never loaded.
                if (result == null)
                {
                    errorDialog(new Exception("Loading error"));
                }
                else
                {
                    snappiiApplication.setLocalizationStrings(result);

                    Log.i(TAG, "Localization loaded");

                    Application app = snappiiApplication.getCurrentApp();
                    Bundle bundle = getIntent().getExtras();

                    // With no current app, the identity comes from the intent extras, the same
                    // keys that refresh writes. Otherwise it comes from the app object, with a
                    // fixed itunesVersion of "1.0.0".
                    if (app == null)
                    {
                        appId = bundle.getInt("appid");
                        appName = bundle.getString("appname");
                        appVersion = bundle.getString("appversion");
                        itunesVersion = bundle.getString("itunesversion");
                    }
                    else
                    {
                        appId = app.getId();
                        appName = app.getName();
                        appVersion = app.getVersion();
                        itunesVersion = "1.0.0";
                    }

                    // appVersionMinor is the third dot-separated part when appVersion has a dot
                    // after its first character. For example, "1.2.345" gives "345", while "7"
                    // stays "7". downloadApp sends it with preview config requests.
                    isFinished = "true".equals(bundle.getString("isFinished"));
                    appVersionMinor = appVersion;
                    if (appVersion.indexOf(".") > 0)
                    {
                        appVersionMinor = appVersion.split("\\.")[2];
                    }

                    ACRA.getErrorReporter().putCustomData("AppId", appId.toString());
                    ACRA.getErrorReporter().putCustomData("AppName", appName);
                    ACRA.getErrorReporter().putCustomData("AppVersion", appVersion);
                    // Runs only after the identity fields and the crash-report data are set,
                    // because downloadApp sends appId and the version fields to the server.
                    downloadApp();
                }
            }
        };

        Log.i(TAG, "Start localization loading");

        new GetLocalizationTask(this, SnappiiApplication.getInstance().isPreview(), isRestart, localizationLoadingCallback, requestor).execute();
    }

    /**
     * Called by TabHost for every tab switch, including the automatic selection when tabs are
     * added. It records the tab and refreshes the menu, since menu visibility depends on the
     * current tab.
     */
    @Override
    public void onTabChanged(String tabId) {
        hideKeyboard(getCurrentFocus());
        // When muted during a restore, the click is neither logged nor passed to the form manager,
        // so the restored form stack stays as it was.
        if (notifyTabChanged) {
            UserActivitySender.sendActivity("ClickedTabNative", tabId);
            SnappiiApplication.getFormManager().changeTab(tabId);
        }

        SnappiiApplication snappiiApp = SnappiiApplication.getInstance();
        InterstitialAdSettings adSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
        // onConfigLoaded resets the count to -1, so the automatic selection of the first tab
        // brings it to 0, and each later tab switch adds 1.
        if (adSettings != null && adSettings.isShowAdsOnTabs())
        {
            int adBoundsCount = snappiiApp.getAdBoundsCount();
            snappiiApp.setAdBoundsCount(++adBoundsCount);
        }

        // Set whether or not notifications are muted, so onSaveInstanceState and updateMenu always
        // see the tab that is shown.
        currentTab = tabId;
        invalidateOptionsMenu();
    }

    /**
     * Queries ownership of the configured monthly and yearly subscriptions and the ad-removal
     * product. The returned inventory is stored on the application and passed to
     * handler.onSuccess. With no purchase config nothing is queried, and the handler is never
     * called.
     */
    public void updatePurchaseInfo(final BaseAsyncHandler<PurchasesInfo> handler) {
        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        List<String> ownedItems = new ArrayList<String>();
        List<String> ownedSubscriptions = new ArrayList<String>();
        // Blank SKUs are skipped, so an empty config produces empty lists instead of empty ids.
        // The ad-removal id is checked with isNotEmpty, so a whitespace-only id is still queried.
        if (purchaseConfig != null) {
            String sku = purchaseConfig.getMonthlySubscription();
            if (StringUtils.isNotBlank(sku)) {
                ownedSubscriptions.add(sku);
            }
            sku = purchaseConfig.getYearlySubscription();
            if (StringUtils.isNotBlank(sku)) {
                ownedSubscriptions.add(sku);
            }
            sku = purchaseConfig.getAdRemovalProductId();
            if (StringUtils.isNotEmpty(sku)) {
                ownedItems.add(sku);
            }
            // The IabResult is only logged, and the listener stores and forwards whatever
            // inventory it receives.
            purchaseHelper.queryPurchasedAsync(ownedItems, ownedSubscriptions, new PurchaseHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, PurchasesInfo inv) {
                    Log.d(TAG, result.toString());
                    SnappiiApplication.getInstance().setPurchasesInfo(inv);
                    if (handler != null) {
                        handler.onSuccess(inv);
                    }
                }
            });
        }
    }

    public void hideKeyboard() {
        hideKeyboard(getCurrentFocus());
    }

    public PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    public void setPurchaseHelper(PurchaseHelper purchaseHelper) {
        this.purchaseHelper = purchaseHelper;
    }

    /**
     * The tag is the tab's control id, as set in makeNewTabSpec.
     */
    public void selectTab(String tabId) {
        tabHost.setCurrentTabByTag(tabId);
    }

    /**
     * Does nothing while a dialog is already showing, so nested loads share one dialog. A progress
     * dialog is used in preview or on restart, the splash dialog otherwise.
     */
    private void showLoadingDialog(boolean isRestart) {
        boolean isPreview = SnappiiApplication.getInstance().isPreview();


        if (dialog == null || !dialog.isShowing()) {
            dialog = (isPreview || isRestart) ? ProgressDialog.show(this, "",
                    Utils.getLocalString("loadingLabel", "Loading..."), true) : new SplashScreenDialog(this);
            dialog.show();
        }
    }

    /**
     * Stores the config's background and foreground colors as ints under the "colortheme"
     * preferences.
     */
    private void saveColorSetting(Config config) {
        SharedPreferences settings = PreferencesDelegate.getSharedPreferences("colortheme");
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("background", config.getBackgroundColor().toColor());
        editor.putInt("foreground", config.getForegroundColor().toColor());
        editor.apply();
    }

    /**
     * Outside preview the config comes from local sources when possible. Each path ends in
     * onConfigLoaded, except the offline dialog, which finishes the activity. Exceptions on the
     * synchronous part are logged only.
     */
    private void downloadApp() {
        try {
            boolean isPreview = SnappiiApplication.getInstance().isPreview();
            if (isPreview) {// in preview mode the config is always loaded from the server
                requestor.getAppConfigExt(appId, appVersionMinor, itunesVersion, isPreview, isFinished, new BaseAsyncHandler<Config>() {
                    @Override
                    public void onSuccess(Config result) {
                        onConfigLoaded(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        errorDialog(e);
                    }
                });
            } else {
                // Stored and asset configs are compared by their integer app version. -1 stands
                // for "absent" on both sides.
                SharedPreferences settings = PreferencesDelegate.getSharedPreferences("appconfig");
                String configJsonFromAssets = Encryptor.DecryptConfig(getAssets());
                Config configFromAssets =null;
                int configVersionFromAssets = -1;
                // A missing or unparsable asset config leaves configFromAssets null and its
                // version at -1, so the comparison falls back to the stored copy or to the server.
                try
                {
                    configFromAssets = Config.parse(this, configJsonFromAssets, 1);
                    configVersionFromAssets = Integer.parseInt(configFromAssets.getAppVersion());
                }
                catch (Exception exc)
                {
                    // Assets config is missing or invalid
                    Log.e(TAG, "Parsing from assets", exc);
                }
                // -1 is the default when no config has been stored yet.
                int configVersionFromSettings = settings.getInt(CONFIG_VERSION_SETTINGS_KEY, -1);

                // With neither an asset config nor a stored one, the config must come from the
                // server. Without a connection, the only option is a dialog whose OK button
                // finishes the activity.
                if (configVersionFromAssets==-1 && configVersionFromSettings==-1) {
                    if (!Utils.isConnected()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(Utils.getLocalString("noInternetConnection", "No Internet connection"))
                                .setCancelable(false)
                                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        TabBottomAppActivity.this.finish();
                                    }
                                });
                        builder.create().show();
                    } else {
                        // The first fetch uses the app id from resources, version "1" and the
                        // build's version name. The result is stored, so later launches can start
                        // offline.
                        requestor.getAppConfigExt(getResources().getInteger(R.integer.appDbId), "1", SnappiiApplication.getVersionName(), false, false, new BaseAsyncHandler<Config>() {
                            @Override
                            public void onSuccess(Config result) {
                                // onConfigLoaded sets the static config first, so the version read
                                // on the next line is the one just downloaded.
                                onConfigLoaded(result);
                                try {
                                    writeConfigToSettings(settings, result.getJsonConfigString(), Integer.parseInt(SnappiiApplication.getConfig().getAppVersion()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The loading dialog is closed and an error dialog is shown.
                            @Override
                            public void onError(Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                                destroyDialog();
                                errorDialog(e);
                            }
                        });
                    }
                }
                else {
                    Config config;
                    // The asset config wins when nothing is stored or the stored version is older,
                    // and it is then written to preferences. For example, assets 12 with stored 10
                    // loads assets and stores 12. Stored 12 with assets 12 uses the stored copy,
                    // and stored 8 with assets -1 uses stored as well.
                    if (configVersionFromSettings== -1 || configVersionFromSettings<configVersionFromAssets) {
                        config = configFromAssets;
                        writeConfigToSettings(settings, configJsonFromAssets, configVersionFromAssets);
                    } else {
                        // The stored JSON is parsed with the same flag used for the asset config.
                        String jsonConfigFromSettings = settings.getString(CONFIG_SETTINGS_KEY, StringUtils.EMPTY);
                        config = Config.parse(this, jsonConfigFromSettings, 1);
                    }
                    onConfigLoaded(config);
                }

            }
        } catch (Exception exc) {
            Log.e(TAG, "App activity loading.", exc);
        }
    }

    /**
     * The JSON and its version are written in one edit, so the pair in preferences stays
     * consistent. apply() writes to disk asynchronously.
     */
    private void writeConfigToSettings(SharedPreferences settings, String jsonConfigFromAssets, int configVersionFromAssets) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CONFIG_SETTINGS_KEY, jsonConfigFromAssets);
        editor.putInt(CONFIG_VERSION_SETTINGS_KEY, configVersionFromAssets);
        editor.apply();
    }

    /**
     * Push registration needs the receive permission for the push messaging library and is turned
     * off in preview mode.
     */
    private boolean appSupportPushNotifications() {
        String PERMISSION_NAME = "com.google.android.c2dm.permission.RECEIVE";
        int res = checkCallingOrSelfPermission(PERMISSION_NAME);
        return (res == PackageManager.PERMISSION_GRANTED && !SnappiiApplication.getInstance().isPreview());
    }

    /**
     * Publishes the config globally before anything reads it, then performs the one-time set-up
     * for it. The last step starts font loading, which continues in onFontsLoaded.
     */
    private void onConfigLoaded(final Config config) {
        SnappiiApplication.setConfig(config);
        SnappiiApplication.getInstance().cleanPayPal();
        if (appSupportPushNotifications()) {
            registryNotification();
        }

        // A fresh visibility manager is built so hasFormulaWithIap below examines this config's
        // tabs.
        tabsVisibilityManager = new TabsVisibilityManager(config.getTabs());

        InterstitialAdSettings adSettings = config.getInterstitialAdSettings();
        if (adSettings != null && adSettings.isShowAdsOnTabs())
        {
            // -1 makes the automatic first tab selection during rendering bring the count to 0
            // (see onTabChanged).
            SnappiiApplication.getInstance().setAdBoundsCount(-1);
        }

		saveColorSetting(config);
		invalidateOptionsMenu();
        // Fonts are loaded by an AsyncTask whose onPostExecute, on the UI thread, continues
        // start-up in onFontsLoaded.
        final Runnable loadFonts = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    new StylingUtils.FontsLoadingTask()
                    {
                        @Override
                        protected void onPostExecute(Void result)
                        {
                            onFontsLoaded();
                        }

                    }.execute();
                }
                catch (Exception exc)
                {
                    Log.e(TAG, "App activity tab error on PostExecute", exc);
                }
            }
        };

        // If a tab's visibility formula depends on purchases, fonts and rendering wait until the
        // purchase query has finished. Otherwise purchase set-up runs alongside and fonts start at
        // once.
        if (tabsVisibilityManager.hasFormulaWithIap())
        {
            initPurchase(loadFonts);
        }
        else
        {
            initPurchase(null);
            loadFonts.run();
        }
    }

    /**
     * Creates the purchase helper and queries purchases. afterFinish runs after the query reports
     * success or error, or at once when there is no purchase config. A null afterFinish is
     * allowed.
     */
    private void initPurchase(final Runnable afterFinish)
    {
        final PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        if (purchaseConfig != null)
        {
            // The helper is created with the key read from the iap string resource and the
            // application context.
            String key = SnappiiApplication.getInstance().getString(R.string.iap);

            purchaseHelper = new PurchaseHelper(SnappiiApplication.getContext(), key);
            purchaseHelper.enableDebugLogging(true, TAG);

            setPurchaseHelper(purchaseHelper);

            purchaseHelper.startSetup(new PurchaseHelper.OnIabSetupFinishedListener()
            {
                @Override
                public void onIabSetupFinished(IabResult result)
                {
                    // Only a successful set-up leads to the purchase query and to afterFinish.
                    if (result.isSuccess())
                    {
                        updatePurchaseInfo(new BaseAsyncHandler<PurchasesInfo>()
                        {
                            @Override
                            public void onSuccess(PurchasesInfo result)
                            {
                                // Both outcomes call the base handler first and then continue
                                // start-up, so a failed query does not stop rendering.
                                super.onSuccess(result);
                                if (afterFinish != null)
                                {
                                    afterFinish.run();
                                }
                            }

                            @Override
                            public void onError(Exception e)
                            {
                                super.onError(e);
                                if (afterFinish != null)
                                {
                                    afterFinish.run();
                                }
                            }
                        });
                    }
                }
            });
        }
        else
        {
            // Without a purchase config, the helper stays null and start-up continues at once.
            Log.e(TAG, "Purchase is not configured");
            if (afterFinish != null)
            {
                afterFinish.run();
            }
        }
    }

    /**
     * Final start-up step. It may check the server for a newer config, renders the tabs, closes
     * the loading dialog, and applies stored distance and location settings. It then shows
     * reminder popups, copies data on first run and triggers the offline submit service.
     */
    @SuppressWarnings("UnusedAssignment")
    private void onFontsLoaded()
	{
		Config config = SnappiiApplication.getConfig();
		if ( !SnappiiApplication.getInstance().isPreview() )
		{
			// The online check runs only on the first start of this instance, outside preview,
			// when not already reloading after applying a new config, and only with a connection.
			if( firstStart && !SnappiiApplication.getInstance().isReloadAfterConfigApply() )
			{
                boolean isConnected =	Utils.isConnected();
				if( isConnected )
                {
				    Log.i(TAG, "Checking online config");
					try
					{
						// This overload, given a null handler, returns a SyncCallResult that is
						// read here straight away, and it sends the current config's version for
						// the server to compare.
						SyncCallResult response = requestor.getAppConfigExt(config.getAppDbId(), config.getAppVersion(), Utils.getBuildVersion(getBaseContext()), false, isFinished, null);
						if (response.hasError())
						{
                            Log.i(TAG, "Checking config error result: code = " + response.errorCode + ", message = " + response.errorMessage);
							// Codes 14 and 2 show the server's message; for 14 the OK button also
							// opens the store listing (see showAlert). Code 13 and every other
							// code are ignored, and start-up goes on with the current config.
							if( 14 == response.errorCode || 2 == response.errorCode )
							{//Show the server message to the user; code 14 leads to the Play store
								showAlert(response.errorMessage, response.errorCode);
							}
							else if( 13 == response.errorCode )
							{
								//Nothing to do for this server error
							}
						}
						else
						{
							Log.i(TAG, "New config has been obtained");
                            boolean changedConfig = true;	//Means that application config has been changed on server site
                            if (SnappiiApplication.getConfig() != null)
                            {
                                // compare the server config with the current one
                                String configString1 = Config.getConfigString(response.validResponse, 0);
                                // The configs are compared only by the hash codes of their JSON
                                // strings, so equal hashes count as the same config and no update
                                // is offered.
                                if (configString1.hashCode() != SnappiiApplication.getConfig().getJsonConfigString().hashCode())
                                {
                                    changedConfig = true;
                                }
                                else
                                {
                                    changedConfig = false;
                                }
                            }
                            // The prompt appears on top of the tabs rendered below, since
                            // rendering goes on without waiting for the answer.
                            if (changedConfig && Utils.isConnected() && !SnappiiApplication.getInstance().isReloadAfterConfigApply())
                            {
                                showNewConfigAlert(response.validResponse);
                            }
                            else
                            {
                                Log.i(TAG, "New config is equal to settings config");
                            }
						}
					}
                    catch (Exception e)
                    {
	                    Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}

		// Tabs are rendered from the current config no matter what the online check found. The
		// loading dialog closes only once they exist.
		renderApp( false );
		destroyDialog();

        // setting variables according to the Settings file first
        try
        {
	        // The saved distance unit and location go to the application first, so location
	        // handling below starts from the stored values.
	        String unitsFromSetting = preferencesDelegate.getDistanceUnit();
	        SnappiiApplication.getInstance().setDistanceUnits(unitsFromSetting);

	        Location locationFromSetting;
	        locationFromSetting = preferencesDelegate.getCurrentLocation();
	        SnappiiApplication.getInstance().setLocation(locationFromSetting);

	        // The address has its own try, so a bad stored address does not stop the location
	        // set-up that follows.
	        try
	        {
	        	Address storedAddress;
	        	storedAddress = preferencesDelegate.getCurrentAddress();
	        	SnappiiApplication.getInstance().setAddress(storedAddress);

	        } catch (Exception e) {
	        	Log.e(TAG, e.getMessage(), e);
	        }

	        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();

	        Log.i(TAG, "Stored settings was read");

	        // A stored location equal to the default means none has been saved, so a single fix is
	        // requested. Otherwise background updates follow the user's setting.
	        if (locationFromSetting.equals(LocationUtils.getDefaultLocation()))
	        {
	        	// no stored location yet: request it once
	        	snappiiApplication.requestLocationOnce();
	        }
	        else
	        {
	        	// look at the preference to know whether to get location in background or stay with the last known location
	        	boolean getLocationInBackground =  preferencesDelegate.getUseCurrentLocation();
	        	if (getLocationInBackground)
	        	{
	        		snappiiApplication.setLocationUpdateEnabled(true);
	        	}
	        	else
	        	{
	        		snappiiApplication.setLocationUpdateEnabled(false);
	        	}
	        }
        } catch (Exception exc) {
        	Log.e(TAG, "Error on location getting", exc);
        }

        // firstStart is cleared only after popups are handled. A later onFontsLoaded from a config
        // reload therefore skips the online check.
        showPopups();
		firstStart = false;

        // The copy from the global to the local store happens only on the first run the
        // preferences report.
        if (preferencesDelegate.isFirstAppRun())
        {
            copyDataFromRemoteToLocal();
        }

        // Notifies the offline submit service through its intent action.
        Intent intent = new Intent(OfflineSubmitService.getOfflineSubmitIntentAction(this));
        sendBroadcast(intent);
    }

    /**
     * For each data source flagged to copy data locally, selects every global item and adds each
     * non-deleted one through DataSourceManager.add without its system fields. Items are handled
     * one by one, so a failure is logged and the copy continues with the next item.
     */
    private void copyDataFromRemoteToLocal()
    {
        for (final DataSource dataSource : SnappiiApplication.getConfig().getDataSources())
        {
            if (dataSource.getCommonSettings().isCopyDataAtLocal())
            {
                SelectDataQuery selectDataQuery = new SelectDataQuery();
                // Integer.MAX_VALUE as the page size asks for all items in a single page.
                selectDataQuery.setPageSize(Integer.MAX_VALUE);
                selectDataQuery.setDataSourceId(dataSource.getId());
                try
                {
                    // Results arrive through the handler. An exception thrown while starting the
                    // select is printed, and the loop moves on to the next data source.
                    DataSourceManager.getInstance().select(selectDataQuery, DataSourceType.GLOBAL, new AsyncHandler<DataSourceSelectResult>()
                    {
                        @Override
                        public void onSuccess(DataSourceSelectResult result)
                        {
                            if (result.getItems() != null && !result.getItems().isEmpty())
                            {
                                for (final DatasourceItem item : result.getItems())
                                {
                                    try
                                    {
                                        // Items flagged as deleted are skipped and not copied.
                                        if (!item.isSnappiiIsDeleted())
                                        {
                                            Map<String, String> values = new HashMap<String, String>();
                                            values.putAll(item.getRawValues());
                                            // Values are copied into a new map first, so removing
                                            // the system fields leaves the source item unchanged.
                                            for (String fieldName : DataField.getSystemFields())
                                            {
                                                if (item.getRawValues().containsKey(fieldName))
                                                {
                                                    values.remove(fieldName);
                                                }
                                            }

                                            DataSourceManager.getInstance().add(dataSource.getId(), values, new AsyncHandler<DataSourceAddResult>()
                                            {
                                                @Override
                                                public void onSuccess(DataSourceAddResult result)
                                                {
                                                    Log.i(TAG, "Success. Data loaded from global to local for: " + item.getDataSourceId());
                                                }

                                                @Override
                                                public void onError(Exception exception)
                                                {
                                                    Log.e(TAG, exception.getMessage());
                                                }
                                            });
                                        }
                                    }
                                    catch (Exception exc)
                                    {
                                        Log.e(TAG, exc.getMessage());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Exception exception)
                        {
                            Log.e(TAG, exception.getMessage());
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Preview mode counts the launch for a rate reminder with a threshold of 25. Otherwise the
     * sign-up reminder (anonymous users only) and the rate reminder follow the configured
     * thresholds, and a threshold of 0 or less turns a popup off.
     */
    private void showPopups()
    {
        if (SnappiiApplication.getInstance().isPreview())
        {
            RatePopupReminder ratePopupReminder = new RatePopupReminder(this);
            ratePopupReminder.appLaunched();
            // The result of showIfExceeds is not used.
            @SuppressWarnings("UnusedDeclaration")
            boolean shown = ratePopupReminder.showIfExceeds(25);
        } else
        {
            Config.PopupMessageSettings popupMessageSettings = SnappiiApplication.getConfig().getPopupMessageSettings();
            boolean signUpShown = false;

            UserLoginInfo loginInfo = SnappiiApplication.getInstance().getUserInfo();
            boolean isUserAnonymous = loginInfo == UserLoginInfo.EMPTY_USER;
            // Only EMPTY_USER counts as anonymous, so logged-in users never get the sign-up
            // reminder.
            if (isUserAnonymous && popupMessageSettings.signupShowCondition > 0)
            {
                SignUpPopupReminder signUpReminder = new SignUpPopupReminder(this);
                signUpReminder.appLaunched();
                signUpShown = signUpReminder.showIfExceeds(popupMessageSettings.signupShowCondition);
            }

            if (popupMessageSettings.rateshowCondition > 0)
            {
                RatePopupReminder ratePopupReminder;
                if( popupMessageSettings.useCustomStoreUrl )
                {
                	ratePopupReminder = new RatePopupReminder(this, popupMessageSettings.customStoreUrl);
                }
                else
                {
                	ratePopupReminder = new RatePopupReminder(this);
                }

                ratePopupReminder.appLaunched();
                // The rate reminder still counts this launch, but it is not shown when the sign-up
                // reminder already was, so at most one popup appears per launch.
                if (!signUpShown)
                {
                    ratePopupReminder.showIfExceeds(popupMessageSettings.rateshowCondition);
                }
            }
        }
    }

	/**
	 * Returns {code, message} taken from the first <code> and <message> elements of the XML. Any
	 * failure gives {"0", ""}. A missing element makes item(0) return null, so it fails the same
	 * way.
	 */
	private String[] parseErrorMessage(String xmlMessage)
	{
		String[] messages = new String[2];
		String code = "";
		String mgsUser = "";
		try
		{
			// The XML is read from the string through a character stream, with the default parser
			// settings.
			DocumentBuilder dbf = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlMessage));

			Document docError = dbf.parse(is);
			NodeList list = docError.getElementsByTagName("code");
			if (list != null)
			{
				Element element = (Element) list.item(0);
				code = element.getTextContent();
			}
			list = docError.getElementsByTagName("message");
			if (list != null)
			{
				Element element = (Element) list.item(0);
				mgsUser = element.getTextContent();
			}

			messages[0] = code;
			messages[1] = mgsUser;
		}
		catch (Exception exc)
		{
			messages[0] = "0";
			messages[1] = "";
		}
		return messages;
	}

	/**
	 * Shows the server message with an OK button. Error code 14 also opens the market details page
	 * for this package before the dialog closes.
	 */
	private void showAlert(String alertText, final int errorCode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Application Info...");
		builder.setMessage(alertText);
		builder.setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
	         @Override
        public void onClick(DialogInterface dialog, int which)
	         {
	        	 if(14 == errorCode)
	        	 {
	        		 Uri uri = Uri.parse("market://details?id=" +getApplicationContext().getPackageName());
	        		 Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	        		 startActivity(goToMarket);
	        	 }
            	dialog.dismiss();
	         }
	     });

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Registers with the push messaging library on first use. If a registration id exists but is
	 * not yet marked on the server, the mark is set on a background task, and a failure there
	 * unregisters the device.
	 */
	private void registryNotification() {
		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty registration id means this device has never registered, so registration starts
		// with the sender id from resources.
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(this, this.getString(R.string.senderId));
		} else {
			if (!GCMRegistrar.isRegisteredOnServer(this)) {
			    final Context activity = this;
                AsyncTask<Void, Void, Void> asyncFunc = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            GCMRegistrar.setRegisteredOnServer(activity, true);
                        } catch (Exception e) {
                            GCMRegistrar.unregister(activity);
                        }
                        return null;
                    }
                };
                asyncFunc.execute(null, null, null);
			}
		}
	}

	/**
	 * The raw server response decides this: if it contains "forceUpdate":"1", the new config is
	 * downloaded without asking. Otherwise a Yes/No dialog that cannot be cancelled lets the user
	 * choose.
	 */
	private void showNewConfigAlert(String configExtResult)
	{
		if( configExtResult.contains("\"forceUpdate\":\"1\"") )
		{
			downloadNewConfig(configExtResult);
		}
		else
		{
			new AlertDialog.Builder(this)
			.setMessage(Utils.getLocalString("updateAvailableMessage", "An updated version of this app is available. Load now?"))
			.setCancelable(false)
			.setPositiveButton(Utils.getLocalString("yesButton"), new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int id)
				{
					downloadNewConfig(configExtResult);
				}
			}
			).setNegativeButton(Utils.getLocalString("noButton"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
			        }
				}
			).create().show();
		}
	}

	/**
	 * The loading dialog is shown with isRestart false, so outside preview it is the splash
	 * dialog; it stays open because the restart in DownloadNewConfig does not replace it.
	 */
	private void downloadNewConfig(String configExtResult)
	{
		showLoadingDialog( false );

		DownloadNewConfig dnc = new DownloadNewConfig();
		dnc.execute(configExtResult);
	}

	/**
	 * Parses the server response in the background, publishes and stores it, then restarts
	 * start-up on the UI thread with the reload flag set.
	 */
	private class DownloadNewConfig extends AsyncTask<String, Void, Config>
    {
		@Override
		protected Config doInBackground(String... params)
        {
			Config config = null;
            try
            {
				String configXml = params[0];
				// Parsed with flag 0, the same value Config.getConfigString was given when
				// comparing configs in onFontsLoaded.
				config = Config.parse(TabBottomAppActivity.this, configXml, 0);

				saveColorSetting(config);
				SnappiiApplication.setConfig(config);

				SharedPreferences settings = PreferencesDelegate.getSharedPreferences("appconfig");

                // Stores the new JSON with its integer version. On the next start, downloadApp
                // prefers this stored copy unless the asset config has a newer version.
                writeConfigToSettings(settings, config.getJsonConfigString(), Integer.parseInt(config.getAppVersion()));
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(CONFIG_SETTINGS_KEY, config.getJsonConfigString());
                editor.apply();

			}
            catch (Exception exc)
            {
				Log.e(TAG, "App activity loading.", exc);
				config = null;
			}
			return config;
		}

        @Override
		protected void onPostExecute(Config result)
        {

			try
            {
				// The reload flag makes the next onFontsLoaded skip the online check, so the
				// restarted app does not offer the same update again. startApp runs even when
				// parsing returned null.
				SnappiiApplication.getInstance().setReloadAfterConfigApply(true);
                startApp();
			}
            catch (Exception exc)
            {
				Log.e(TAG, "Check new config version.", exc);
			}
		}
	}

	/**
	 * Only an IllegalArgumentException shows its own message; any other exception shows "Internal
	 * error". OK always leads back to the app list.
	 */
	private void errorDialog(Exception e)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle("Application Info");
		if (e instanceof IllegalArgumentException)
		{
			builder.setMessage(e.getMessage());
		}
		else
		{
			builder.setMessage("Internal error");
		}
		// The positive button sends the user back to the app list.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showAppsList();
            }
        }).show();
	}

	/**
	 * Asks STabActionFactory for a custom action for the touched tab view and its tag, and runs it
	 * if there is one. The return value tells whether such an action existed.
	 */
	private boolean onTabChanged(View view)
    {
		//Do tab customization
		STabActionFactory tabListenerFactory = new STabActionFactory();
		Executor oldTabListener = tabListenerFactory.getListener(view, view.getTag().toString());

		boolean customTab = oldTabListener != null;
		if( customTab )
		{
			oldTabListener.execute();
		}

		return customTab;
	}

	/**
	 * A new intent reaching the running activity is treated as a custom start-up request, but only
	 * while a config is in memory; otherwise the app restarts from the splash screen.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if( !checkConfigAndGoodbye() )
		{
			StartupManager.doStartup( this, intent, requestor);
		}
	}

    /**
     * Reports connectivity changes with toasts. Going offline always shows the offline toast and
     * sets wasOffline. Coming back shows the reconnect toast only after an offline state, so
     * repeated online broadcasts stay silent.
     */
    private class ConnectionReceiver extends BroadcastReceiver
    {
        /**
         * Read and written by the activity too, through onSaveInstanceState and onCreate.
         */
        private boolean wasOffline = false;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The state is checked again with Utils.isConnected instead of being read from the
            // intent, so each broadcast is judged on the current connection.
            boolean Connected = Utils.isConnected();
            if (Connected)
            {
                if (wasOffline)
                {
                    wasOffline = false;
                    Toast.makeText(TabBottomAppActivity.this, Utils.getLocalString("connectedToInternet", "Connected to internet"), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                wasOffline = true;
                Toast.makeText(TabBottomAppActivity.this, Utils.getLocalString("offlineMode", "Lost internet connection. Use cached data"), Toast.LENGTH_LONG).show();
            }
        }
    }

}
