package app.shared.core.ui.common.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A button with an icon and a label that can show a spinner and a progress text while its action runs. */
class ProgressButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val progress = ProgressBar(context)
    val label = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        isClickable = true
        val size = (24 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(size, size))
        addView(progress, LayoutParams(size, size))
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = size / 3 })
        progress.visibility = View.GONE
    }

    /** Shows the label and icon, or the spinner when [loading]. */
    fun updateState(loading: Boolean, text: String, iconRes: Int) {
        label.text = text
        icon.setImageResource(iconRes)
        icon.visibility = if (loading) View.GONE else View.VISIBLE
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun showLoading(show: Boolean, text: String) {
        label.text = text
        icon.visibility = if (show) View.GONE else View.VISIBLE
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }
}
