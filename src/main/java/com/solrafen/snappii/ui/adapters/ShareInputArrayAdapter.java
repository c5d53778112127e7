/*
 * Binds a list of SValue share items to a RecyclerView, one card per item. getItemViewType maps
 * each value's class to a view type, and onCreateViewHolder builds the matching holder. Every
 * holder inflates the same card shell and adds its own content into the shell's container: text,
 * an image, an image plus a play button for video, or an audio player. Each card's remove button
 * calls back into the adapter. The adapter then deletes the item from the held list in place and
 * calls notifyItemRemoved, so getItems always reflects the removals.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ControlTheme;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.ui.view.SAudioPLayerView;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShareInputArrayAdapter extends RecyclerView.Adapter<ShareInputArrayAdapter.ShareItemViewHolder> {

	public static final String TAG = ShareInputArrayAdapter.class.getSimpleName();

	/**
	 * View type codes returned by getItemViewType and switched on in onCreateViewHolder; both
	 * methods must use the same values.
	 */
	private static final int TEXT_ITEM_VIEW_TYPE = 0;
	private static final int IMAGE_ITEM_VIEW_TYPE = 1;
	private static final int VIDEO_ITEM_VIEW_TYPE = 2;
	private static final int AUDIO_ITEM_VIEW_TYPE = 3;

	private List<SValue> shareItemsList;

	/**
	 * The list is held by reference, so removals made through the remove button also change the
	 * caller's list.
	 */
	public ShareInputArrayAdapter(List<SValue> shareItemsList) {
		this.shareItemsList = shareItemsList;
	}

	@Override
	public ShareItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// The layout is the same for every type; the holder constructors add the type-specific
		// content into its item_container.
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.share_item_layout, viewGroup, false);
		ShareItemViewHolder viewHolder;
		switch (viewType) {
			case TEXT_ITEM_VIEW_TYPE:
				viewHolder = new TextItemViewHolder(itemView);
				break;
			case IMAGE_ITEM_VIEW_TYPE:
				viewHolder = new ImageItemViewHolder(itemView);
				break;
			case VIDEO_ITEM_VIEW_TYPE:
				viewHolder = new VideoItemViewHolder(itemView);
				break;
			case AUDIO_ITEM_VIEW_TYPE:
				viewHolder = new AudioItemViewHolder(itemView);
				break;
			// Any unknown view type falls back to a text card.
			default:
				viewHolder = new TextItemViewHolder(itemView);
				break;
		}
		// Removal edits only the held list and reports just that one position, so the positions of
		// later items shift down by one.
		viewHolder.setOnItemRemoveListener(new ShareItemViewHolder.onItemRemoveListener() {
			@Override
			public void onItemRemove(int position) {
				shareItemsList.remove(position);
				notifyItemRemoved(position);
			}
		});
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ShareItemViewHolder shareItemViewHolder, int i) {
		SValue shareItem = shareItemsList.get(i);
		shareItemViewHolder.bind(shareItem);
	}

	@Override
	public int getItemCount() {
		return shareItemsList.size();
	}

	/**
	 * The checks run in this order, so a value that is an instance of more than one of these
	 * classes gets the first type that matches. Any other value is shown as text.
	 */
	@Override
	public int getItemViewType(int position) {
		SValue shareItem = shareItemsList.get(position);
		int viewType = TEXT_ITEM_VIEW_TYPE;
		if (shareItem instanceof SImageValue) {
			viewType = IMAGE_ITEM_VIEW_TYPE;
		} else if (shareItem instanceof SVideoValue) {
			viewType = VIDEO_ITEM_VIEW_TYPE;
		} else if (shareItem instanceof SAudioValue) {
			viewType = AUDIO_ITEM_VIEW_TYPE;
		}
		return viewType;
	}

	/**
	 * Returns the adapter's live list, not a copy, so removals already made are visible in it.
	 */
	public List<SValue> getItems() {
		return shareItemsList;
	}

	/**
	 * Base holder for all card types. It holds the card, the content container and the remove
	 * button, plus the listener the adapter installs right after construction.
	 */
	abstract static class ShareItemViewHolder extends RecyclerView.ViewHolder {
		private ViewGroup container;
		private CardView cardView;
		private ImageButton removeItemButton;
		private onItemRemoveListener onItemRemoveListener;

		interface onItemRemoveListener {
			void onItemRemove(int position);
		}

		public void setOnItemRemoveListener(ShareItemViewHolder.onItemRemoveListener onItemRemoveListener) {
			this.onItemRemoveListener = onItemRemoveListener;
		}

		public ShareItemViewHolder(View itemView) {
			super(itemView);

			cardView = (CardView) itemView.findViewById(R.id.root_card_view);
			container = (ViewGroup) itemView.findViewById(R.id.item_container);
			removeItemButton = (ImageButton) itemView.findViewById(R.id.remove_button);

			// Both the icon and its background drawable, when there is one, are tinted with the
			// list header colour, so the button matches the card text.
			removeItemButton.setColorFilter(SnappiiApplication.getConfig().getListHeaderColor().toColor(), PorterDuff.Mode.SRC_IN);
			if (removeItemButton.getBackground() != null) {
				removeItemButton.getBackground().setColorFilter(SnappiiApplication.getConfig().getListHeaderColor().toColor(), PorterDuff.Mode.SRC_IN);
			}
		}

		/**
		 * Inflates with itemView as parent so the layout params are resolved, but without
		 * attaching. The root is then appended to the container and returned, so callers can look
		 * up child views in it.
		 */
		protected View inflateView(int viewRes) {
			 View view = LayoutInflater.from(itemView.getContext()).inflate(viewRes, (ViewGroup) itemView, false);
			container.addView(view);
			return view;
		}

		protected ViewGroup getContainer() {
			return container;
		}

		/**
		 * Subclasses call this first and then fill in their own content.
		 */
		public void bind(SValue value) {
			View.OnClickListener onRemoveClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onItemRemoveListener != null) {
						// The position is read at click time, not at bind time, so the right item
						// is still removed after earlier removals have shifted the list.
						onItemRemoveListener.onItemRemove(getPosition());
					}
				}
			};

			int backgroundColor = SnappiiApplication.getConfig().getListBackgroundColor().toColor();
			cardView.setCardBackgroundColor(backgroundColor);
			removeItemButton.setOnClickListener(onRemoveClickListener);
		}

	}

	static class TextItemViewHolder extends ShareItemViewHolder {
		private TextView shareItemValue;

		public TextItemViewHolder(View itemView) {
			super(itemView);
			shareItemValue = (TextView) inflateView(R.layout.share_text_item);
			Config config  = SnappiiApplication.getConfig();
			float initTextSize = config.getInitTextSize();
			Typeface appTypeFace = StylingUtils.getAppTypeFace();

			// The size is in pixels, scaled by the config's Y scale. For example, an initial size
			// of 16 with a scale of 1.5 gives 24 px.
			shareItemValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (initTextSize * config.getScaleY()));
			shareItemValue.setTextColor(SnappiiApplication.getConfig().getListHeaderColor().toColor());
			shareItemValue.setTypeface(appTypeFace);
		}

		@Override
		public void bind(SValue value) {
			super.bind(value);
			// The text comes from the value's toString().
			shareItemValue.setText(value.toString());
		}
	}

	static class ImageItemViewHolder extends ShareItemViewHolder {

		protected ImageView shareItemPhoto;
		/**
		 * Built once and shared by every image and video holder.
		 */
		private static final  DisplayImageOptions nonCacheOptions = DrawableManager.getDisplayOptions(false);

		public ImageItemViewHolder(View itemView) {
			super(itemView);
			shareItemPhoto = (ImageView) inflateView(R.layout.share_image_item).findViewById(R.id.share_item_photo);
		}

		/**
		 * Hook for the image source. The video holder overrides it to show the thumbnail instead
		 * of the file path.
		 */
		protected String getImagePath(SFileValue value) {
			return value.getPath();
		}

		@Override
		public void bind(SValue value) {
			super.bind(value);
			// The value must be an SFileValue here, otherwise the cast throws ClassCastException.
			String imagePath = getImagePath((SFileValue) value);
			ImageLoader.getInstance().displayImage(imagePath, shareItemPhoto, nonCacheOptions);
		}

	}

	/**
	 * The super constructor has already added the image layout. This holder then appends the video
	 * layout holding the play button after it in the same container.
	 */
	static class VideoItemViewHolder extends ImageItemViewHolder {

		private ImageButton playButton;

		public VideoItemViewHolder(View itemView) {
			super(itemView);
			playButton = (ImageButton) inflateView(R.layout.share_video_item).findViewById(R.id.play_button);
		}

		@Override
		protected String getImagePath(SFileValue value) {
			return ((SVideoValue) value).getThumbnail();
		}

		@Override
		public void bind(SValue value) {
			super.bind(value);
			final SVideoValue videoValue = (SVideoValue) value;
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Context context = itemView.getContext();
					Intent intent = new Intent(Intent.ACTION_VIEW);

					Uri fileUri = Uri.parse(videoValue.getPath());
					if (StringUtils.isEmpty(fileUri.getScheme())) {
						fileUri = Uri.parse("file://" + videoValue.getPath());
					}
					intent.setDataAndType(fileUri, "video/*");
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, "No video players", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	static class AudioItemViewHolder extends ShareItemViewHolder {

		private SAudioPLayerView playerView;

		public AudioItemViewHolder(View itemView) {
			super(itemView);
			// The player takes its settings from the config control with id "audio-player". A
			// theme is built from the button theme only when that control has none yet.
			AudioPlayer audioPlayer = (AudioPlayer) SnappiiApplication.getConfig().getControlById("audio-player");
			if (audioPlayer.getColorTheme() == null) {
				ControlTheme playerTheme = SnappiiApplication.getConfig().getButtonTheme();
				playerTheme.setTranslucent(true);
				playerTheme.setTextColor(SnappiiApplication.getConfig().getListHeaderColor());
				audioPlayer.setColorTheme(playerTheme);
			}
			playerView = SAudioPLayerView.createView(itemView.getContext(), audioPlayer);
			playerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			getContainer().addView(playerView);
		}

		@Override
		public void bind(SValue value) {
			super.bind(value);
			// Stores the adapter position at bind time as the player view's tag.
			playerView.setTag(getAdapterPosition());
			playerView.setValue((SAudioValue) value);
		}
	}
}
