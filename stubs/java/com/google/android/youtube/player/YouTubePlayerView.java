/*
 * Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which is not served
 * here: only the members YoutubeActivity calls. It plays nothing; it reports initialised, loaded,
 * started and ended as the real player does, the "video" lasting a few seconds.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    /** How long the stand-in "video" plays before it reports its end. */
    static final long VIDEO_MILLIS = 3000;

    private final TextView screen;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screen = new TextView(context);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The developer key is ignored and success is always reported, with wasRestored false; the
     * real view can report a failure, for instance when the YouTube service is missing.
     */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final Player player = new Player();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    private class Player implements YouTubePlayer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlayerStateChangeListener listener;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadVideo(final String videoId) {
            screen.setText("Playing " + videoId);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) return;
                    listener.onLoading();
                    listener.onLoaded(videoId);
                    listener.onVideoStarted();
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    screen.setText("");
                    if (listener != null) listener.onVideoEnded();
                }
            }, VIDEO_MILLIS);
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void release() {
            handler.removeCallbacksAndMessages(null);
            listener = null;
        }
    }
}
