/*
 * A stand-in for the YouTube player API's YouTubePlayer: the player, its listeners and the
 * fullscreen flags the app uses. YouTubePlayerView hands out the stand-in player.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	public static final int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;
	public static final int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

	public void cueVideo(String videoId);

	public void setFullscreen(boolean fullscreen);

	public void addFullscreenControlFlag(int controlFlag);

	public int getFullscreenControlFlags();

	public void setFullscreenControlFlags(int controlFlags);

	public void setOnFullscreenListener(OnFullscreenListener listener);

	public interface Provider {
		public void initialize(String developerKey, OnInitializedListener listener);
	}

	public interface OnInitializedListener {
		public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		public void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	public interface OnFullscreenListener {
		public void onFullscreen(boolean isFullscreen);
	}
}
