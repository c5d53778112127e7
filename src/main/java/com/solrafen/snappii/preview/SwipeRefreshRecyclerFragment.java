/*
 * An abstract base for a fragment that lists Application items in a RecyclerView, wrapped in a
 * swipe-to-refresh layout, with an empty or error view, a retry button and a central progress bar.
 * Subclasses implement refresh(page, isReloadContent) to fetch a page and startApp to open a
 * chosen item. They report back through onDownloadPrepare, then onDownloadComplete or
 * onDownloadError, and ApplicationHandler can deliver the last two from a BaseAsyncHandler. The
 * first load and retry request FIRST_PAGE with isReloadContent true. Pull-to-refresh requests
 * FIRST_PAGE, and endless scrolling requests later pages, both with false.
 */
package com.solrafen.snappii.preview;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Application;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class SwipeRefreshRecyclerFragment extends Fragment {
    private static final String TAG = SwipeRefreshRecyclerFragment.class.getSimpleName();

    protected static final int FIRST_PAGE = 0;

    private ListFragmentSwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private TextView emptyText;
    private LinearLayout emptyView;
    private EndlessRecyclerOnScrollListener endlessScrollListener;
    private Button retryButton;
    private ContentLoadingProgressBar contentProgress;

    private AppListAdapter adapter;
    /**
     * Shown when a reload returns nothing. It stays "" unless setEmptyMessage is called.
     */
    private String emptyMessage ="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_list, container, false);

        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        retryButton = (Button) view.findViewById(R.id.retry_btn);
        contentProgress = (ContentLoadingProgressBar) view.findViewById(R.id.content_progress);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // The inflated layout becomes the only child of the swipe layout, and the swipe layout is
        // what is returned as the fragment's root view.
        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.preview_background_color));
        mSwipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return mSwipeRefreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here but attached to the list only in onResume.
        endlessScrollListener = new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore(int current_page) {
                refresh(current_page, false);
            }
        };

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With isReloadContent false, onDownloadComplete keeps the current items and
                // appends the result.
                refresh(FIRST_PAGE, false);
            }
        });

        retryButton.setText(getResources().getString(R.string.preview_retry_text));
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With isReloadContent true, the adapter is cleared when the result arrives, and
                // an empty result shows the empty view again.
                refresh(FIRST_PAGE, true);
            }
        });

        adapter = new AppListAdapter();
        adapter.setShowDetails(true);

        adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                // Null items are ignored, so a tap on a position without an Application does
                // nothing.
                Application mApplication = adapter.getItem(position);

                if(mApplication != null){
                    // keep current app
                    SnappiiApplication.getInstance().setCurrentApp(mApplication);

                    startApp(mApplication);
                }
            }
        });

        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, after onCreateView and onViewCreated have built the views and
        // the adapter.
        refresh(FIRST_PAGE, true);
    }

    @Override
    public void onResume(){
        super.onResume();

        // The scroll listener is attached only while the fragment is resumed, so no further pages
        // load while it is paused.
        mRecyclerView.addOnScrollListener(endlessScrollListener);
    }

    @Override
    public void onPause(){
        super.onPause();

        mRecyclerView.removeOnScrollListener(endlessScrollListener);
    }

    protected abstract void refresh(int page, boolean isReloadContent);

    protected abstract void startApp(Application mApplication);

    /**
     * Swipe is disabled in the empty state, so the retry button is the way to reload.
     */
    private void showEmptyText(CharSequence text) {
        emptyText.setText(text);
        contentProgress.hide();
        emptyView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);

        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void hideContentProgress() {
        emptyView.setVisibility(View.GONE);
        contentProgress.hide();
        mRecyclerView.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * With showProgress, the list and empty view are hidden, swipe is disabled and the central
     * spinner shows. Without it, only a paging load (not a reload) adds a progress row through the
     * adapter. A reload without showProgress changes nothing here.
     */
    public void onDownloadPrepare(boolean isReloadContent, boolean showProgress){
        if(showProgress) {
            mSwipeRefreshLayout.setEnabled(false);
            emptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            contentProgress.show();
        }else{
            if(!isReloadContent) {
                adapter.showProgressView();
            }
        }
    }

    /**
     * Tracing the cases: a reload with an empty result clears the list and shows emptyMessage. A
     * page load with an empty result removes the progress row if the adapter is loading. A
     * non-empty result is appended and the list is shown. Every case then tells the scroll
     * listener the load has finished.
     */
    public void onDownloadComplete(List<Application> result, boolean isReloadContent) {
        if(isReloadContent) {
            adapter.clear();
        }

        if( (result == null) || result.isEmpty() ) {
            if(isReloadContent){
                showEmptyText(emptyMessage);
            }else{
                if(adapter.isLoading()) {
                    adapter.removeProgressView();
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }
        } else {
            adapter.addItems(result);
            hideContentProgress();
        }
        endlessScrollListener.onLoadCompleted(isReloadContent);
    }

    public void onDownloadError() {
        showEmptyText(getResources().getString(R.string.preview_error_message));
    }

    /**
     * Static, and it holds the fragment only weakly, so a pending request does not keep the
     * fragment alive. The getActivity check skips results that arrive after the fragment has
     * detached.
     */
    public static class ApplicationHandler extends BaseAsyncHandler<List<Application>> {
        private final WeakReference<SwipeRefreshRecyclerFragment> swipeFragmentRef;
        private final boolean isReloadContent;

        public ApplicationHandler(SwipeRefreshRecyclerFragment view, boolean isReloadContent) {
            this.swipeFragmentRef = new WeakReference<>(view);
            this.isReloadContent = isReloadContent;
        }

        @Override
        public void onSuccess(List<Application> result) {
            SwipeRefreshRecyclerFragment swipeFragment = swipeFragmentRef.get();
            if (swipeFragment != null) {
                if (swipeFragment.getActivity() != null) {
                    swipeFragment.onDownloadComplete(result, isReloadContent);
                }
            }
        }

        @Override
        public void onError(Exception e) {
            // The error is logged even when the fragment is gone and nothing else happens.
            Log.e(TAG, e.getMessage(), e);
            SwipeRefreshRecyclerFragment swipeFragment = swipeFragmentRef.get();
            if (swipeFragment != null) {
                if (swipeFragment.getActivity() != null) {
                    swipeFragment.onDownloadError();
                }
            }
        }
    }

    /*
    * Lets the pull-to-refresh gesture start only when the app bar is fully expanded
    * and the list is scrolled to its top.
    * */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
            public ListFragmentSwipeRefreshLayout(Context context) {
                super(context);
            }

            @Override
            public boolean canChildScrollUp() {
                // Returning true blocks the refresh gesture, so refresh is refused while the app
                // bar is not fully expanded. When the list is hidden (empty view showing), false
                // is returned, although showEmptyText has already disabled swipe.
                if (getActivity() instanceof OnAppBarFullyExpanded
                        && !((OnAppBarFullyExpanded) getActivity()).isExpandedShowing()) {
                    return true;
                } else if (mRecyclerView.getVisibility() == View.VISIBLE) {
                    return canListViewScrollUp(mRecyclerView);
                }
                return false;
            }

            @SuppressWarnings("deprecation")
            private boolean canListViewScrollUp(RecyclerView recyclerView) {
                // Direction -1 means upward, so true means the list is not at its top.
                if (Build.VERSION.SDK_INT >= 14) {
                    // For ICS and above we can call canScrollVertically() to determine this
                    return ViewCompat.canScrollVertically(recyclerView, -1);
                } else {
                    // Pre-ICS we need to manually check the recycler view's first visible item
                    // and its position in the list
                    return layoutManager.getChildCount() > 0 &&
                            (layoutManager.findFirstVisibleItemPosition() > 0
                                    || layoutManager.getChildAt(0).getTop() < layoutManager.getPaddingTop());
                }
            }
        }

    /**
     * Must be set before a reload returns empty for the text to appear, because showEmptyText
     * reads the field at that moment.
     */
    public void setEmptyMessage(String message){
        emptyMessage = message;
    }
}
