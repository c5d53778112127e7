/*
 * Keeps one navigation stack of forms per tab, keyed by the tab's control id, and tracks which tab
 * is current. Pushing adds a NavigationStackItem to the current tab's stack and sends a local
 * broadcast with navigationDirection 1. Popping removes the top item and sends a broadcast with
 * direction -1 that describes both ends, plus the result value when the popped form was opened for
 * a result. Pops and resets go through executeAction, which first hands the work to the
 * "mainFragment" FormFragment to save form data unless a result is being returned. Tabs must be
 * registered with addTab before use, since stack lookups assume the key exists.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class FormManager {
    public static final String PARENT_CONTROL_ID_KEY = "parentControlId";
    private static final String TAG = FormManager.class.getName();
    protected String currentTab;
    protected Map<String, Stack<NavigationStackItem>> stacks = new HashMap<>();
    private WeakReference<Activity> activityRef;

    public FormManager() {
    }

    /**
     * Does nothing unless the current tab holds at least two items, so the root form is never
     * popped. The top item's form value is first replaced by a clone of the passed value under its
     * own control id. popFormAction then sends that clone as resultValue when the item was pushed
     * for a result and result is true.
     */
    public void popForm(final SFormValue formValue, final boolean result) {
        if (currentTab != null && stacks.containsKey(currentTab) && stacks.get(currentTab).size() > 1) {
            executeAction(result, new Executor() {
                @Override public void execute() {
                    stacks.get(currentTab).peek().formValue = formValue.clone(formValue.getControlId());
                    popFormAction(result);
                }
            });
        }
    }

    public void pushForm(SFormValue sFormValue) {
        pushForm(sFormValue, NavigationAction.DEFAULT);
    }

    public void pushForm(SFormValue sFormValue, NavigationAction action) {
        pushForm(sFormValue, action, null, false);
    }

    public void pushForm(SFormValue sFormValue, NavigationAction action, Bundle startArguments) {
        pushForm(sFormValue, action, startArguments, false);
    }

    public void pushFormForResult(SFormValue sFormValue, NavigationAction action) {
        pushForm(sFormValue, action, null, true);
    }

    public void pushFormForResult(SFormValue sFormValue, NavigationAction action, Bundle startArguments) {
        pushForm(sFormValue, action, startArguments, true);
    }

    /**
     * Unlike forceSetCurrentTab, this always broadcasts. An empty tab gets a root form named after
     * the tab, pushed with CHANGE_TAB. A tab that already has forms re-announces its top item.
     */
    public void changeTab(String tabId) {
        currentTab = tabId;
        if (stacks.get(currentTab).size() == 0) {
            pushForm(new SFormValue(tabId), NavigationAction.CHANGE_TAB);
        } else {
            NavigationStackItem currentItem = stacks.get(currentTab).peek();
            sendForwardBroadcastMessage(currentItem);
        }
    }

    public boolean isFirstFormForTab(String tabId) {
        return StringUtils.isNotBlank(tabId) && stacks.containsKey(tabId) && stacks.get(tabId).size() == 1;
    }

    /**
     * Switches tab and seeds an empty stack with a CHANGE_TAB root item without sending any
     * broadcast. A null or unregistered tab returns false and leaves the current tab unchanged.
     */
    public boolean forceSetCurrentTab(String tabId) {
        boolean success;
        if (tabId == null) {
            success = false;
        } else if (containsTab(tabId)) {
            currentTab = tabId;
            if (stacks.get(currentTab).size() == 0) {
                NavigationStackItem item = new NavigationStackItem(new SFormValue(tabId), NavigationAction.CHANGE_TAB, null, false);
                stacks.get(currentTab).push(item);
            }
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    public String getCurrentTab()
    {
        return currentTab;
    }

    public boolean containsTab(String tabId) {
        return stacks.containsKey(tabId);
    }

    /**
     * Runs through executeAction with isResult false, so the form data save step comes before the
     * stack is cut back to its root.
     */
    public void resetCurrentForm() {
        if (currentTab != null && stacks.get(currentTab).size() > 1) {
            executeAction(false, new Executor() {
                @Override public void execute() {
                    resetCurrentFormAction();
                }
            });
        }
    }

    public int getCurrentTabSize() {
        return currentTab != null ? stacks.get(currentTab).size() : 0;
    }

    /**
     * Expects the current tab's stack to be non-empty, since Stack.peek throws EmptyStackException
     * on an empty stack.
     */
    public SFormValue getCurrentValue() {
        return currentTab != null ? stacks.get(currentTab).peek().formValue : null;
    }

    /**
     * Registering a tab that already exists replaces its stack with an empty one and drops its
     * history.
     */
    public void addTab(SnappiiButton snappiiButton) {
        stacks.put(snappiiButton.getControlId(), new Stack<NavigationStackItem>());
    }

    public void addTab(String controlId) {
        stacks.put(controlId, new Stack<NavigationStackItem>());
    }

    public void removeTab(SnappiiButton snappiiButton) {
        if (stacks.containsKey(snappiiButton.getControlId())) {
            stacks.remove(snappiiButton.getControlId());
        }
    }

    public void removeTab(String controlId) {
        if (stacks.containsKey(controlId)) {
            stacks.remove(controlId);
        }
    }

    public void resetTabs() {
        stacks.clear();
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The executor runs at once when there is no activity, when the weak reference has been
     * cleared, or when a result is being returned. Otherwise it goes to saveFormData of the
     * fragment tagged "mainFragment". If the lookup, the cast or that call throws, the error is
     * logged and the executor runs directly so navigation still happens.
     */
    public void executeAction(boolean isResult, final Executor executor) {
        if (activityRef == null || activityRef.get() == null || isResult) {
            executor.execute();
        } else {
            try {
                FormFragment fragment = (FormFragment) activityRef.get().getFragmentManager().findFragmentByTag("mainFragment");
                fragment.saveFormData(executor);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                executor.execute();
            }
        }
    }

    /**
     * Nothing is pushed or broadcast while no tab is current.
     */
    private void pushForm(SFormValue sFormValue, NavigationAction action, Bundle startArguments, boolean isForResult) {
        if (currentTab != null) {
            NavigationStackItem item = new NavigationStackItem(sFormValue, action, startArguments, isForResult);
            stacks.get(currentTab).push(item);
            sendForwardBroadcastMessage(item);
        }
    }

    /**
     * Sent after the pop, so to is the form being returned to. Its control id and start extras go
     * into the intent, together with the actions of both items.
     */
    private void sendBackBroadcastMessage(NavigationStackItem from, NavigationStackItem to, boolean resultIsSuccess) {
        Intent intent = new Intent("com.solrafen.snappii.SNAPPII_ACTION");
        intent.putExtra("controlId", to.formValue.getControlId());
        intent.putExtra("navigationDirection", -1);
        intent.putExtra("navigation_action_to", to.action);
        intent.putExtra("navigation_action_from", from.action);
        // The popped form's value and its start extras are sent back only when it was pushed for a
        // result and the caller reported success.
        if (from.isForResult && resultIsSuccess) {
            intent.putExtra("resultValue", from.formValue);
            if(from.extras != null && !from.extras.isEmpty()){
                intent.putExtra("return_start_extras",from.extras);
            }
        }
        if(to.extras != null && !to.extras.isEmpty()){
            intent.putExtra("start_extras",to.extras);
        }
        LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).sendBroadcast(intent);
    }

    private void sendForwardBroadcastMessage(NavigationStackItem navigationStackItem) {
        Intent intent = new Intent("com.solrafen.snappii.SNAPPII_ACTION");
        intent.putExtra("controlId", navigationStackItem.formValue.getControlId());
        intent.putExtra("navigationDirection", 1);
        intent.putExtra("navigation_action_to", navigationStackItem.action);
        if(navigationStackItem.extras != null && !navigationStackItem.extras.isEmpty()){
            intent.putExtra("start_extras",navigationStackItem.extras);
        }
        LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * Relies on popForm's size check, so after the pop at least one item remains for peek.
     */
    private void popFormAction(boolean result) {
        NavigationStackItem from = stacks.get(currentTab).pop();
        NavigationStackItem to = stacks.get(currentTab).peek();
        sendBackBroadcastMessage(from, to, result);
    }

    private void resetCurrentFormAction()
    {
        // Each popped form has its inner server filters reset by its control id, and items with no
        // form value are skipped. The loop stops at one item, so the root form stays and is then
        // announced.
        while (stacks.get(currentTab).size() > 1)
        {
            NavigationStackItem stackItem = stacks.get(currentTab).pop();
            if(stackItem.formValue != null)
            {
                String controlId = stackItem.formValue.getControlId();
                Utils.resetAllInnerServerFilters(controlId);
            }
        }
        sendForwardBroadcastMessage(stacks.get(currentTab).peek());
    }

    /**
     * One stack entry, holding the form value shown, the action that opened it, whether the opener
     * wants its value back, and the start arguments that broadcasts pass on as extras.
     */
    public static class NavigationStackItem implements Serializable {
        private static final long serialVersionUID = 2489382018347658L;
        public SFormValue formValue;
        public NavigationAction action;
        public boolean isForResult;
        public Bundle extras;

        public NavigationStackItem(SFormValue formValue, NavigationAction action, Bundle startArguments, boolean isForResult) {
            this.formValue = formValue;
            this.action = action;
            this.isForResult = isForResult;
            this.extras = startArguments;
        }
    }

    public static enum NavigationAction {
        DEFAULT,
        CHANGE_TAB,
        NAVIGATION_BUTTON_CLICK,
        ENTER_TABLE_ADD_FORM,
        ENTER_TABLE_EDIT_FORM,
        ENTER_TABLE_SELECTION,
        ADVANCED_CONTROL_ENTER_DETAIL_VIEW,
        ADVANCED_CONTROL_ADD_OR_EDIT,
        NEAR_BY_CATEGORY_ENTER,
        NEAR_BY_ITEM_ENTER,
        NEAR_BY_MAP_VIEW_ENTER,
        NEAR_BY_REVIEW_LIST_ENTER,
        DOCUMENT_UPLOAD_PDF_EDIT,
        FROM_EXTERNAL_APP
    }
}
