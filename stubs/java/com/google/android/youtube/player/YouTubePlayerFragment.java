// Stand-in for the YouTube Android Player API YouTubePlayerFragment: shows the cued video id; tapping it toggles full screen.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

	private final Player player = new Player();
	private TextView view;

	/**
	 * Unlike the YouTube API, which connects to the YouTube app and may fail, this reports success
	 * at once, before returning, and ignores developerKey.
	 */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, player, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new TextView(inflater.getContext());
		view.setGravity(Gravity.CENTER);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.showFullscreenButton) {
					player.setFullscreen(!player.fullscreen);
				}
			}
		});
		player.show();
		return view;
	}

	private class Player implements YouTubePlayer {
		private String videoId;
		private int timeMillis;
		private boolean fullscreen;
		private boolean showFullscreenButton;
		private int controlFlags;
		private OnFullscreenListener fullscreenListener;

		void show() {
			if (view != null) {
				view.setText(videoId == null ? "" : "YouTube: " + videoId);
			}
		}

		@Override
		public void setFullscreenControlFlags(int flags) {
			controlFlags = flags;
		}

		@Override
		public void setShowFullscreenButton(boolean show) {
			showFullscreenButton = show;
		}

		@Override
		public void cueVideo(String videoId) {
			this.videoId = videoId;
			timeMillis = 0;
			show();
		}

		/**
		 * Always 0 here: unlike the real player, nothing ever plays.
		 */
		@Override
		public int getCurrentTimeMillis() {
			return timeMillis;
		}

		/**
		 * The listener hears only real changes, so a listener that calls back here does not loop.
		 */
		@Override
		public void setFullscreen(boolean fullscreen) {
			if (this.fullscreen != fullscreen) {
				this.fullscreen = fullscreen;
				if (fullscreenListener != null) {
					fullscreenListener.onFullscreen(fullscreen);
				}
			}
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}
	}
}
