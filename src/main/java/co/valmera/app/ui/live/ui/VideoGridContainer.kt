package co.valmera.app.ui.live.ui

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.LinearLayout
import app.main.core.ui.live.stats.StatsManager

/**
 * The videos of a live class, side by side in equal shares: the tutor's grid stacks them (tutor layout), the
 * students' grid puts them in a row. A video leaving drops its user's stats.
 */
open class VideoGridContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var statsManager: StatsManager? = null
    private val videos = LinkedHashMap<String, SurfaceView>()

    fun setIsTutorLayout(isTutor: Boolean) {
        orientation = if (isTutor) VERTICAL else HORIZONTAL
    }

    fun setStatsManager(manager: StatsManager?) {
        statsManager = manager
    }

    /** Shows a user's video ([isLocal]: this device's camera). */
    fun addUserVideo(uid: Int, surface: SurfaceView, isLocal: Boolean) {
        val key = "$uid/$isLocal"
        if (videos[key] === surface) return
        videos.remove(key)?.let { removeView(it) }
        (surface.parent as? ViewGroup)?.removeView(surface)
        videos[key] = surface
        addView(surface, LayoutParams(0, 0, 1f).apply {
            if (orientation == VERTICAL) width = LayoutParams.MATCH_PARENT else height = LayoutParams.MATCH_PARENT
        })
    }

    fun removeUserVideo(uid: Int, isLocal: Boolean) {
        videos.remove("$uid/$isLocal")?.let { removeView(it) }
        if (!isLocal) statsManager?.remove(uid)
    }
}
