package com.solrafen.snappii.preview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within VISIBLE_THRESHOLD rows of its end.
 * Only one page is asked for at a time: the next request waits for onLoadCompleted.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

	private static final int VISIBLE_THRESHOLD = 5;

	private int currentPage = 0;
	private boolean loading = false;

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		int totalItemCount = layoutManager.getItemCount();
		int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
		if (!loading && dy > 0 && lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount) {
			loading = true;
			currentPage++;
			onLoadMore(currentPage);
		}
	}

	/**
	 * A reload starts counting pages from the first one again.
	 */
	public void onLoadCompleted(boolean isReloadContent) {
		loading = false;
		if (isReloadContent) {
			currentPage = 0;
		}
	}

	public abstract void onLoadMore(int current_page);
}
