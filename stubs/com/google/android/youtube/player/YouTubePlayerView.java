// Stand-in for the YouTube Android Player API's YouTubePlayerView: the YouTube player service can't
// be reached here. A View (usable from XML) that shows the video id and its state as text;
// initialize(key, listener) reports onInitializationSuccess, cueVideo reports loading and loaded,
// loadVideo reports loading, loaded, started (playing) and ended. Every report is posted on the
// main Looper.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike the real final ViewGroup that plays video, this is a TextView that only shows text.
 */
public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Player player = new Player();

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        setTextColor(Color.WHITE);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    private final class Player implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void cueVideo(String videoId) {
            load(videoId, false);
        }

        @Override
        public void loadVideo(String videoId) {
            load(videoId, true);
        }

        private void load(final String videoId, final boolean play) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setText("YouTube: " + videoId);
                    if (stateListener != null) {
                        stateListener.onLoading();
                        stateListener.onLoaded(videoId);
                    }
                    if (!play) {
                        return;
                    }
                    if (stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                    if (playbackListener != null) {
                        playbackListener.onPlaying();
                    }
                    // The end follows at once as the next message; the real player reports it only
                    // when the video finishes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playbackListener != null) {
                                playbackListener.onStopped();
                            }
                            if (stateListener != null) {
                                stateListener.onVideoEnded();
                            }
                        }
                    });
                }
            });
        }
    }
}
