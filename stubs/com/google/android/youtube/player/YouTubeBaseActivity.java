// Stand-in for the YouTube Android Player API's YouTubeBaseActivity: the YouTube player service
// can't be reached here; a plain Activity that hosts the YouTubePlayerView stand-in.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
