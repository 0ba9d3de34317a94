// Stand-in for the YouTube Android Player API: a view whose player only shows the id of the
// video it was cued with; nothing plays.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Hands the listener a player synchronously inside initialize, unlike the real view, which first
 * connects to the YouTube service and reports back later.
 */
public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void setShowFullscreenButton(boolean show) {
            }

            @Override
            public void cueVideo(String videoId) {
                setText("YouTube " + videoId);
            }

            @Override
            public boolean isPlaying() {
                return false;
            }

            @Override
            public void release() {
                setText("");
            }
        }, false);
    }
}
