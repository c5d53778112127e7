/*
 * Pages through the results of a SelectDataQuery for a list screen, keeping the loaded rows in
 * availableItems and reporting progress to a single Listener. A load starts with doQuery or
 * loadMore and asks DataSourceManager for one page. An AsyncTask then drops rows flagged as
 * deleted in its background step and merges the rest in onPostExecute on the main thread. A page
 * that comes back short after filtering triggers the next page automatically, so one loading cycle
 * can span several requests and ends with a single onDataLoaded carrying every page gathered. A
 * reset swaps in a new list, which is how pages from requests still in flight are recognised as
 * stale and dropped.
 */
package com.solrafen.snappii.ui.activities;

import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.ArrayList;
import java.util.List;

public class DataSourceAdapter {

    public static final String TAG = DataSourceAdapter.class.getSimpleName();

    public static interface Listener {

        void onDataLoadingStarted(DataSourceAdapter adapter);
        void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> items);
        void onDataLoadingError(Exception e);
        void onCacheReset(DataSourceAdapter adapter);

    }

    /**
     * Rows loaded so far. A reset replaces this with a new instance, and the identity of that
     * instance marks which loading cycle a callback belongs to.
     */
    private List<DatasourceItem> availableItems;
    /**
     * Filtered rows gathered during the current loading cycle, possibly across several chained
     * pages; null between cycles.
     */
    private List<DatasourceItem> loadingPageItems;
    /**
     * -1 means no count is known yet, which hasMore treats as more to load. Otherwise it holds the
     * server total, the list size when a page came back empty, or 0 after an error or clear.
     */
    private int totalCount = -1;
    /**
     * Page counter passed to setStart; it starts at -1 so the first loadMore asks for page 0.
     */
    private int currentPage = -1;

    private Listener listener;
    private SelectDataQuery query;

    /**
     * Set when a cycle starts and cleared only by onDataLoaded or onDataLoadingError, so loadMore
     * is ignored while chained pages are still arriving.
     */
    private boolean isLoading = false;
    private final NewSnappiiRequestor requestor;

    public DataSourceAdapter(SelectDataQuery query, NewSnappiiRequestor requestor) {
        this.query = query;
        this.requestor = requestor;
        availableItems = new ArrayList<>();
    }

    /**
     * Example: with totalCount 25 and 20 rows loaded this returns true; with totalCount 0 after an
     * error it returns false.
     */
    public boolean hasMore() {
        return getTotalCount() > getCurrentCount() || getTotalCount() == -1;
    }

    public int getCurrentCount() {
        return availableItems.size();
    }

    /**
     * Appends the next page without a reset; calls made while a load is running are dropped rather
     * than queued.
     */
    public void loadMore() {
        if (!isLoading) {
            query.setStart(++currentPage);
            doQuery(query, false);
        }
    }

    /**
     * Starts one loading cycle for the given query. With resetCache true the counter goes back to
     * page 0 and availableItems is replaced, so callbacks from an earlier request see a different
     * list and discard their page.
     */
    public void doQuery(final SelectDataQuery query, boolean resetCache) {
        if (resetCache) {
            currentPage = 0;
            query.setStart(currentPage);
            availableItems = new ArrayList<>();
            onCacheReset();
        }
        // Kept when non-null so that pages requested by the chaining below accumulate into the
        // same list until onDataLoaded hands it out.
        if (loadingPageItems == null) {
            loadingPageItems = new ArrayList<DatasourceItem>();
        }
        // Captured so the callbacks can compare identity with the field and detect a reset that
        // happened while the request was in flight.
        final List<DatasourceItem> finalAvailableItems = availableItems;
        onDataLoadingStarted();

        try {
            DataSourceManager.getInstance().select(query, new BaseAsyncHandler<DataSourceSelectResult>() {
                @Override
                public void onSuccess(final DataSourceSelectResult result) {
                    AsyncTask<DataSourceSelectResult, Void, List<DatasourceItem>> task = new AsyncTask<DataSourceSelectResult, Void, List<DatasourceItem>>() {
                        @Override
                        protected List<DatasourceItem> doInBackground(DataSourceSelectResult... params) {
                            DataSourceSelectResult result = params[0];
                            List<DatasourceItem> av = null;
                            // Returning null here makes onPostExecute skip the page entirely.
                            if (availableItems != finalAvailableItems) {
                                // cache was reset while loading, drop this page
                            } else {
                                List<DatasourceItem> items = result.getItems();
                                av = new ArrayList<>();
                                for (DatasourceItem item : items) {
                                    if (!item.isSnappiiIsDeleted()) {
                                        av.add(item);
                                    }
                                }
                            }
                            return av;
                        }

                        @Override
                        protected void onPostExecute(List<DatasourceItem> datasourceItems) {
                            // Checked again because a reset can still happen between the
                            // background step and this main-thread step.
                            if (datasourceItems != null && availableItems == finalAvailableItems) {
                                addDatasourceItemsToList(datasourceItems, finalAvailableItems);
                                // An empty raw page means the end was reached, so the total is
                                // pinned to the rows held and hasMore turns false. The raw size is
                                // tested, not the filtered one, so a page whose rows were all
                                // deleted still uses the server total.
                                if(result.getItems().size()== 0) {
                                    setTotalCount(finalAvailableItems.size());
                                } else {
                                    setTotalCount(result.getTotal());
                                }
                                fireRawPageLoaded(datasourceItems);
                                // Chains the next page when filtering shrank this one and the
                                // total is not yet reached. Example: page size 20 and 20 raw rows
                                // with 3 deleted leaves 17; with a total of 50 and 17 held, the
                                // next page is requested and the listener gets
                                // onDataLoadingStarted again instead of onDataLoaded.
                                if (datasourceItems.size() < query.getPageSize() && finalAvailableItems.size() < totalCount) {
                                    query.setStart(++currentPage);
                                    doQuery(query, false);
                                } else {
                                    onDataLoaded();
                                }
                            }
                        }
                    };
                    task.execute(result);
                }

                @Override
                public void onError(Exception e) {
                    // Errors for a superseded list are ignored; otherwise totalCount 0 stops
                    // hasMore from reporting further pages.
                    if (availableItems == finalAvailableItems) {
                        setTotalCount(0);
                        Log.e(TAG, e.getMessage(), e);
                        onDataLoadingError(e);
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures thrown while issuing the select itself, before any callback runs;
            // totalCount is left as it was.
            Log.e(TAG, e.getMessage(), e);
            onDataLoadingError(e);
        }
    }

    private void fireRawPageLoaded(List<DatasourceItem> datasourceItems) {
        if (loadingPageItems != null) {
            loadingPageItems.addAll(datasourceItems);
        }
    }

    private void onCacheReset() {
        if (listener != null) {
            listener.onCacheReset(this);
        }
    }

    /**
     * Runs against a new SelectDataQuery built from the stored one, so setStart calls during this
     * cycle act on that instance rather than on the query field.
     */
    public void doQuery(boolean resetCache) {
        SelectDataQuery queryCopy = new SelectDataQuery(query);
        doQuery(queryCopy, resetCache);
    }

    private void onDataLoadingStarted() {
        isLoading = true;
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }
    }

    private void onDataLoaded() {
        isLoading = false;
        if (listener != null) {
            listener.onDataLoaded(this, loadingPageItems);
        }
        // Cleared after delivery so the next cycle starts gathering from empty.
        loadingPageItems = null;
    }

    private void onDataLoadingError(Exception e) {
        isLoading = false;
        if (listener != null) {
            listener.onDataLoadingError(e);
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public DatasourceItem getItem(int position) {
        return availableItems.get(position);
    }

    public void remove(DatasourceItem object) {
        availableItems.remove(object);
        totalCount--;
    }

    public void clear() {
        availableItems.clear();
        // A total of 0 makes hasMore return false until a later load sets a new total.
        totalCount = 0;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public SelectDataQuery getQuery() {
        return query;
    }

    public void setQuery(SelectDataQuery query) {
        this.query = query;
    }

    /**
     * Replaces an existing row with the same primary key by removing it and appending the new one,
     * so an updated row moves to the end of the list. The break after removal is needed because
     * continuing the for-each after changing the list can throw ConcurrentModificationException.
     * Existing rows with a null key never match.
     */
    private void addDatasourceItemToList(DatasourceItem item, List<DatasourceItem> list) {
        String pk2 = item.getPrimaryKey();
        for (DatasourceItem deletedItem: list) {
            String pk1 = deletedItem.getPrimaryKey();
            if (pk1 !=null && pk1.equals(pk2)) {
                list.remove(deletedItem);
                break;
            }
        }
        list.add(item);
    }

    private void addDatasourceItemsToList(List<DatasourceItem> items, List<DatasourceItem> list) {
        for (DatasourceItem item : items) {
            addDatasourceItemToList(item, list);
        }
    }

    private void setTotalCount(int total) {
        this.totalCount = total;
    }
    
    public boolean isLoading() {
        return isLoading;
    }
}
