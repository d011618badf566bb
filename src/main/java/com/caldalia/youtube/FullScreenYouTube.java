/*
 * Plays one YouTube video, chosen by id, with its title shown under the player in portrait.
 * start() packs the id and title into the Intent; onCreate reads them back, or takes them from the
 * saved state after recreation. It then initialises the player view, whose success callback stores
 * the player and cues the video. Fullscreen and orientation changes both end in doLayout, which
 * sizes the player and shows or hides the title area according to the fullscreen flag and the
 * current orientation. onClick and onCheckedChanged use the player, so they only work after
 * initialisation succeeds.
 */
package com.caldalia.youtube;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.fonts.LocalFont;
import com.caldalia.republikofmancunia.R;

public class FullScreenYouTube extends YouTubeFailureRecoveryActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, YouTubePlayer.OnFullscreenListener
  {
  /**
   * Sensor portrait, which also allows upside-down portrait, exists only from API 9; older
   * versions fall back to fixed portrait.
   */
  private static final int PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
  private static final String BUNDLE_YOUTUBE_ID = "com.caldalia.youtube.video_id";
  private static final String BUNDLE_YOUTUBE_TITLE = "com.caldalia.youtube.title";

  private String youTubeVideoId = null;
  private String titleText;
  private LinearLayout baseLayout;
  private LinearLayout videoInfo = null;
  private YouTubePlayerView playerView;
  private YouTubePlayer player;
  /**
   * Set only by onFullscreen; it starts false, so the first layout is the non-fullscreen one.
   */
  private boolean fullscreen;
  private TextView title;

  public static void start (Activity act, String youTubeVideoId, String videoTitle)
    {
    Bundle b = new Bundle();
    b.putString(BUNDLE_YOUTUBE_ID, youTubeVideoId);
    b.putString(BUNDLE_YOUTUBE_TITLE, videoTitle);
    Intent i = new Intent (act, FullScreenYouTube.class);
    i.putExtras(b);
    try
      {
      act.startActivity(i);
      }
    catch (AndroidRuntimeException e)
      {
      // Rethrown with a fixed message naming this helper; the original exception's message is not
      // carried over.
      throw new AndroidRuntimeException ("Failed to start activity com.caldalia.youtube.start");
      }
    }
  

  @Override
  protected void onCreate (Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fullscreen_youtube);

    baseLayout = (LinearLayout) findViewById(R.id.layout);
    playerView = (YouTubePlayerView) findViewById(R.id.player);
    videoInfo = (LinearLayout) findViewById(R.id.videoInfo);
    title = (TextView) findViewById(R.id.videoTitle);
    
    LocalFont.getInstance(this).setFontOnTextViewChildren(videoInfo, LocalFont.TYPEFACE_CONDENSED);
    
    // Initialize player view with developer key
    playerView.initialize(EncappConfig.getYouTubeApiKey(), this);

    // Saved state takes precedence over the Intent extras; both use the same keys, so the id and
    // title survive recreation.
    Bundle b = this.getIntent().getExtras();
    if (savedInstanceState != null)
      {
      b = savedInstanceState;
      }
    youTubeVideoId = b.getString(BUNDLE_YOUTUBE_ID);
    titleText = b.getString(BUNDLE_YOUTUBE_TITLE);
    title.setText(titleText);
    doLayout();
    }

  @Override
  protected void onSaveInstanceState (Bundle outState)
    {
    outState.putString(BUNDLE_YOUTUBE_ID, youTubeVideoId);
    outState.putString(BUNDLE_YOUTUBE_TITLE, titleText);
    super.onSaveInstanceState(outState);
    }

  @Override
  public void onInitializationSuccess (YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
    {
    this.player = player;
    // With a custom layout, the player leaves resizing to this activity and signals changes
    // through onFullscreen.
    player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
    player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
    player.setOnFullscreenListener(this);

    // A restored player keeps its own video and position, so cueing again would reset it; cueVideo
    // loads the video without starting playback.
    if (!wasRestored)
      {
      player.cueVideo(youTubeVideoId);
      }
    }

  @Override
  protected YouTubePlayer.Provider getYouTubePlayerProvider()
    {
    return playerView;
    }

  @Override
  public void onClick(View v)
    {
    // Asks the player to flip fullscreen; the new state arrives through onFullscreen, which
    // updates the field and the layout.
    player.setFullscreen(!fullscreen);
    }

  @Override
  public void onCheckedChanged(CompoundButton view, boolean checked)
    {
    // When checked, the activity is locked to portrait and the player goes fullscreen on its own
    // when rotated to landscape; when unchecked, the activity follows the sensor and that flag is
    // dropped.
    int flags = player.getFullscreenControlFlags();
    if (checked)
      {
      // If you use the FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE, you
      // should only set the requestedOrientation when isFullscreen is false.
      setRequestedOrientation(PORTRAIT_ORIENTATION);
      flags |= YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
      }
    else
      {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      flags &= ~YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
      }

    player.setFullscreenControlFlags(flags);
    }

  private void doLayout()
    {
    LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams) playerView.getLayoutParams();
    // In fullscreen only the player size and the info visibility change; the base layout keeps its
    // last orientation and the weight is left as it was.
    if (fullscreen)
      {
      // When in fullscreen, the visibility of all other views than the player
      // should be set to GONE and the player should be aligned to match_parent.
      playerParams.width = LayoutParams.MATCH_PARENT;
      playerParams.height = LayoutParams.MATCH_PARENT;
      videoInfo.setVisibility(View.GONE);
      }
    else
      {
      boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      if (isLandscape)
        {
        // In landscape, the player fills the row and the video info view is hidden.
        playerParams.width = 0;
        playerParams.height = LayoutParams.WRAP_CONTENT;
        playerParams.weight = 1;
        baseLayout.setOrientation(LinearLayout.HORIZONTAL);
        videoInfo.setVisibility(View.GONE);
        }
      else
        {
        // In portrait, the video info view is shown below the player.
        playerParams.width = LayoutParams.MATCH_PARENT;
        playerParams.height = LayoutParams.WRAP_CONTENT;
        playerParams.weight = 0;
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        videoInfo.setVisibility(View.VISIBLE);
        }
      }
    }

  @Override
  public void onFullscreen(boolean isFullscreen)
    {
    this.fullscreen = isFullscreen;
    doLayout();
    }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
    {
    super.onConfigurationChanged(newConfig);
    // Lays the views out again when the activity is kept through a rotation rather than recreated,
    // since landscape and portrait use different arrangements.
    doLayout();
    }
  }
