/*
 * Pages through a form where each page is a list of controls, built into views when the pager asks
 * for that page. instantiateItem lays the controls out through LayoutBuilder, binds each view to
 * the value for its control id in the current form value, wires button listeners and input
 * history, and records the views per page in visibleViews; destroyItem removes the page and
 * empties that record. setFormValue must be called before any page with controls is created, since
 * building reads the form value and its control id. A Listener hears when each page build starts
 * and ends.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.InnerScrollView;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.LockableScrollView;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormPageAdapter extends PagerAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = FormPageAdapter.class.getName();

    private Listener listener;

    private final Context context;

    private final NewSnappiiRequestor requestor;

    private List<List<SnappiiButton>> pages;

    /**
     * One list per page, made in the constructor so instantiateItem can set by position.
     */
    private List<List<SView>> visibleViews;

    private SFormValue formValue;

    private SViewFactory sViewFactory;
    private SButtonListener sButtonListener;

    public FormPageAdapter(final Context context, SViewFactory sViewFactory, final List<List<SnappiiButton>> pages, NewSnappiiRequestor requestor, SButtonListener sButtonListener) {
        super();
        this.context = context;
        this.pages = pages;
        this.requestor = requestor;
        this.visibleViews = new ArrayList<List<SView>>();
        this.sViewFactory = sViewFactory;
        this.sButtonListener = sButtonListener;
        // With null pages getCount is zero and no page lists are made.
        if (pages!=null) {
            for (int i = 0; i < pages.size(); i++) {
                visibleViews.add(new ArrayList<SView>());
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (listener!=null) {
            // Fires before any view exists for the page.
            listener.onPageCreationStarted(this, position);
        }
        final List<SView> viewsOnPage = new ArrayList<SView>();
        final List<SnappiiButton> buttons = pages.get(position);
        View view;
        // A page without controls becomes an empty FrameLayout with no tracked views.
        if (buttons.isEmpty()) {
            view = new FrameLayout(container.getContext());
        } else {
            final ExpandableAbsoluteLayout layout = new ExpandableAbsoluteLayout(context);
            // Built against the form's datasource item; the hooks below answer whether a control
            // is allowed and bind each created view.
            LayoutBuilder.buildLayout(buttons, layout, formValue.getDatasourceItem(), false, sViewFactory, new LayoutBuilder.LayoutBuilderListener() {
                @Override
                public void onBuildStarted() {

                }

                @Override
                public boolean onPreCreated(SnappiiButton control) {
                    // Controls hidden from the current user type are reported to LayoutBuilder as
                    // not allowed.
                    return checkButtonOnAllowed(control);
                }

                @Override
                public void onViewCreated(SnappiiButton control, SView view) {
                    // Each view gets the form's current value for its control id.
                    final SValue sValue = formValue.getValueByControlId(control.getControlId());
                    view.setValue(sValue);

                    // A view may be both a custom button and clickable; both get the same handler.
                    if(view instanceof SCustomButtonView) {
                        ((SCustomButtonView) view).setListener(sButtonListener);
                    }

                    if(view instanceof SClickable){
                        ((SClickable) view).setSButtonClickListener(sButtonListener);
                    }

                    // Input history is switched on or off by the FormInput setting, and saved
                    // history is attached only when it is on.
                    if(view instanceof HasInputHistory && control instanceof FormInput){
                        ((HasInputHistory) view).setHistoryEnabled(((FormInput) control).isSaveInputHistory());
                       if(((FormInput) control).isSaveInputHistory()){
                           InputHistoryManager.setInputHistory(control.getControlId(), (HasInputHistory) view);
                       }
                    }

                    viewsOnPage.add(view);
                }

                @Override
                public void onBuildFinished() {

                }
            });
            // A single full-screen control fills the page without scrolling and goes in at index 0
            // of the container.
            if (isFullScreen(buttons)) {
                view = layout;
                if (container!=null) {
                    container.addView(view, 0, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else {
                ScrollView scroll;
                // Framed forms get an InnerScrollView, others a LockableScrollView; either wraps
                // the layout at full width and wrapped height.
                if (isParentInFramedView()){
                    scroll = new InnerScrollView(context);
                }else {
                    scroll = new LockableScrollView(context);
                }
                scroll.addView(layout, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = scroll;
                if (container!=null) {
                    container.addView(view);
                }

            }
        }
        // Replaces the views kept for this page, so a rebuilt page holds no stale entries.
        visibleViews.set(position, viewsOnPage);
        // Records the page index on the view itself.
        view.setTag(position);
        if (listener!=null) {
            listener.onPageCreated(this, position, view);
        }
        // The page view is also the key that isViewFromObject compares.
        return view;
    }

    private boolean isFullScreen(List<SnappiiButton> buttons) {
        // Only exactly one control of type FULL_SCREEN counts; a page with more controls always
        // scrolls.
        if (buttons.size() == 1 && buttons.get(0).getControlType() == ControlType.FULL_SCREEN) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isParentInFramedView() {
        boolean isInFrameView = false;
        Config config = SnappiiApplication.getConfig();
        // Finds the control that owns this form by the form value's control id; anything other
        // than a UniversalFormControl counts as not framed.
        SnappiiButton parentControl = config.getControlById(formValue.getControlId());
        if (parentControl instanceof UniversalFormControl) {
            if (((UniversalFormControl) parentControl).getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW){
                isInFrameView = true;
            }else {
                isInFrameView = false;
            }
        }
        return isInFrameView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The list is emptied in place, so lists already taken from getViewsOnPage become empty
        // too.
        visibleViews.get(position).clear();
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    public static boolean checkButtonOnAllowed(SnappiiButton snappiiButton) {
        // Without user info the user counts as anonymous.
        String currentUserType="anonymous";
        if (SnappiiApplication.getInstance().getUserInfo()!=null) {
            currentUserType = SnappiiApplication.getInstance().getUserInfo().getUserType();
        }
        UserTypeSettings allowed = snappiiButton.getAllowedUserTypes();
        // No allowed-types setting means every user type may see the control.
        return allowed==null || allowed.isTypeAllowed(currentUserType);
    }

    public List<SView> getVisibleViews() {
        // Flattens all pages in order into a new list.
        List<SView> result = new ArrayList<SView>();
        for (List<SView> page : visibleViews) {
            result.addAll(page);
        }
        return result;
    }

    public List<SView> getViewsOnPage(int position) {
        // Positions past the page count get an empty immutable list; otherwise the live per-page
        // list is returned.
        return visibleViews.size() > position ? visibleViews.get(position) : Collections.<SView>emptyList();
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue currentValue) {
        this.formValue = currentValue;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SButtonListener getSButtonListener() {
        return sButtonListener;
    }

    public void setsButtonListener(SButtonListener buttonListener) {
        // Only pages built after this call use the new handler; existing views keep the old one.
        this.sButtonListener = buttonListener;
    }

    public interface Listener {
        public void onPageCreationStarted(FormPageAdapter sender, int pageNumber);

        public void onPageCreated(FormPageAdapter sender, int pageNumber, View page);
    }
}
