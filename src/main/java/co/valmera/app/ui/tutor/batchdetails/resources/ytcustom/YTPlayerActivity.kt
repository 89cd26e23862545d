/*
 * Shows YouTube's embed page for a video key in a WebView with autoplay on. It also builds the
 * intent that opens it. Of the extras that intent carries, onCreate reads only PARAM_VIDEO_ID.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.ytcustom

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.mark.R

/** Plays a YouTube video (PARAM_VIDEO_ID) in YouTube's embedded player. */
class YTPlayerActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yt_player)
        val player = findViewById<WebView>(R.id.wv_youtube)
        player.settings.javaScriptEnabled = true
        player.loadUrl("https://www.youtube.com/embed/${intent.getStringExtra("PARAM_VIDEO_ID")}?autoplay=1")
    }

    /**
     * Callers build the intent here so that the extra keys match the ones onCreate reads.
     */
    companion object {
        fun createIntent(
            context: Context, isYoutubeHtml: Boolean, speedControl: Boolean, videoKey: String?, sourceId: String?,
            source: String?, resourceId: Int, sharingData: AppSharingData?
        ): Intent = Intent(context, YTPlayerActivity::class.java)
            .putExtra("PARAM_VIDEO_ID", videoKey)
            .putExtra("PARAM_IS_YOUTUBE_HTML", isYoutubeHtml)
            .putExtra("PARAM_SPEED_CONTROL", speedControl)
            .putExtra("PARAM_SOURCE_ID", sourceId)
            .putExtra("PARAM_SOURCE", source)
            .putExtra("PARAM_VIDEO_RESOURCE_ID", resourceId)
            .putExtra("PARAM_SHAREABILITY_DATA", sharingData)
    }
}
