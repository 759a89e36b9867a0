/*
 * Shows one YouTube video fullscreen and closes the screen when playback ends. onCreate first
 * initializes a thumbnail view. Only after its loader is ready does it hide the thumbnail, show
 * the player view and start the player on the same video code. The player and the thumbnail loader
 * are kept in fields so that onBackPressed can release them. The state listener sends the end of
 * the video down that same back path. A thumbnail failure shows a toast and leaves the screen,
 * while a player failure only shows a toast.
 */
package com.renrifen.costsplit.ui.howtouse

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.google.android.youtube.player.YouTubeThumbnailLoader
import com.google.android.youtube.player.YouTubeThumbnailView
import com.renrifen.costsplit.R

class YoutubeActivity : YouTubeBaseActivity(){
    var youTubePlayerView: YouTubePlayerView? = null
    private val RECOVERY_REQUEST = 1
    /**
     * Stays null until the player's success callback runs, and onBackPressed checks it before
     * releasing.
     */
    var youTubePlayers: YouTubePlayer? = null
    var youtubeThumbnailLoader: YouTubeThumbnailLoader? = null

    /**
     * Only onVideoEnded acts, so a finished video leaves through onBackPressed and releases the
     * player and loader just as the back key does.
     */
    private val playerStateChangeListener = object : YouTubePlayer.PlayerStateChangeListener {
        override fun onVideoEnded() {
            onBackPressed()
        }

        override fun onLoading() {}
        override fun onVideoStarted() {}
        override fun onLoaded(videoId: String) {}
        override fun onAdStarted() {}
        override fun onError(errorReason: YouTubePlayer.ErrorReason) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fullscreen flag is set before the layout is inflated, so the first frame already has
        // no status bar.
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_youtube)
        try {
            val youTubeThumnail=findViewById<YouTubeThumbnailView>(R.id.thumbnailview)
            youTubePlayerView=findViewById<YouTubePlayerView>(R.id.playerview)
            youTubeThumnail.initialize(getString(R.string.developer_key),object :YouTubeThumbnailView.OnInitializedListener{
                override fun onInitializationFailure(youTubeThumbnailView: YouTubeThumbnailView, youTubeInitializationResult: YouTubeInitializationResult) {
                    Toast.makeText(this@YoutubeActivity,"Unable to load youtube videos on your device.", Toast.LENGTH_LONG).show()
                    onBackPressed()
                }

                override fun onInitializationSuccess(youTubeThumbnailView: YouTubeThumbnailView, youTubeThumbnailLoader: YouTubeThumbnailLoader) {
                    this@YoutubeActivity.youtubeThumbnailLoader=youTubeThumbnailLoader
                    // The thumbnail loader and the player both read the same string resource, so
                    // they show the same video.
                    youTubeThumbnailLoader.setVideo(getString(R.string.youtube_video_code))
                    // If a player exists from an earlier success callback, it is released before
                    // the player view is initialized again.
                    if(youTubePlayers!=null){
                        youTubePlayers?.release()
                    }
                    // Swap the thumbnail for the full player once the thumbnail loader is ready
                    youTubeThumbnailView.visibility=View.INVISIBLE
                    youTubePlayerView!!.visibility=View.VISIBLE
                    youTubePlayerView!!.initialize(getString(R.string.developer_key),object :YouTubePlayer.OnInitializedListener{
                        override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, b: Boolean) {
                            youTubePlayers=youTubePlayer
                            // The listener is attached before loadVideo so that the end of this
                            // video reaches onVideoEnded.
                            youTubePlayers!!.setPlayerStateChangeListener(playerStateChangeListener)
                            youTubePlayer.loadVideo(getString(R.string.youtube_video_code))
                            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT)
                        }

                        override fun onInitializationFailure(provider: YouTubePlayer.Provider, errorMessage: YouTubeInitializationResult) {
                            Toast.makeText(this@YoutubeActivity,errorMessage.toString(), Toast.LENGTH_LONG).show()
                        }

                    })
                }
            })
        } catch (e: Exception) {
            // A failed view lookup or initialize call is only logged, and the activity stays open
            // with whatever views are showing.
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        try {
            // Release happens only when both objects exist; if the player never finished
            // initializing, neither one is released here.
            if(youTubePlayers!=null && youtubeThumbnailLoader!=null){
                youTubePlayers?.release()
                youtubeThumbnailLoader?.release()
            }
            // finish runs after the releases, and it still runs even when nothing was released.
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        } }

}
