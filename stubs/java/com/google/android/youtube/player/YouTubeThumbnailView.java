/*
 * Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which is not served
 * here: only the members YoutubeActivity calls. It plays nothing; it reports initialised, loaded,
 * started and ended as the real player does, the "video" lasting a few seconds.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Reports success on the main thread, like the real view once the service is bound. */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        final YouTubeThumbnailView view = this;
        final YouTubeThumbnailLoader loader = new YouTubeThumbnailLoader() {
            @Override
            public void setVideo(String videoId) {
                setContentDescription(videoId);
            }

            @Override
            public void release() {
            }
        };
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(view, loader);
            }
        });
    }
}
