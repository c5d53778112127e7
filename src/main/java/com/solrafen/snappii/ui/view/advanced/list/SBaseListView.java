/*
 * Shows one data source's records as a vertical list or as a gallery, inside a FrameLayout that
 * stacks a toolbar, the cell sub view, an empty-state view, an optional embedded details form and
 * a translucent progress overlay. The constructor picks the sub view from the control type and
 * gallery mode. It then builds a SelectDataQuery from the control's sort and server search options
 * and wraps it in a DataSourceAdapter and a CellViewAdapter. The adapter reports loading start,
 * loaded data, errors, item clicks, edits and deletes back through CellViewAdapter.Listener; those
 * callbacks toggle the overlay, recompute toolbar visibility and run queued after-load tasks. Edit
 * mode and share mode are two flags that toolbarUpdate reads to decide which buttons show. Refresh
 * rewrites the shared query before reloading, and data source invalidation is watched only while
 * the view is attached to a window.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.FileDownloader;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.AppColor;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.network.exceptions.AuthenticationTokenExpiredException;
import com.solrafen.snappii.network.exceptions.SHttpException;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.fragments.SortFragment;
import com.solrafen.snappii.ui.listeners.AdvancedSearchClickListener;
import com.solrafen.snappii.ui.view.CanSaveState;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.StateBundle;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the listener for its own adapter, for data source invalidation and for sub view scroll
 * changes, so each of those must be registered with this instance. The overlay is added after the
 * container, so it draws above the toolbar, cells and details.
 */
public abstract class SBaseListView extends FrameLayout
        implements DataSourceInvalidateListener, HasSerializableState, InvalidateListener,
        Refreshable, CanSaveState, SView, WaitActivityResult, CellViewAdapter.Listener,
        IAdvancedListSubView.ScrollChangedListener {

    public static final String TAG = SBaseListView.class.getSimpleName();
    /**
     * Whole-view progress overlay, shown while a page loads and, outside split view, while
     * one-to-one related records load for a clicked item.
     */
    private FrameLayout overlay;
    /**
     * Inflated into the container by toolbarInit, which runs before the sub view is added, so the
     * toolbar is the container's first child.
     */
    protected LinearLayout listToolbar;
    /**
     * Made visible only by share(), so it shows only while share mode is on.
     */
    protected SystemButton toolbarSendButton;
    /**
     * Its tag holds a Boolean: true means the next click checks every item, false means it
     * unchecks them.
     */
    protected SystemButton selectAllButton;
    /**
     * Holds the search field and search button, both created in code inside toolbarInit.
     */
    private LinearLayout simpleSearchToolbar;
    private SEditTextView toolbarSearchField;
    private SystemButton toolbarRefreshButton;
    private SystemButton toolbarSimpleSearchButton;
    private SystemButton toolbarAdvancedSearchButton;
    private SystemButton toolbarAddButton;
    private SystemButton toolbarEditButton;
    private SystemButton toolbarShareButton;
    private SystemButton toolbarSortButton;
    private LinearLayout container;
    /**
     * The record this list is nested under. It is applied to the query on refresh and on
     * local-scope simple search, and it becomes the parent of newly added items.
     */
    private DatasourceItem parentDataSourceItem;
    /**
     * Chosen in the constructor from the control type and gallery mode; many methods check it for
     * null before use.
     */
    private IAdvancedListSubView subView;
    /**
     * Set to true on every refresh that actually reloads; here it is only read through its
     * accessor.
     */
    private boolean refreshPosition;
    /**
     * The same instance handed to the sub view in setAdapter; clear(), the send dialog and
     * allowShare use this field, while most other code reads the adapter back through
     * getAdapter().
     */
    private CellViewAdapter adapter;

    /**
     * When null, invalidations coming from the adapter make this view refresh itself instead of
     * forwarding them.
     */
    private InvalidateListener invalidateListener;

    private AdvancedControl advancedControl;

    private AdvancedListListener listener;
    /**
     * Pixel offset within the first visible cell, as last reported by the sub view; saveState
     * stores it.
     */
    private int scrollCoordinateInFirstView;
    protected String controlId;
    protected SnappiiFrame frame;
    /**
     * -1 means no item has been shown yet. showDetails skips a position equal to this unless
     * forced.
     */
    private int selectedDetailViewPosition = -1;
    /**
     * Created only in split view and only when the control has a list detail form.
     */
    protected FormView detailsView;
    protected FrameLayout detailsViewContainer;
    private FrameLayout detailsViewOverLay;
    /**
     * Set only for gallery mode 1, where a details form sits under a horizontal strip.
     */
    protected boolean splitView;
    private boolean firstDataLoaded = false;
    /**
     * Offset inside the first cell used when scrolling back after a delete or clear.
     */
    private int DEFAULT_SCROLL_COORDINATE = 0;
    private boolean isInShareMode = false;
    /**
     * Tasks queued by restoreState that must wait for items to exist; onDataLoaded posts each one
     * and removes it, so every task runs once.
     */
    private List<Runnable> afterDataLoaded = new ArrayList<Runnable>();
    /**
     * Starts as the DUMMY listener, so the field is not null unless a caller sets null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Lets anonymous listeners pass this view, where a bare this would refer to the listener
     * object.
     */
    private final SBaseListView self = this;

    protected IAdvancedListSubView getSubView() {
        return subView;
    }

    /**
     * Returns null when the sub view is not a ViewGroup; otherwise ViewGroup.getChildAt decides,
     * which gives null for an index outside the current children.
     */
    public View getSubviewChildAt(int i) {
        if (!(subView instanceof ViewGroup)) {
            return null;
        }
        return ((ViewGroup) subView).getChildAt(i);
    }

    /**
     * Overridable factory. The adapter gets this view as its owner, and its invalidations reach
     * invalidated(), which forwards them or refreshes.
     */
    protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter dsAdapter) {
        CellViewAdapter cellViewAdapter = new CellViewAdapter(context, this, dsAdapter);
        cellViewAdapter.setInvalidateListener(this);
        return cellViewAdapter;
    }

    /**
     * Handles OK in the share dialog; the checked items are captured when Send is pressed, before
     * the selection is reset.
     */
    private class SendClickListener implements DialogInterface.OnClickListener {

        private final List<DatasourceItem> checkedItemsList;

        public SendClickListener(List<DatasourceItem> checkedItemsList) {
            this.checkedItemsList = checkedItemsList;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Send is visible only in share mode, so this toggle takes the list out of share mode
            // whether or not an option was chosen.
            SBaseListView.this.share();
            dialog.dismiss();
            // Continues only when exactly one id comes back; that id is cast to int and used as
            // the list position of the chosen option text.
            long[] ids = ((AlertDialog) dialog).getListView().getCheckItemIds();
            if (ids.length == 1) {
                DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(advancedControl.getDataSourceId());
                // The option label itself is compared below, so only "print" and "email" lead to
                // an action after the download.
                final String shareOption = (String) ((AlertDialog) dialog).getListView().getItemAtPosition((int) ids[0]);
                // Email format 0 means the server builds the report and the app downloads it to
                // view or email locally; any other value asks the server to send the report
                // itself.
                if (advancedControl.getEmailFormat() == 0) {
                    final ArrayList<Uri> additionalAttaches = new ArrayList<>();
                    // Only the email option gathers media attachments: each checked item's values
                    // are scanned for fields whose type is video or audio.
                    if (shareOption.equals("email")) {
                        for (DatasourceItem checkedItem : checkedItemsList) {
                            Iterator<Map.Entry<String, SValue>> iterator = checkedItem.getValues().entrySet().iterator();
                            while (iterator.hasNext()) {
                                final Map.Entry<String, SValue> value = iterator.next();
                                String fieldId = value.getKey();
                                DataField field = dataSource.getFieldById(fieldId);
                                if (field != null &&
                                        (field.getFieldType().equals("video") || field.getFieldType().equals("audio"))) {
                                    Uri uri = Uri.parse(value.getValue().toString());
                                    if (!StringUtils.isEmpty(uri.getScheme()) && !"file".equals(uri.getScheme())) {
                                        continue;
                                    }
                                    additionalAttaches.add(uri.getScheme() != null ? uri : Uri.parse("file://" + uri.toString()));
                                }
                            }
                        }
                    }
                    try {
                        // The handler runs once the download finishes: print opens a viewer for
                        // the file, email opens a mail chooser with the report plus the gathered
                        // media.
                        requestServerToMakePdf(checkedItemsList, new AsyncHandler<File>() {
                            @Override
                            public void onSuccess(File result) {
                                if (shareOption.equals("print")) {
                                    viewPdf(result);
                                } else if (shareOption.equals("email")) {
                                    sendEmail(result, additionalAttaches);
                                }
                            }

                            // Download request errors are already shown as an alert by
                            // requestServerToMakePdf.
                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    } catch (Exception e) {
                        // Only exceptions thrown synchronously while starting the request land
                        // here, and they are just logged.
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    try {
                        // The server emails the report; requestServerToSendPdf shows the success
                        // or error message itself.
                        requestServerToSendPdf(checkedItemsList);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Created in the constructor and destroyed on detach. The data adapter, PDF requests,
     * one-to-one lookups and OAuth all share it.
     */
    private NewSnappiiRequestor requestor;
    /**
     * Created lazily once and registered whenever the select-all button is shown in share mode.
     */
    private DataSetObserver selectAllObserver;
    /**
     * Null when the config has no data source with the control's id; the allow* checks test for
     * that.
     */
    private DataSource dataSource;


    //inner class for saving state of view;
    public static class State implements Serializable {
        boolean splitView = false;
        SFormValue detailsViewValue = null;
        /**
         * Keyed by the details form's control id, which loadState checks before restoring.
         */
        HashMap<String, Serializable> galleryDetailsStates = new HashMap<String, Serializable>();
    }

    /**
     * The order of steps matters: the container must exist before toolbarInit inflates into it and
     * before setEmptyView adds to it, and the sub view must exist before setEmptyView,
     * setClickable and setAdapter use it.
     */
    public SBaseListView(Context context, AdvancedControl control, DatasourceItem datasourceItem) {
        super(context);
        this.advancedControl = control;
        Config config = SnappiiApplication.getConfig();
        dataSource = config.getDataSourceById(advancedControl.getDataSourceId());
        container = new LinearLayout(context);
        container.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated now but added last, so it covers everything else in this view.
        overlay = inflateOverlay(config, inflater);
        toolbarInit(inflater);
        // The sub view does not exist yet, so getAdapter() returns null and allowShare is false;
        // share and edit get their real visibility on the first data load.
        toolbarUpdate(true);
        controlId = advancedControl.getControlId();
        frame = advancedControl.getFrame();
        LinearLayout.LayoutParams subViewLayoutParams = null;
        // Lists fill the parent; in a frame their inner scrolling is turned off so the view can
        // grow to the full list height instead.
        if (advancedControl instanceof AdvancedListControl) {
            subView = new SVerticalListSubView(context);
            subViewLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            //if we place list to Frame- then we should disable scroll and expand whole height
            getSubView().setInnerScrollEnabled(control.getControlType() != ControlType.FRAME);
        } else if (advancedControl instanceof AdvancedGalleryControl) {
            AdvancedGalleryControl advancedGalleryControl = (AdvancedGalleryControl) advancedControl;
            // Gallery modes: 0 is a grid with the configured column count, 1 is a strip with
            // details below, and 2 is a strip alone; both strip modes take the cell view height.
            switch (advancedGalleryControl.getGalleryMode()) {
                case 0: { // grid
                    subView = new SGalleryGridSubView(context, advancedGalleryControl.getColumnsCount());
                    subViewLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                }
                break;
                case 1: { // gallery with details view below
                    // In mode 1 the strip reports the selected position, which loads details
                    // without forcing, so reselecting the same item does nothing.
                    subView = new SGallerySplitScreenSubView(context, control.isShowDetailOnScroll(), new SGallerySplitScreenSubView.SelectItemListener() {
                        @Override
                        public void itemSelected(int position) {
                            showDetails(position, false);
                        }
                    });
                    subViewLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, advancedGalleryControl.getCellViewHeight());
                    splitView = true;
                }
                break;
                case 2: {
                    subView = new SGallerySplitScreenSubView(context, false, null);
                    subViewLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, advancedGalleryControl.getCellViewHeight());
                }
                break;
                default:
                    break;
            }
            // Galleries always scroll internally, even inside a frame.
            getSubView().setInnerScrollEnabled(true);
        }
        container.setOrientation(LinearLayout.VERTICAL);
        // Added below the toolbar; setEmptyView and the details container add their views after
        // it.
        container.addView(getSubView().getView(), subViewLayoutParams);
        getSubView().init();
        // Scroll reports feed paging in fireScrollChanged and the offset that saveState stores.
        getSubView().setScrollChangedListener(this);
        setEmptyView();
        requestor = new NewSnappiiRequestor(SnappiiApplication.getContext());

        //create details view for Advanced List or Advanced gallery;
        UniversalFormControl listDetail = advancedControl.getListDetail();
        // Cells are clickable only when a list detail form exists, since a click opens details;
        // the setClickable override passes this to the sub view.
        if (listDetail != null) {
            setClickable(true);
            if (splitView) {
                // The details form is shown framed inside this view and starts with an empty form
                // value for its own control id.
                listDetail.setFrameType(UniversalFormControl.FrameType.FRAMED_VIEW);
                detailsView = FormView.createView(getContext(), listDetail);
                detailsView.setValue(new SFormValue(detailsView.getControlId()));
                // A separate overlay covers only the details area while related records load for
                // the clicked item.
                detailsViewOverLay = inflateOverlay(config, inflater);
                detailsViewContainer = new FrameLayout(context);
                detailsViewContainer.addView(detailsView);
                detailsViewContainer.addView(detailsViewOverLay);
                container.addView(detailsViewContainer);
            }
        } else {
            setClickable(false);
        }
        addView(container, new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        addView(overlay, new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        setParentDataSourceItem(datasourceItem);
        // The query carries the parent record, sort options and server search options. Frames set
        // the page size to Integer.MAX_VALUE so all records arrive in one page, which suits height
        // expansion.
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setParentDataSourceItem(datasourceItem);
        query.setSortOptions(control.getSortOptions());
        control.getServerSearchOptions().assignToQuery(query);
        if (ControlType.FRAME.equals(control.getControlType())) {
            query.setPageSize(Integer.MAX_VALUE);
        }
        DataSourceAdapter dsAdapter = new DataSourceAdapter(query, requestor);
        CellViewAdapter cellViewAdapter = createCellViewAdapter(context, dsAdapter);
        // Edit and delete rights are captured once here, using the current user's id.
        setEditPermission(cellViewAdapter);
        // With FOCUS_BEFORE_DESCENDANTS this view is offered focus before its children.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        // After this call the adapter is connected to the sub view and this listener, so loading
        // callbacks can start arriving.
        setAdapter(cellViewAdapter);
    }

    /**
     * Inflated with this view as the parent for layout params but not attached. It tints the app
     * background colour with alpha 66 of 255, about 26% opacity, and starts hidden.
     */
    private FrameLayout inflateOverlay(Config config, LayoutInflater inflater) {
        FrameLayout overlay = (FrameLayout) inflater.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setFocusable(false);
        AppColor color = config.getBackgroundColor();
        overlay.setBackgroundColor(Color.argb(66, color.getRed(), color.getGreen(), color.getBlue()));
        overlay.setVisibility(View.GONE);
        return overlay;
    }

    /**
     * Overridable hook that passes the control's update, delete and owner-change flags together
     * with the logged-in user's id.
     */
    protected void setEditPermission(CellViewAdapter cellViewAdapter) {
        cellViewAdapter.setEditPermissions(new ListEditPermissions(
                advancedControl.isUserHasUpdatePermission(),
                advancedControl.isUserHasDeletePermission(),
                advancedControl.isAllowChangeToOwner(),
                SnappiiApplication.getInstance().getUserInfo().getId()));
    }

    /**
     * Overrides View.isInEditMode, so on this view it reports the list's Edit toggle instead of
     * the layout-tool flag.
     */
    @Override
    public boolean isInEditMode() {
        return isEditModeEnabled;
    }

    /**
     * The empty-state text size is the config's initial text size times scaleY, in pixels; for
     * example 14 × 1.5 gives 21 px, which is also the minimum height. The view is one cell high,
     * starts hidden and is handed to the sub view, which controls its visibility.
     */
    private void setEmptyView() {
        Config config = SnappiiApplication.getConfig();
        View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.advanced_list_empty_view, this, false);
        TextView emptyTextView = (TextView) emptyView.findViewById(R.id.advanced_list_empty_text_view);
        float textSizeInPx = (float) (config.getInitTextSize() * config.getScaleY());
        emptyTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
        emptyTextView.setMinHeight((int) textSizeInPx);
        emptyTextView.setText(advancedControl.getEmptyDataMessage());
        emptyTextView.setTextColor(config.getListHeaderColor().toColor());
        emptyTextView.setTypeface(StylingUtils.getTypeFaceOneOf(config.getGlobalFont(), "Verdana"));
        // Galleries keep a transparent empty view, while lists use the list background colour.
        if (advancedControl instanceof AdvancedGalleryControl) {
            emptyView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            emptyView.setBackgroundColor(config.getListBackgroundColor().toColor());
        }
        container.addView(emptyView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, advancedControl.getCellViewHeight()));
        emptyView.setVisibility(View.GONE);
        getSubView().setEmptyView(emptyView);
    }

    /**
     * An item may be edited when the user has global update rights, or when owner changes are
     * allowed and the item's user id equals the current user's id. A null item is never allowed.
     */
    private static class ListEditPermissions implements CellViewAdapter.EditPermissions {
        private final boolean isUserHasUpdatePermission;
        private final boolean isUserHasDeletePermission;
        /**
         * Always overwritten by the constructor.
         */
        private int userId = -1;
        private final boolean isAllowChangeToOwner;

        public ListEditPermissions(boolean isUserHasUpdatePermission, boolean isUserHasDeletePermission, boolean isAllowChangeToOwner, int userId) {
            this.isUserHasUpdatePermission = isUserHasUpdatePermission;
            this.isUserHasDeletePermission = isUserHasDeletePermission;
            this.isAllowChangeToOwner = isAllowChangeToOwner;
            this.userId = userId;
        }

        @Override
        public boolean isAllowItemEdit(DatasourceItem datasourceItem) {
            return datasourceItem != null && (isUserHasUpdatePermission || isAllowChangeToOwner(datasourceItem.getSnappiiUserId()));
        }

        @Override
        public boolean isAllowItemDelete(DatasourceItem datasourceItem) {
            return datasourceItem != null && (isUserHasDeletePermission || isAllowChangeToOwner(datasourceItem.getSnappiiUserId()));
        }

        /**
         * Compared as text because the item's owner id is a String; user 42 matches an item whose
         * owner id is "42".
         */
        private String getUserId() {
            return String.valueOf(userId);
        }

        protected boolean isAllowChangeToOwner(String snappiiUserId) {
            return isAllowChangeToOwner && getUserId().equals(snappiiUserId);
        }

    }


    /**
     * Turned on and off by edit(), and cleared by checkToolbarInValidState once the list becomes
     * empty.
     */
    private boolean isEditModeEnabled = false;

    /**
     * Inflates the toolbar with the container as the layout parent, labels each button with a
     * localized string plus fallback, and wires its click actions; the container must already
     * exist.
     */
    public void toolbarInit(LayoutInflater inflater) {
        listToolbar = (LinearLayout) inflater.inflate(R.layout.list_toolbar, container, false);
        toolbarAddButton = (SystemButton) listToolbar.findViewById(R.id.addToolbarButton);
        toolbarAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                add();
            }
        });
        toolbarAddButton.setText(Utils.getLocalString("addButton", "Add"));
        toolbarEditButton = (SystemButton) listToolbar.findViewById(R.id.editToolbarButton);
        toolbarEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edit();
            }
        });
        toolbarEditButton.setText(Utils.getLocalString("editButton", "Edit"));
        toolbarShareButton = (SystemButton) listToolbar.findViewById(R.id.shareToolbarButton);
        toolbarShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        toolbarShareButton.setText(getShareButtonCustomTitle());
        toolbarRefreshButton = (SystemButton) listToolbar.findViewById(R.id.refreshToolbarButton);
        toolbarRefreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the visible field and the query's search text so the refresh loads
                // the unfiltered list.
                toolbarSearchField.setText("");
                //save in query
                getAdapter().getDsAdapter().getQuery().setSearchText("");
                refresh();
            }
        });
        toolbarRefreshButton.setText(Utils.getLocalString("rssRefreshButton", "Refresh"));

        toolbarSendButton = (SystemButton) listToolbar.findViewById(R.id.sendToolbarButton);
        toolbarSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing checked shows a toast, and no connection shows an alert; otherwise a
                // single-choice dialog lists the control's share options, or just "email" when
                // there are none.
                final List<DatasourceItem> checkedItemsList = adapter.getCheckedItems();
                if (checkedItemsList.isEmpty()) {
                    Toast.makeText(getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
                } else if (!Utils.isConnected()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setMessage(Utils.getLocalString("noInternetConnection", "No internet connection"));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                } else {
                    final AlertDialog.OnClickListener sendClickListener = new SendClickListener(checkedItemsList);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(Utils.getLocalString("shareOptionsTitle", "Share"));
                    CharSequence[] items;
                    if (!advancedControl.getShareOptions().isEmpty()) {
                        items = new CharSequence[advancedControl.getShareOptions().size()];
                        for (int i = 0; i < items.length; i++) {
                            items[i] = advancedControl.getShareOptions().get(i);
                        }
                    } else {
                        items = new CharSequence[]{"email"};

                    }
                    // Starts with no option checked; pressing OK without a choice only leaves
                    // share mode.
                    builder.setSingleChoiceItems(items, -1, null);
                    // Not cancelable, so only OK or Cancel closes it; Cancel keeps share mode and
                    // the checked items.
                    builder.setCancelable(false);
                    builder.setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendClickListener.onClick(dialog, which);
                            // Runs after the send listener so the checked items were already
                            // captured before the selection clears.
                            adapter.resetSelection();
                        }
                    });
                    builder.setNegativeButton(Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
        toolbarSendButton.setText(Utils.getLocalString("sendButton", "Send"));

        selectAllButton = (SystemButton) listToolbar.findViewById(R.id.selectAllButton);
        selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
        // true makes the first click select everything; setSelectButtonMode flips the tag after
        // the adapter reports the change.
        selectAllButton.setTag(true);
        selectAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSelectAllMode = (Boolean) v.getTag();
                selectAll(isSelectAllMode);
            }
        });
        simpleSearchToolbar = (LinearLayout) listToolbar.findViewById(R.id.simpleSearchToolbar);
        simpleSearchToolbar.setVisibility(View.GONE);
        // Search history is keyed by the control id, and simpleSearch adds each searched text to
        // it.
        toolbarSearchField = new SEditTextView(getContext());
        toolbarSearchField.setHistoryEnabled(true);
        InputHistoryManager.setInputHistory(advancedControl.getControlId(), toolbarSearchField);
        toolbarSearchField.setVisibility(VISIBLE);
        toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
        // Weight 1 makes the field take all width left beside the search button, which has weight
        // 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        params.setMargins(5, 2, 0, 5);
        toolbarSearchField.setLayoutParams(params);
        toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        toolbarSearchField.setSingleLine();
        toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Only the IME search action is consumed; other editor actions fall through to default
        // handling.
        toolbarSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    simpleSearch(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        toolbarSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Emptying the field reloads the list through refresh().
                if (StringUtils.isEmpty(charSequence)) {
                    refresh();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        simpleSearchToolbar.addView(toolbarSearchField);
        toolbarSimpleSearchButton = new SystemButton(getContext());
        toolbarSimpleSearchButton.setVisibility(VISIBLE);
        toolbarSimpleSearchButton.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
        toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));
        toolbarSimpleSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleSearch(toolbarSearchField.getText().toString());
            }
        });
        simpleSearchToolbar.addView(toolbarSimpleSearchButton);
        toolbarAdvancedSearchButton = (SystemButton) listToolbar.findViewById(R.id.advancedSearchToolbarButton);
        toolbarAdvancedSearchButton.setText(Utils.getLocalString("advSearchButton"));
        toolbarAdvancedSearchButton.setSingleLine(true);
        toolbarAdvancedSearchButton.setEllipsize(TextUtils.TruncateAt.END);
        toolbarAdvancedSearchButton.setOnClickListener(new AdvancedSearchClickListener(getAdvancedControl(), this));

        toolbarSortButton = (SystemButton) listToolbar.findViewById(R.id.sortToolbarButton);
        toolbarSortButton.setText(Utils.getLocalString("sortButton", "Sort"));
        toolbarSortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity for this cast. The sort fragment gets this view
                // as its Refreshable and the control id under "advancedListId".
                FragmentTransaction ft = ((Activity) self.getContext()).getFragmentManager().beginTransaction();
                SortFragment fragment = new SortFragment();
                fragment.setRefreshable(self);
                Bundle bundle = new Bundle();
                bundle.putString("advancedListId", advancedControl.getControlId());
                fragment.setArguments(bundle);
                fragment.show(ft, "dialog");
            }
        });

        container.addView(listToolbar, new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Uses the control's email button title when it is not blank, otherwise the localized "Share".
     */
    private String getShareButtonCustomTitle() {
        return StringUtils.isNotBlank(advancedControl.getEmailButtonTitle()) ? advancedControl.getEmailButtonTitle() : Utils.getLocalString("shareButton", "Share");
    }

    /**
     * Does nothing if the file is missing; otherwise asks the system to view the file URI with the
     * MIME type IOUtils reports.
     */
    private void viewPdf(File reportFile) {
        if (reportFile.exists()) {
            // Get URI and MIME type of file
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(reportFile);
            intent.setDataAndType(uri, IOUtils.getMimeType(getContext(), reportFile));
            getContext().startActivity(intent);
        }
    }

    /**
     * Asks the server for a report with the send flag false and treats the returned string as the
     * download source. The file is saved in the file manager's cache dir as report name plus
     * extension, falling back to "pdf"; for example a report named "Orders" with no extension
     * becomes "Orders.pdf".
     */
    private void requestServerToMakePdf(List<DatasourceItem> checkedItemsList, final AsyncHandler<File> handler) throws Exception {
        final String reportFileName = prepareReportName();
        requestor.sendDataItemsPDF(checkedItemsList, advancedControl, reportFileName, false,
                new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(final String result) {
                        FileDownloader pdfDownload = new FileDownloader(getContext(), result, true) {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // The file manager must be set before the destination is built,
                                // because the destination uses its cache dir.
                                fileManager = SnappiiApplication.getInstance().getFileManager();
                                String ext = IOUtils.getFileExtension(result);
                                if (StringUtils.isEmpty(ext)) {
                                    ext = "pdf";
                                }
                                setDst(new File(fileManager.getCacheDir(),
                                        reportFileName + "." + ext));
                            }

                            @Override
                            protected void onPostExecute(File resultFile) {
                                super.onPostExecute(resultFile);
                                // Called after the superclass finishes post-processing, so the
                                // caller gets the downloaded file.
                                handler.onSuccess(resultFile);
                            }
                        };
                        pdfDownload.setForceReplace(true);
                        pdfDownload.execute();
                    }

                    @Override
                    public void onError(Exception e) {
                        // Shows the server error in an alert and then passes it on to the caller's
                        // handler.
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                        alertDialog.setMessage(e.getMessage());
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                        handler.onError(e);
                    }
                });
    }

    /**
     * User tags are replaced first and device tags second; an empty or null name is returned
     * unchanged.
     */
    private String prepareReportName() {
        String reportFileName = advancedControl.getReportFileName();
        if (StringUtils.isNotEmpty(advancedControl.getReportFileName())) {
            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
            reportFileName = Utils.replaceDeviceTags(UserLoginInfo.replaceUserTags(reportFileName, userInfo));
        }
        return reportFileName;
    }

    /**
     * Same request with the send flag true, so no download follows; the result only decides
     * between the control's success message and the error text.
     */
    private void requestServerToSendPdf(List<DatasourceItem> checkedItemsList) throws Exception {
        String reportName = prepareReportName();
        requestor.sendDataItemsPDF(checkedItemsList, advancedControl, reportName, true,
                new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                        alertDialog.setMessage(advancedControl.getEmailSuccessMessage());
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }

                    @Override
                    public void onError(Exception e) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                        alertDialog.setMessage(e.getMessage());
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                });
    }

    /**
     * Returns 0 until the toolbar has been laid out.
     */
    public int getToolBarHeight() {
        return listToolbar.getHeight();
    }

    /**
     * Recomputes every toolbar button's visibility. Base visibility comes from control flags and
     * the header setting; share mode then relabels share as Cancel and hides add and edit, edit
     * mode hides share and add, and either mode hides refresh.
     */
    private void toolbarUpdate(boolean firstInit) {
        //check valid
        checkToolbarInValidState();
        boolean isFrame = ControlType.FRAME.equals(advancedControl.getControlType());
        boolean showHeader = true;
        // The header flag is consulted only for galleries placed in a frame; every other case
        // shows the header.
        if (isFrame && advancedControl instanceof AdvancedGalleryControl) {
            showHeader = advancedControl.isShowHeaderPanel();
        }
        // Sort shows only when the control is sortable and server sort options are not forced.
        boolean isSortMode = advancedControl.isSortable() && !advancedControl.isAlwaysApplyServerSortOptions();
        boolean isSearchable = advancedControl.isSearchable();
        toolbarSetSortVisible(isSortMode && showHeader);
        toolbarSetSearchVisible(advancedControl.isShowSimpleSearch() && showHeader, isSearchable && advancedControl.isShowAdvancedSearchButton() && showHeader);
        toolbarSetRefreshVisible(advancedControl.isShowRefreshButton() && showHeader);
        toolbarSetAddVisible(allowAdd() && showHeader);
        // Skipped on the first call because no adapter exists yet and allowEdit reads it.
        if (!firstInit) {
            toolbarSetEditVisible(allowEdit() && showHeader);
        }
        toolbarSetShareVisible(advancedControl.isShowShareButton() && showHeader && allowShare());
        if (isInShareMode) {
            toolbarShareButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
            toolbarSetAddVisible(false);
            toolbarSetEditVisible(false);
        } else {
            toolbarShareButton.setText(getShareButtonCustomTitle());
        }
        if (isEditModeEnabled) {
            toolbarSetShareVisible(false);
            toolbarSetAddVisible(false);
        }
        if (isInShareMode || isEditModeEnabled) {
            toolbarSetRefreshVisible(false);
        }
    }

    /**
     * When the list is empty in edit or share mode, both flags are cleared; in share mode the
     * select-all button is hidden and its observer unregistered as well.
     */
    private void checkToolbarInValidState() {
        if ((getAdapter() != null && getAdapter().getCount() == 0) &&
                (isInEditMode() || isInShareMode())) {
            if (isInShareMode) {
                toolbarSelectAllVisible(false);
            }
            isEditModeEnabled = false;
            isInShareMode = false;
        }
    }

    /**
     * Sharing needs a loaded adapter with no data source error and at least one item.
     */
    private boolean allowShare() {
        return dataSource != null
                && adapter != null && !adapter.isDataSourceError() && adapter.getCount() > 0;
    }

    /**
     * Adding needs the add permission, an add command on the data source, and a source type other
     * than FAVORITES.
     */
    private boolean allowAdd() {
        return dataSource != null
                && advancedControl.isUserHasAddPermission() && dataSource.getDataSourceActionsProvider().isHasAddCommand()
                & (dataSource.getType() != DataSource.Type.FAVORITES);
    }

    public void toolbarSetEditVisible(boolean visible) {
        toolbarEditButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void toolbarSetShareVisible(boolean visible) {
        toolbarShareButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void toolbarSetSendVisible(boolean visible) {
        toolbarSendButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Showing the button registers the observer that keeps its label current; hiding it
     * unregisters that observer.
     */
    protected void toolbarSelectAllVisible(boolean visible) {
        selectAllButton.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            registerSelectAllObserver();
        } else {
            unregisterSelectAllObserver();
        }
    }

    protected void toolbarSetSearchVisible(boolean simpleSearchVisible, boolean advancedSearchVisible) {
        simpleSearchToolbar.setVisibility(simpleSearchVisible ? VISIBLE : GONE);
        toolbarAdvancedSearchButton.setVisibility(advancedSearchVisible ? VISIBLE : GONE);
    }

    protected void toolbarSetRefreshVisible(boolean visible) {
        toolbarRefreshButton.setVisibility(visible ? VISIBLE : GONE);
    }

    protected void toolbarSetSortVisible(boolean visible) {
        toolbarSortButton.setVisibility(visible ? VISIBLE : GONE);
    }

    protected void toolbarSetAddVisible(boolean visible) {
        toolbarAddButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Edit needs update or delete rights, a loaded non-empty adapter without error, and an update
     * command on the data source.
     */
    private boolean allowEdit() {
        return dataSource != null
                && (allowUpdate() || allowDelete())
                && !adapter.isDataSourceError() && adapter.getCount() > 0
                && dataSource.getDataSourceActionsProvider().isHasUpdateCommand();
    }

    private boolean allowUpdate() {
        return dataSource != null
                && (advancedControl.isUserHasUpdatePermission() || advancedControl.isAllowChangeToOwner());
    }

    private boolean allowDelete() {
        return advancedControl.isUserHasDeletePermission() || advancedControl.isAllowChangeToOwner();
    }

    public void showOverlay() {
        overlay.setVisibility(VISIBLE);
    }

    /**
     * Only for split view, where the details overlay was created.
     */
    public void showDetailsOverlay() {
        detailsViewOverLay.setVisibility(VISIBLE);
    }

    public void hideOverlay() {
        overlay.setVisibility(GONE);
    }

    public void hideDetailsOverlay() {
        detailsViewOverLay.setVisibility(GONE);
    }

    /**
     * Does not call super, so this FrameLayout's own clickable flag stays as it is; the null check
     * covers calls made before the sub view exists.
     */
    @Override
    public void setClickable(boolean isClickable) {
        if (getSubView() != null) {
            getSubView().setClickable(isClickable);
        }
    }

    public int getFirstVisiblePosition() {
        return getSubView() != null ? getSubView().getFirstVisiblePosition() : 0;
    }

    /**
     * Negative positions are ignored.
     */
    public void scrollToPosition(final int position, int scrollCoordinateInFirstView) {
        if (position >= 0) {
            if (getSubView() != null) {
                getSubView().scrollToPosition(position, scrollCoordinateInFirstView);
            }
        }
    }

    /**
     * Reads the adapter back from the sub view; returns null when there is no sub view or when
     * that call throws, which is logged.
     */
    public CellViewAdapter getAdapter() {
        try {
            if (getSubView() != null) {
                return getSubView().getCellViewAdapter();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Stores the adapter, makes this view its listener and hands it to the sub view.
     */
    public void setAdapter(CellViewAdapter adapter) {
        this.adapter = adapter;
        adapter.setListener(this);
        adapter.registerDataSetObserver(new DataSetObserver() {
        });
        getSubView().setCellViewAdapter(adapter);
    }

    @Override
    public void onItemClick(CellViewAdapter adapter, int position) {
        onItemClick(position);
    }

    /**
     * Show details at the specified position in gallery.
     *
     * @param position   position of details.
     * @param forceLoad  force to load detailsView.
     */
    private void showDetails(final int position, boolean forceLoad) {
        if ((selectedDetailViewPosition != position) || forceLoad) {
            int count = getAdapter().getCount();
            if (position < count) {
                selectedDetailViewPosition = position;
                detailsView.setVisibility(VISIBLE);
                onItemClick(position);
            } else {
                String message = String.format("Scroll error. Request to scroll %d of %d element", position, count);
                Log.e(TAG, message);
            }
        }
    }

    /**
     * Skipped when the data source is in error. Collects one-to-one relationships whose parent is
     * this data source, fetches each child record on a worker thread and puts its fields into the
     * item's values as "<childDataSourceId>.<fieldKey>", for example "7.name", before showing
     * details.
     */
    protected void onItemClick(final int position) {
        Log.d(TAG, "otItemClick");
        if (!getAdapter().isDataSourceError()) {
            final DatasourceItem item = getAdapter().getItem(position);
            List<Relationship> relations = new ArrayList<Relationship>();
            List<Relationship> drs = dataSource.getRelationships();
            for (Relationship relationship : drs) {
                if (Relationship.Type.ONE_TO_ONE.equals(relationship.getType()) && relationship.getParentDataSourceId() == dataSource.getId()) {
                    relations.add(relationship);
                }
            }
            // AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on
            // a worker; split view covers only the details area.
            new AsyncTask<Relationship, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    Log.d(TAG, "onPreExecute");
                    if (splitView) {
                        showDetailsOverlay();
                    } else {
                        showOverlay();
                    }
                }

                @Override
                protected Void doInBackground(Relationship... relationships) {
                    Log.d(TAG, "doInBackground");
                    for (Relationship relationship : relationships) {
                        DataSourceSelectResult selectResult = DataSourceUtils.getOneToOneDatasourceItemSync(relationship.getChildDataSourceId(), item, requestor);
                        // Merged only when exactly one child record comes back; zero or several
                        // results are ignored.
                        if (selectResult != null && selectResult.getItems().size() == 1) {
                            DatasourceItem result = selectResult.getItems().get(0);
                            for (String fieldKey : result.getValues().keySet()) {
                                item.getValues().put(result.getDataSourceId() + "." + fieldKey, result.getValues().get(fieldKey));
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    Log.d(TAG, "onPostExecute");
                    super.onPostExecute(aVoid);
                    if (splitView) {
                        hideDetailsOverlay();
                    } else {
                        hideOverlay();
                    }
                    // Shown after the overlay is hidden, using the item with the merged related
                    // fields.
                    viewDetail(item);
                }

            }.execute(relations.toArray(new Relationship[relations.size()]));

        }
    }

    /**
     * Show details in the split view or launch the details screen.
     */
    protected void viewDetail(DatasourceItem item) {
        if (splitView) {
            loadDataToDetailView(item);
        } else {
            UniversalFormControl listDetail = advancedControl.getListDetail();
            showDetailsScreen(item, listDetail);
        }
    }

    /**
     * Does nothing without a list detail form. When interstitial ads on detail views are enabled,
     * the app-wide counter goes up by one for each opened detail; the form is pushed with this
     * control's id as "parentControlId".
     */
    protected void showDetailsScreen(DatasourceItem item, UniversalFormControl listDetail) {
        if (listDetail != null) {
            SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
            InterstitialAdSettings interstitialAdSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
            if (interstitialAdSettings != null
                    && interstitialAdSettings.isShowAdsOnDetailViews()) {
                int adBoundsCount = snappiiApplication.getAdBoundsCount();
                adBoundsCount++;
                snappiiApplication.setAdBoundsCount(adBoundsCount);
            }
            listDetail.setControlView(SnappiiButton.ControlView.DETAIL_VIEW);
            listDetail.setAdSettings(getAdvancedControl().getAdSettings());
            SFormValue formValue = new SFormValue(listDetail.getControlId());
            formValue.setDatasourceItem(item);
            Bundle args = new Bundle();
            args.putString("parentControlId", getControlId());
            SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, args);
        }
    }

    /**
     * Builds a new form value for each item and sets the parent control id before assigning it,
     * then asks for a new layout.
     */
    protected void loadDataToDetailView(DatasourceItem datasourceItem) {
        final FormView detailsView = this.detailsView;
        if (detailsView != null) {
            detailsView.setParentControlId(this.getControlId());
            SFormValue detailsValue = new SFormValue(detailsView.getControlId());
            detailsValue.setDatasourceItem(datasourceItem);
            detailsView.setValue(detailsValue);
            detailsView.requestLayout();
        }
    }

    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }

    public AdvancedControl getAdvancedControl() {
        return advancedControl;
    }

    public void setAdvancedControl(AdvancedControl advancedControl) {
        this.advancedControl = advancedControl;
    }

    /**
     * Hides the empty view so it does not show under the overlay while a page loads.
     */
    @Override
    public void onDataLoadingStarted(CellViewAdapter adapter) {
        hideEmptyView();
        showOverlay();
    }

    private void hideEmptyView() {
        getSubView().getEmptyView().setVisibility(GONE);
    }

    /**
     * Order: hide the overlay, recompute the toolbar now that the count is known, then in gallery
     * mode 1 force the first item into details or hide details when empty, post queued tasks, and
     * finally grow a frame to fit.
     */
    @Override
    public void onDataLoaded(CellViewAdapter adapter, List<DatasourceItem> newLoadedItems) {
        hideOverlay();
        toolbarUpdate(false);
        if (advancedControl instanceof AdvancedGalleryControl) {
            int galleryMode = ((AdvancedGalleryControl) advancedControl).getGalleryMode();
            if (1 == galleryMode) {
                //Load first element to details
                if (adapter.getCount() > 0) {
                    // Forced so the first item reloads even if position 0 was already shown before
                    // this load.
                    showDetails(0, true);
                } else {
                    hideDetails();
                    hideDetailsOverlay();
                }
            }
        }
        // Posting runs each task after the current message, once the new items are in place;
        // removing it keeps it from running again on a later load.
        for (Iterator<Runnable> iterator = afterDataLoaded.iterator(); iterator.hasNext(); ) {
            post(iterator.next());
            iterator.remove();
        }
        if (needAdjustHeight()) {
            adjustHeight();
        }
    }

    /**
     * INVISIBLE keeps the details area's space in the layout.
     */
    private void hideDetails() {
        detailsView.setVisibility(INVISIBLE);
    }

    /**
     * True only in a frame whose sub view reports that it can expand.
     */
    protected boolean needAdjustHeight() {
        return advancedControl.getControlType() == ControlType.FRAME &&
                getSubView() != null &&
                getSubView().canExpand();
    }

    /**
     * Measures the toolbar with spec 0, which is UNSPECIFIED, and sets this view's height to
     * toolbar plus sub view height, for example 48 + 600 = 648 px, then asks the parent to lay out
     * again. It needs a parent and layout params.
     */
    protected void adjustHeight() {
        ViewParent parent = getParent();
        if (parent != null) {
            if (getSubView() != null) {
                listToolbar.measure(0, 0);
                getLayoutParams().height = listToolbar.getMeasuredHeight() + getSubView().measureHeight();
            }
            Log.d(TAG, "requestLayout after dataLoaded. this height " + getLayoutParams().height);
            parent.requestLayout();
        }
    }

    @Override
    public void onItemDelete(CellViewAdapter adapter, int position) {
        // Taken before removal so the list can return to where the user was.
        int firstVisiblePosition = getFirstVisiblePosition();
        try {
            DatasourceItem item = adapter.getItem(position);
            DataSourceManager dsm = DataSourceManager.getInstance();
            // The item leaves the adapter only if the data source reports success; failures and
            // exceptions leave the list as it was, with exceptions logged.
            DataSourceRemoveResult remove = dsm.remove(item.getDataSourceId(), item.getPrimaryKey());
            if (remove.isSuccess()) {
                adapter.remove(item);
                Log.d(TAG, remove.toString());
                if (needAdjustHeight()) {
                    adjustHeight();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        adapter.notifyDataSetInvalidated();
        scrollToPosition(firstVisiblePosition, DEFAULT_SCROLL_COORDINATE);
        // Updating the toolbar also ends edit mode if this delete emptied the list.
        toolbarUpdate(false);
    }

    /**
     * Empties the adapter, hides details in gallery mode 1 and scrolls back to the current first
     * visible position at offset 0.
     */
    public void clear(CellViewAdapter adapter) {
        adapter.clear();
        if (advancedControl instanceof AdvancedGalleryControl) {
            if (((AdvancedGalleryControl) advancedControl).getGalleryMode() == 1) {
                hideDetails();
            }
        }
        adapter.notifyDataSetInvalidated();
        scrollToPosition(getFirstVisiblePosition(), DEFAULT_SCROLL_COORDINATE);
    }

    @Override
    public void onItemEdit(CellViewAdapter adapter, int postition) {
        DatasourceItem item = adapter.getItem(postition);
        // Opens the custom update form if configured, otherwise this control's own id, in mode 2;
        // add uses mode 1.
        SFormValue formValue = new SFormValue(advancedControl.isCustomUpdateForm() ? advancedControl.getUpdateFormControlId() : controlId);
        formValue.setMode(2);
        Bundle args = new Bundle();
        args.putString("parentControlId", getControlId());
        formValue.setDatasourceItem(item);
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, args);
    }

    /**
     * Checking items is tracked by the adapter, so nothing happens here.
     */
    @Override
    public void onItemCheck(CellViewAdapter adapter, int postition, boolean checked) {
    }

    /**
     * Picks the message in this order: an expired token gives the localized auth title and starts
     * OAuth; an SHttpException gives its own message; otherwise the exception message; with no
     * message and no connection, the disconnected text. An IOException with a null message while
     * online ends with the generic "error" text.
     */
    @Override
    public void onDataLoadingError(CellViewAdapter adapter, Exception exception) {
        hideOverlay();
        toolbarUpdate(false);
        String dialogMessage = null;
        if (exception instanceof AuthenticationTokenExpiredException) {
            dialogMessage = Utils.getLocalString("oAuthTitle", "Authentication Needed");
            startOAuth();
        } else if (exception instanceof SHttpException) {
            dialogMessage = ((SHttpException) exception).getSnappiiMessage();
        } else if (exception.getMessage() != null) {
            dialogMessage = exception.getMessage();
        } else if (!Utils.isConnected()) {
            dialogMessage = Utils.getLocalString("internetIsDisconnected");
        }
        if (dialogMessage == null || dialogMessage.isEmpty()) {
            dialogMessage = Utils.getLocalString("error");
        }
        Toast.makeText(getContext(), dialogMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * A successful OAuth result is not acted on here; errors are shown as a short toast.
     */
    private void startOAuth() {
        //we initiate oauth session for the data source
        OAuthHelper.startOAuth(requestor, dataSource.getId(), getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates an empty item under the parent record and opens the custom add form, or this
     * control's form, in mode 1. The invalidate listener is notified as soon as the form is
     * pushed.
     */
    private void add() {
        DatasourceItem item = DatasourceItem.createEmpty();
        item.setDataSourceId(advancedControl.getDataSourceId());
        item.setParentItem(parentDataSourceItem);
        SFormValue formValue = new SFormValue(advancedControl.isCustomAddForm() ? advancedControl.getAddFormControlId() : controlId);
        formValue.setDatasourceItem(item);
        formValue.setMode(1);
        Bundle args = new Bundle();
        args.putString("parentControlId", getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, args);
        notifyInvalidated();
    }

    /**
     * The label follows the new state: entering edit mode shows "Done" and leaving it shows
     * "Edit". Cells switch between EDIT and NONE and are rebound, then the toolbar hides share,
     * add and refresh as needed.
     */
    private void edit() {
        String text;
        if (!isEditModeEnabled) {
            text = Utils.getLocalString("doneButton", "Done");
        } else {
            text = Utils.getLocalString("editButton", "Edit");
        }
        isEditModeEnabled = !isEditModeEnabled;
        toolbarEditButton.setText(text);
        getAdapter().setCellViewState(isEditModeEnabled ? CellViewState.EDIT : CellViewState.NONE);
        getAdapter().notifyDataSetChanged();
        toolbarUpdate(false);
    }

    /**
     * Toggles share mode: send and select-all follow the flag, cells switch to SELECTION or NONE,
     * and toolbarUpdate relabels the share button as Cancel.
     */
    protected void share() {
        isInShareMode = !isInShareMode;
        toolbarSetSendVisible(isInShareMode);
        toolbarSelectAllVisible(isInShareMode);
        getAdapter().setCellViewState(isInShareMode ? CellViewState.SELECTION : CellViewState.NONE);
        getAdapter().notifyDataSetChanged();
        toolbarUpdate(false);
    }

    /**
     * Sends this view as the sender and does nothing without a listener, unlike the overload
     * below, which refreshes.
     */
    private void notifyInvalidated() {
        if (invalidateListener != null) {
            invalidateListener.invalidated(this);
        }
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    /**
     * The listener is told first, with the raw text. The parent record is set on the returned
     * query only for local-scope search; then selection is reset, the adapter reloads, and the
     * text goes into the field's history.
     */
    protected void simpleSearch(String searchString) {
        if (listener != null) {
            listener.onSearchStarted(this, searchString);
        }
        SelectDataQuery query = advancedControl.getSimpleSearchQuery(searchString, getAdapter().getDsAdapter().getQuery());
        if (advancedControl.getSearchScope() == DataSource.Scope.LOCAL) {
            query.setParentDataSourceItem(parentDataSourceItem);
        }
        getAdapter().resetSelection();
        getAdapter().refresh();
        InputHistoryManager.addInputHistory(getControlId(), toolbarSearchField);
    }

    /**
     * If the server search filter is not ready, the list is cleared instead of loaded. Otherwise
     * sort, parent and search filter are written into the adapter's query with cache reads off for
     * this reload, and cache reads are turned back on afterwards for later loads through the same
     * query.
     */
    @Override
    public void refresh() {
        if (!advancedControl.getServerSearchOptions().isFilterReady()) {
            Log.d(TAG, "search filter is not ready");
            clear(adapter);
        } else {
            setRefreshPosition(true);
            stopScroll();
            SelectDataQuery query = getAdapter().getDsAdapter().getQuery();
            query.setSortOptions(advancedControl.getSortOptions());
            query.setParentDataSourceItem(parentDataSourceItem);
            query.setAllowSelectFromCache(false);
            advancedControl.assignSearchFilter(query);
            getAdapter().resetSelection();
            getAdapter().refresh();
            getAdapter().getDsAdapter().getQuery().setAllowSelectFromCache(true);
        }
    }

    protected void stopScroll() {
        if (getSubView() != null) {
            getSubView().stopScroll();
        }
    }

    /**
     * Told before a simple search runs, with the text the user typed.
     */
    public static interface AdvancedListListener {

        void onSearchStarted(SBaseListView listView, String searchParameter);
    }

    /**
     * User tags are replaced in the address and message but not in the subject. With no media,
     * ACTION_SEND carries the report with its MIME type; otherwise ACTION_SEND_MULTIPLE with type
     * text/plain carries the media and then the report last.
     */
    private void sendEmail(File reportFile, ArrayList<Uri> additionalAttaches) {
        String email = UserLoginInfo.replaceUserTags(advancedControl.getEmailAddress(), SnappiiApplication.getInstance().getUserInfo());
        String subject = advancedControl.getSubject();
        String message = UserLoginInfo.replaceUserTags(advancedControl.getMessage(), SnappiiApplication.getInstance().getUserInfo());
        // Copied so adding the report does not change the caller's list.
        ArrayList<Uri> attaches = new ArrayList<Uri>(additionalAttaches);
        final Intent emailIntent;
        if (attaches.isEmpty()) {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            //set MIME type of the report for a single attachment
            String mime = IOUtils.getMimeType(getContext(), reportFile);
            if (StringUtils.isNotBlank(mime) && additionalAttaches.isEmpty()) {
                emailIntent.setType(mime);
            }
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(reportFile));
        } else {
            emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            attaches.add(Uri.fromFile(reportFile));
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attaches);
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        getContext().startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Passes results to the embedded details form in split view and returns false in every case.
     */
    @Override
    public boolean onActivityResult(SBundle sBundle) {
        if (splitView) {
            detailsView.sendActivityResults(Arrays.asList(sBundle));
        }
        return false;
    }

    protected SViewListener getsViewListener() {
        return sViewListener;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    /**
     * Checks for the next page first, then stores the offset for saveState.
     */
    @Override
    public void scrollChanged(int firstVisible, int visibleCount, int totalCount, int scrollCoordinateInFirstView) {
        fireScrollChanged(firstVisible, visibleCount, totalCount);
        this.scrollCoordinateInFirstView = scrollCoordinateInFirstView;
    }

    public AdvancedListListener getListener() {
        return listener;
    }

    public void setListener(AdvancedListListener listener) {
        this.listener = listener;
    }

    @Override
    public void saveState(StateBundle stateBundle) {
        // Both values are keyed by controlId, so each list on a screen keeps its own position.
        stateBundle.setScrollPosition(controlId, getFirstVisiblePosition());
        stateBundle.setScrollY(controlId, scrollCoordinateInFirstView);
    }

    @Override
    public void restoreState(StateBundle stateBundle) {
        // Scrolling must wait for the next data load because the items do not exist yet; a
        // negative position is not queued.
        final int position = stateBundle.getScrollPosition(controlId);
        final int scroll = stateBundle.getScrollY(controlId);
        if (position >= 0) {
            afterDataLoaded.add(new Runnable() {
                @Override
                public void run() {
                    scrollToPosition(position, scroll);
                }
            }); //scroll after data is loaded
        }
    }

    /**
     * Adapter invalidations arrive here and are passed on with their original sender.
     */
    @Override
    public void invalidated(Object sender) {
        notifyInvalidated(sender);
    }

    /**
     * With no listener set, this view reloads its own data.
     */
    private void notifyInvalidated(Object sender) {
        Log.i(TAG, "notifyInvalidated");
        if (invalidateListener != null) {
            invalidateListener.invalidated(sender);
        } else {
            refresh();
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * Checks or unchecks every item by index; the select-all observer then updates the button
     * label.
     */
    protected void selectAll(boolean isSelectAllMode) {
        CellViewAdapter adapter = getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.checkItem(isSelectAllMode, i);
        }
    }

    /**
     * Hidden for an empty list. With 3 of 3 checked, isAllItemsChecked is true, so the mode is
     * false, the label reads "Deselect All" and the next click unchecks all.
     */
    protected void calculateSelectAllButtonVisibility() {
        int visibility = getAdapter().getCount() == 0 ? GONE : VISIBLE;
        selectAllButton.setVisibility(visibility);
        setSelectButtonMode(!getAdapter().isAllItemsChecked());
    }

    private void setSelectButtonMode(boolean isSelectAllMode) {
        if (!isSelectAllMode) {
            selectAllButton.setText(Utils.getLocalString("deselectAllButton", "Deselect All"));
        } else {
            selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
        }
        selectAllButton.setTag(isSelectAllMode);
    }

    /**
     * The observer is created once and registered each time select-all is shown;
     * unregisterSelectAllObserver undoes it.
     */
    protected void registerSelectAllObserver() {
        if (selectAllObserver == null) {
            selectAllObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    calculateSelectAllButtonVisibility();
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                    calculateSelectAllButtonVisibility();
                }
            };
        }
        getAdapter().registerDataSetObserver(selectAllObserver);
    }

    protected void unregisterSelectAllObserver() {
        if (selectAllObserver != null) {
            getAdapter().unregisterDataSetObserver(selectAllObserver);
        }
    }

    /**
     * The list holds no form value: getValue returns null and setValue ignores its input.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue sValueMap) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Loads the next page when the last item is visible. With first 15, visible 5 and total 20, 15
     * + 5 ≥ 20 triggers loadMore if the adapter has more; a total of 0 never pages.
     */
    private void fireScrollChanged(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
            CellViewAdapter adapter = getAdapter();
            if (adapter != null && adapter.hasMore()) {
                adapter.loadMore();
            }
        }
    }

    /**
     * Only split view saves anything beyond the flag: the details form value and its state.
     */
    @Override
    public Serializable getState() {
        State result = new State();
        result.splitView = splitView;
        if (splitView) {
            //save details view
            result.detailsViewValue = detailsView.getValue();
            result.galleryDetailsStates.put(detailsView.getControlId(), detailsView.getState());
        }
        return result;
    }

    /**
     * Restores only in split view and only if the saved map has an entry for the current details
     * control id; the value is set before the state is loaded.
     */
    @Override
    public void loadState(Serializable state) {
        if (state instanceof State) {
            State typedState = (State) state;
            if (splitView && typedState.galleryDetailsStates.containsKey(detailsView.getControlId())) {
                //restore details view state
                if (typedState.detailsViewValue != null) {
                    detailsView.setValue(typedState.detailsViewValue);
                }
                detailsView.loadState(typedState.galleryDetailsStates.get(detailsView.getControlId()));
            }
        }
    }

    /**
     * Set by refresh(); no other code in this class reads it.
     */
    public boolean isRefreshPosition() {
        return refreshPosition;
    }

    public void setRefreshPosition(boolean refreshPosition) {
        this.refreshPosition = refreshPosition;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Registration here is paired with unregistration in onDetachedFromWindow, using the same data
     * source id.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DataSourceManager.getInstance().registerInvalidateListener(this, advancedControl.getDataSourceId());
    }

    /**
     * Refreshes only for this view's own data source and not for record deletions, which
     * onItemDelete has already removed from the adapter. post defers the refresh to this view's
     * UI-thread message queue.
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, final Reason reason, final List<String> affectedRecordsPrimaryKeys) {
        if (dataSource != null && dataSource.getId() == dataSourceId &&
                reason != Reason.RECORD_DELETED) {
            post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    /**
     * Destroys the shared requestor before the superclass detach and stops listening for
     * invalidations.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (requestor != null) {
            requestor.destroy();
        }
        super.onDetachedFromWindow();
        DataSourceManager.getInstance().unregisterInvalidateListener(this, advancedControl.getDataSourceId());
    }

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public boolean isInShareMode() {
        return isInShareMode;
    }

    /**
     * Returns true here; subclasses may override it.
     */
    public boolean isHighlightItemInEditMode() {
        return true;
    }

}
