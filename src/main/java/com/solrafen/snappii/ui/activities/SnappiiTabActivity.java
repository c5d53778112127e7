/*
 * Base for tabbed activities that keeps a separate back stack of fragments for each tab id, shown
 * in the tab content area. Subclasses must put a Stack in stacks and a root fragment in tabMap for
 * every tab id before that tab is selected. onTabChanged reads both without null checks. The first
 * visit to a tab pushes its root fragment, with the launching intent's extras and data as
 * arguments. Later visits re-show the top of that tab's stack. Back pops within the current tab
 * and leaves the activity once only one fragment remains.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TabHost;

import com.solrafen.snappii.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public abstract class SnappiiTabActivity extends Activity implements TabHost.OnTabChangeListener {

    private static final String TAG = SnappiiTabActivity.class.getName();

    private boolean isAnimate;

    /**
     * Back stack per tab id. The top entry is the fragment currently shown for that tab.
     */
    protected HashMap<String, Stack<Fragment>> stacks;
    /**
     * Root fragment per tab id, pushed the first time its tab is selected.
     */
    protected Map<String, Fragment> tabMap;

    protected TabHost tabHost;
    /**
     * Set on every tab change and used by push, pop and back handling to choose the stack.
     */
    protected String currentTab;

    private Bundle args = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_fragment_layout);

        stacks = new HashMap<String, Stack<Fragment>>();
        tabMap = new HashMap<String, Fragment>();

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setOnTabChangedListener(this);
        // setup() must run before tabs are added, because TabHost needs it to find its tab widget
        // and content views.
        tabHost.setup();
        isAnimate = false;
    }

    public void onTabChanged(String tabId) {

        currentTab = tabId;
        // Throws if no stack was registered for this tab id.
        if (stacks.get(currentTab).size() == 0) {

            Fragment selectedFragment = tabMap.get(tabId);

            Bundle fragmentArgs = new Bundle();
            // Intent extras are nested under the runArgs key and the intent data under the runData
            // key. Arguments are only set when at least one of them exists.
            if (getIntent().getExtras() != null) {
                fragmentArgs.putBundle(getResources().getString(R.string.runArgs), getIntent().getExtras());
            }
            if (getIntent().getData() != null) {
                fragmentArgs.putParcelable(getResources().getString(R.string.runData), getIntent().getData());
            }
            if (!fragmentArgs.isEmpty()) {
                selectedFragment.setArguments(fragmentArgs);
            }
            pushFragments(selectedFragment, true);

        } else {
            // Returning to a tab re-displays its top fragment without pushing it again.
            pushFragments(stacks.get(tabId).lastElement(), false);
        }
    }

    private void pushFragments(Fragment fragment, boolean shouldAdd) {
        if (shouldAdd) {
            // Only new fragments are pushed; re-showing an existing top passes false so the stack
            // does not grow.
            stacks.get(currentTab).push(fragment);
        }
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        if (isAnimate) {
            ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
        }
        // replace() removes whatever fragment the content area shows now, so only one fragment is
        // attached at a time.
        ft.replace(android.R.id.tabcontent, fragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        if (stacks != null && !stacks.isEmpty() && stacks.get(currentTab) != null) {
            // A single remaining fragment is the tab's root, so back exits through the default
            // handling instead of emptying the stack.
            if (stacks.get(currentTab).size() == 1) {
                super.onBackPressed();
            } else {
                popFragments();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Precondition: the current stack holds at least two fragments. Otherwise peek() after the pop
     * throws EmptyStackException.
     */
    public void popFragments() {
        stacks.get(currentTab).pop();

        Fragment fragment = stacks.get(currentTab).peek();
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // Slides in from the left, the reverse of the push animation.
        ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
        ft.replace(android.R.id.tabcontent, fragment);
        ft.commit();
    }

    public Fragment peekCurrentFragment() {
        // Throws if the current tab has no stack or an empty one.
        return stacks.get(currentTab).peek();
    }

}
