/*
 * Hosts three app-list tabs in a ViewPager with a TabLayout and a toolbar set as the support
 * action bar. onCreate builds the tab list with creators that make each page fragment lazily.
 * onViewCreated wires the pager, restores the selected page and sets up the toolbar. The fragment
 * offers a logout menu item that clears the stored user and notifies the host activity. It also
 * tells the host, while resumed, whether the app bar is fully expanded. When the isSuperUser
 * resource is true, long-pressing the toolbar shows a dialog with build details.
 */
package com.solrafen.snappii.preview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.PreferencesDelegate;

import java.util.ArrayList;
import java.util.List;

public class PreviewAppListsFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {
    private static final String TAG = PreviewAppListsFragment.class.getName();

    private static final String CURRENT_ITEM_KEY = "CurrentItem";
    private static final String MY_APPS_FRAGMENT_NAME = "My Apps";
    private static final String DEMO_FRAGMENT_NAME = "Demo Apps";
    private static final String GOOGLE_PLAY_FRAGMENT_NAME = "Apps in Google Play";

    /**
     * Tab order follows insertion order in onCreate: My Apps at 0, Demo Apps at 1 and Apps in
     * Google Play at 2.
     */
    private List<PreviewPagerItem> mTabs = new ArrayList<>();

    private ViewPager viewPager;
    private AppBarLayout appBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Each tab holds a creator rather than a fragment, so a page fragment is made only when
        // the pager first asks for it.
        mTabs.add(new PreviewPagerItem(MY_APPS_FRAGMENT_NAME, new PreviewPagerItem.FragmentCreator() {
            @Override
            public Fragment createFragment() {
                return new MyAppsFragment();
            }
        }));
        mTabs.add(new PreviewPagerItem(DEMO_FRAGMENT_NAME, new PreviewPagerItem.FragmentCreator() {
            @Override
            public Fragment createFragment() {
                return new DemoAppsFragment();
            }
        }));
        mTabs.add(new PreviewPagerItem(GOOGLE_PLAY_FRAGMENT_NAME, new PreviewPagerItem.FragmentCreator() {
            @Override
            public Fragment createFragment() {
                return new FinishedAppsFragment();
            }
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preview_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The saved index is applied only after the adapter is set, because the pager needs pages
        // before it can select one. A missing value falls back to page 0.
        if (viewPager != null) {
            setupViewPager(viewPager);
            if (savedInstanceState != null) {
                int currentItem = savedInstanceState.getInt(CURRENT_ITEM_KEY, 0);
                viewPager.setCurrentItem(currentItem);
            }
        }

        if (getActivity() instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

            // Superuser actions are attached to the toolbar before it becomes the activity's
            // support action bar. This happens only when the host is an AppCompatActivity.
            applySuperuserActionsForToolbar(toolbar);

            appCompatActivity.setSupportActionBar(toolbar);
        }

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Tabs are linked after the adapter is set, so they take their titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void applySuperuserActionsForToolbar(Toolbar toolbar) {
        boolean isSuperUser = getResources().getBoolean(R.bool.isSuperUser);
        if (isSuperUser) {
            toolbar.setLongClickable(true);
            toolbar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The build fields are looked up after show(), once the dialog's content view
                    // has been inflated.
                    AppCompatDialog dialog = builder
                            .setTitle(getActivity().getString(R.string.preview_info_window_title))
                            .setView(R.layout.fragment_preview_info)
                            .show();

                    TextView buildDate = (TextView) dialog.findViewById(R.id.build_date);
                    TextView buildNumber = (TextView) dialog.findViewById(R.id.build_number);
                    try {
                        Context context = dialog.getContext();
                        // Both values are string resources. Any failure while reading or setting
                        // them is logged, and the dialog stays open.
                        String buildDateValue = context.getString(R.string.manifest_build_date);
                        String buildNumberValue = context.getString(R.string.manifest_build_version);
                        buildDate.setText(buildDateValue);
                        buildNumber.setText(buildNumberValue);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }

                    // Returning true consumes the long press.
                    return true;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is added here and removed in onPause, so offsets are reported only while
        // the fragment is resumed.
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (viewPager != null) {
            // Only the selected page index is saved, and onViewCreated restores it.
            outState.putInt(CURRENT_ITEM_KEY, viewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.preview_app_activity_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem logoutMenuItem = menu.findItem(R.id.menu_logout);
        if (logoutMenuItem != null) {
            // Logout is visible only when the current user info is not the EMPTY_USER instance,
            // compared by reference.
            logoutMenuItem.setVisible(SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.menu_logout) {
            logout();
        } else {
            // Other items fall through to the default handling, and its result is returned.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void logout() {
        // The in-memory user is cleared, then the stored name, email and password are emptied and
        // the stored user id is set to 0.
        SnappiiApplication.getInstance().setUserInfo(null);

        SharedPreferences settings = PreferencesDelegate.getUserSettings();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", "");
        editor.putInt("userid", 0);
        editor.putString("useremail", "");
        editor.putString("userpass", "");
        // commit writes synchronously, so the preferences are updated before the host activity is
        // told about the logout.
        editor.commit();
        notifyLoggedOut();
    }

    private void notifyLoggedOut() {
        Activity hostActivity = getActivity();
        // The host is notified only if it implements LoginListener. Otherwise logout happens
        // silently.
        if (hostActivity instanceof LoginListener) {
            LoginListener listener = (LoginListener) hostActivity;
            listener.onLoggedOut();
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        Adapter adapter = new Adapter(getChildFragmentManager());
        adapter.addPagerItems(mTabs);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        Activity activity = getActivity();
        if (activity instanceof OnAppBarFullyExpanded) {
            // An offset of 0 means the bar is fully expanded. Any negative offset, such as -50
            // while partly collapsed, reports false.
            boolean fullyExpanded = verticalOffset == 0;
            ((OnAppBarFullyExpanded) activity).onExpandedShowing(fullyExpanded);
        }
    }

    static class PreviewPagerItem {
        private final FragmentCreator fragmentCreator;
        /**
         * The instance is created on first request and reused after that.
         */
        private Fragment fragmentInstance;
        private final CharSequence title;

        PreviewPagerItem(CharSequence title, FragmentCreator fragmentCreator) {
            // A null creator is rejected at construction, so getFragment can always produce a
            // page. The title may be null.
            if (fragmentCreator == null) {
                throw new IllegalArgumentException("fragmentCreator can not be null");
            }
            this.fragmentCreator = fragmentCreator;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }

        public Fragment getFragment() {
            if (fragmentInstance == null) {
                // The first call creates the fragment through the creator, and later calls return
                // the same instance.
                fragmentInstance = fragmentCreator.createFragment();
            }
            return fragmentInstance;
        }

        public interface FragmentCreator {
            Fragment createFragment();
        }
    }

    static class Adapter extends FragmentPagerAdapter {
        private List<PreviewPagerItem> previewPagerItems = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addPagerItems(List<PreviewPagerItem> previewPagerItems) {
            // The items are copied into the adapter's own list, so later changes to the source
            // list do not change the page count.
            this.previewPagerItems.addAll(previewPagerItems);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager asks for a page only when it has none for that position, and the item's
            // cached fragment is returned.
            return previewPagerItems.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return previewPagerItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return previewPagerItems.get(position).getTitle();
        }
    }
}
