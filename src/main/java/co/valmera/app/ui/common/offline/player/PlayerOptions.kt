package co.valmera.app.ui.common.offline.player

import android.view.View
import android.widget.PopupWindow
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/** One entry of the quality menu: a video track ("W x H") of a renderer. */
data class QualityOption(
    val name: String,
    val rendererIndex: Int,
    val override: DefaultTrackSelector.SelectionOverride?,
    val trackType: Int
)

/** One entry of the speed menu. */
data class SpeedOption(val speed: Float?, val label: String?)

/**
 * A popup menu's click: the item's index is its view id less [idBase]; the item found there is handed to
 * [onSelected] and the popup closes.
 */
class OptionClickListener<T>(
    private val itemAt: (Int) -> T?,
    private val onSelected: (T?) -> Unit,
    private val idBase: Int,
    private val popup: PopupWindow?
) : View.OnClickListener {
    override fun onClick(view: View) {
        onSelected(itemAt(view.id - idBase))
        popup?.dismiss()
    }
}
