// Stand-in for the YouTube Android Player API (served by no registry; it plays through the
// YouTube app): the activity base that hosts YouTubePlayerViews.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
