/*
 * Adapts a growing, paged list of Application records to a RecyclerView, with an optional progress
 * row appended after the last item while more data is loading. The loading flag and the list size
 * decide the item count and which view type each position gets. showProgressView and
 * removeProgressView add and remove that trailing row, and addItems removes it before appending a
 * page. Item rows bind name, optional version and status, and an icon, and they forward clicks to
 * a listener set on the adapter.
 */
package com.solrafen.snappii.preview;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for RecyclerView.
 */
class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * There are two view types: a row for one Application, and the single progress row that comes
     * after all of them while loading is true.
     */
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_PROGRESS = 2;

    /**
     * While true, one extra progress row sits at index applications.size(), just after the last
     * application.
     */
    private boolean loading = false;
    private OnItemClickListener mOnItemClickListener;
    private boolean showDetails = false;

    /**
     * The backing list, read directly by position. Every position below its size is an item row.
     */
    List<Application> applications = new ArrayList<Application>();
    private DrawableManager dm;

    /**
     * The drawable manager comes from the application singleton and is used by every row to load
     * its icon.
     */
    public AppListAdapter() {
        dm = SnappiiApplication.getInstance().getDrawableManager();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Only item rows are bound, because the progress row has nothing to fill. The adapter's
        // current listener is handed to the holder on each bind, so a recycled holder picks up
        // whichever listener was set last.
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            AppViewHolder cellViewHolder = ((AppViewHolder) holder);
            cellViewHolder.bind(applications.get(position));
            ((AppViewHolder) holder).setOnClickListener(mOnItemClickListener);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // Positions at or past the list size map to the progress row. For example, with 3 apps
        // loaded, position 3 is the progress row.
        return position >= applications.size() ? VIEW_TYPE_PROGRESS : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        RecyclerView.ViewHolder vh;
        // Each view type gets its own layout and holder class, matching the type chosen in
        // getItemViewType.
        if (viewType == VIEW_TYPE_ITEM) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.applist_row_layout, parent, false);
            vh = new AppViewHolder(itemView);
        } else {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.applist_row_progress_layout, parent, false);
            vh = new ProgressViewHolder(itemView);
        }
        return vh;
    }

    @Override
    public int getItemCount() {
        // The progress row counts as one extra item. For example, 3 apps with loading true gives a
        // count of 4.
        int size = applications == null ? 0 : applications.size();
        return loading ? ++size : size;
    }

    /**
     * The position is passed straight to the list, so only item positions are valid here, not the
     * progress row's.
     */
    public Application getItem(int position) {
        return applications == null ? null : applications.get(position);
    }

    public void addItems(List<Application> insertItems) {
        // Loading is cleared before getItemCount is read, so positionStart equals the list size.
        // For example, with 10 apps and the progress row showing, row 10 is removed and the 5 new
        // apps are reported at positions 10 to 14.
        if (loading) {
            loading = false;
            notifyItemRemoved(applications.size());
        }
        int positionStart = getItemCount();
        applications.addAll(insertItems);
        notifyItemRangeInserted(positionStart, insertItems.size());
    }

    public void clear() {
        // The whole list, including any progress row, is redrawn through notifyDataSetChanged
        // rather than through per-item removals.
        if (applications != null) {
            applications.clear();
        }
        loading = false;
        notifyDataSetChanged();
    }

    /* View holder for Application data row (mode VIEW_TYPE_ITEM) */
    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textViewAppLabel;
        private TextView textViewAppVersion;
        private TextView textViewAppStatus;
        private ImageView imageView;

        /**
         * This is the holder's own listener, set on every bind from onBindViewHolder. It is
         * separate from the adapter's field of the same name.
         */
        private OnItemClickListener mOnItemClickListener;

        public AppViewHolder(View view) {
            super(view);

            textViewAppLabel = (TextView) view.findViewById(R.id.row_app_label);
            textViewAppVersion = (TextView) view.findViewById(R.id.row_app_version);
            textViewAppStatus = (TextView) view.findViewById(R.id.row_app_status);
            imageView = (ImageView) view.findViewById(R.id.row_app_icon);

            // The holder itself receives clicks on the whole row and forwards them with its
            // position.
            view.setOnClickListener(this);
        }

        public void bind(Application app) {
            // A null app leaves the row views as they were. When details are off, the version and
            // status views are hidden instead of filled.
            if (app != null) {
                textViewAppLabel.setText(app.getName());
                textViewAppLabel.setTextColor(0xfff48e1b);
                if (isShowDetails()) {
                    textViewAppVersion.setText(app.getVersion());
                    textViewAppVersion.setTextColor(Color.GRAY);
                    textViewAppStatus.setText(app.getStatus());
                    textViewAppStatus.setTextColor(Color.GRAY);
                } else {
                    textViewAppVersion.setVisibility(View.GONE);
                    textViewAppStatus.setVisibility(View.GONE);
                }

                String icon = app.getIcon();
                // The placeholder replaces whatever image a recycled row last showed. The icon
                // value and the view are then handed to the drawable manager.
                imageView.setImageResource(R.drawable.app_list_icon);
                dm.fetchDrawableOnThread(icon, imageView);
            }
        }

        @Override
        public void onClick(View v) {
            // A click before any listener has been bound is ignored.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, getPosition());
            }
        }

        public void setOnClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }
    }

    /* View holder when list is loaded with progress bar (mode VIEW_TYPE_PROGRESS) */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressViewHolder(View view) {
            super(view);
        }
    }

    public void showProgressView() {
        // The row is inserted only once, so repeated calls while already loading do nothing.
        if (!loading) {
            loading = true;
            notifyItemInserted(applications.size());
        }
    }

    public void removeProgressView() {
        // This takes the row off the end of the list without touching the applications. It does
        // nothing when no progress row is showing.
        if (loading) {
            notifyItemRemoved(applications.size());
            loading = false;
        }
    }

    public boolean isShowDetails() {
        return showDetails;
    }

    public void setShowDetails(boolean showDetails) {
        // No change is notified here, so only rows bound after this call reflect the new setting.
        this.showDetails = showDetails;
    }


    /**
     * Receives the clicked row view and the holder's position at the time of the click.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
}
