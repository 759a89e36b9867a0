/*
 * Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which is not served
 * here: only the members YoutubeActivity calls. It plays nothing; it reports initialised, loaded,
 * started and ended as the real player does, the "video" lasting a few seconds.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum ErrorReason {
        UNKNOWN
    }

    enum PlayerStyle {
        DEFAULT, MINIMAL, CHROMELESS
    }

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void loadVideo(String videoId);

    void setPlayerStyle(PlayerStyle style);

    void release();
}
