package com.torvedex.reader;

import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the activities that show YouTube overlays: a player that fails to start is reported to
 * the user.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        Toast.makeText(this, "YouTube: " + errorReason, Toast.LENGTH_LONG).show();
    }

    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
