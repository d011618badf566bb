/*
 * A base for player activities that share recovery from initialization failure.
 * onInitializationFailure shows either the library's error dialog under RECOVERY_DIALOG_REQUEST or
 * a toast. When a result comes back with that request code, onActivityResult calls initialize
 * again on the provider the subclass returns, with this activity as the listener. A second failure
 * therefore goes through the same path.
 */
package com.caldalia.youtube;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.caldalia.encappsulate.EncappConfig;

/**
 * A player activity that recovers from initialization errors: a recoverable error shows the
 * dialog that fixes it (e.g. install or update the YouTube app), and returning from that dialog
 * initializes the player again. Any other error is shown as a toast.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener
  {
  /**
   * The request code that links the error dialog to its result in onActivityResult.
   */
  private static final int RECOVERY_DIALOG_REQUEST = 1;

  @Override
  public void onInitializationFailure (YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason)
    {
    if (errorReason.isUserRecoverableError())
      {
      errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
      }
    else
      {
      Toast.makeText(this, "There was an error initializing the YouTube player (" + errorReason.toString() + ")", Toast.LENGTH_LONG).show();
      }
    }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    // Results that carry other request codes are ignored.
    if (requestCode == RECOVERY_DIALOG_REQUEST)
      {
      // Retry initialization if the user performed a recovery action
      getYouTubePlayerProvider().initialize(EncappConfig.getYouTubeApiKey(), this);
      }
    }

  /**
   * The view or fragment that plays the video, initialized again after a recovery.
   */
  protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
  }
