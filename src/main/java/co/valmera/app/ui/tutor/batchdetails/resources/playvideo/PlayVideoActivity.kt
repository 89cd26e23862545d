/*
 * Inflates the play-video layout, points its VideoView at the address from the intent and starts
 * playback, with a MediaController for play, pause and seeking.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.playvideo

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R

/** Plays a video that is not on YouTube: PARAM_VIDEO_ID is its address. */
class PlayVideoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_video)
        val video = findViewById<VideoView>(R.id.vv_video)
        video.setMediaController(MediaController(this))
        video.setVideoURI(Uri.parse(intent.getStringExtra("PARAM_VIDEO_ID") ?: ""))
        // Called right away; VideoView begins playing once the source finishes preparing.
        video.start()
    }
}
