/*
 * A stand-in for the YouTube player API's YouTubeBaseActivity: the Activity a YouTubePlayerView
 * lives in. The stand-in player needs nothing from it.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
