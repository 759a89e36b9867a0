/*
 * Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which is not served
 * here: only the members YoutubeActivity calls. It plays nothing; it reports initialised, loaded,
 * started and ended as the real player does, the "video" lasting a few seconds.
 */
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
    void setVideo(String videoId);

    void release();
}
