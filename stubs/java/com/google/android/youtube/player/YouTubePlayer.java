// Stand-in for the YouTube Android Player API YouTubePlayer: a player that keeps the cued video id and time.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	void setFullscreenControlFlags(int flags);

	void setShowFullscreenButton(boolean show);

	void cueVideo(String videoId);

	int getCurrentTimeMillis();

	void setFullscreen(boolean fullscreen);

	void setOnFullscreenListener(OnFullscreenListener listener);
}
