/*
 * A stand-in for the YouTube player API's YouTubePlayerView. It plays nothing: initialize() always
 * succeeds (reported on the main thread once the caller's code has run, as the real player does)
 * with a player that shows the id of the cued video and reports fullscreen changes to its
 * listener.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	private final TextView mVideoLabel;
	private final Player mPlayer = new Player();

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mVideoLabel = new TextView(context);
		mVideoLabel.setGravity(Gravity.CENTER);
		addView(mVideoLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerView.this, mPlayer, false);
			}
		});
	}

	private class Player implements YouTubePlayer {
		private String mVideoId;
		private int mFullscreenControlFlags;
		private boolean mFullscreen;
		private OnFullscreenListener mFullscreenListener;

		@Override
		public void cueVideo(String videoId) {
			mVideoId = videoId;
			mVideoLabel.setText(mVideoId);
		}

		/**
		 * Only the flag and the listener change; unlike YouTube's player, no view goes fullscreen.
		 */
		@Override
		public void setFullscreen(boolean fullscreen) {
			if (fullscreen != mFullscreen) {
				mFullscreen = fullscreen;
				if (mFullscreenListener != null) {
					mFullscreenListener.onFullscreen(fullscreen);
				}
			}
		}

		@Override
		public void addFullscreenControlFlag(int controlFlag) {
			// The flags are only stored; nothing here acts on them, whereas YouTube's player does.
			mFullscreenControlFlags |= controlFlag;
		}

		@Override
		public int getFullscreenControlFlags() {
			return mFullscreenControlFlags;
		}

		@Override
		public void setFullscreenControlFlags(int controlFlags) {
			mFullscreenControlFlags = controlFlags;
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			mFullscreenListener = listener;
		}
	}
}
