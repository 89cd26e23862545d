/*
 * Moves the text around an ellipse over its parent. An angle runs from 0 to 2π every 20 seconds,
 * repeating forever, and each frame sets the translation from its cosine and sine.
 */
package co.valmera.app.utils

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.cos
import kotlin.math.sin

/** A watermark text that circles over the video while it plays, so that a recording shows whose it is. */
class RevolveTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var animator: ValueAnimator? = null

    fun startRevolving() {
        // A second start call does nothing while an animation is running.
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, (2 * Math.PI).toFloat()).apply {
            duration = 20_000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val angle = it.animatedValue as Float
                // The parent's size is read on every frame, so the ellipse follows layout changes.
                val parentWidth = (parent as? android.view.View)?.width ?: 0
                val parentHeight = (parent as? android.view.View)?.height ?: 0
                // The radius is a third of the spare room: with a parent 900 px wide and a view
                // 300 px wide, the text moves ±200 px horizontally.
                translationX = cos(angle) * (parentWidth - width) / 3f
                translationY = sin(angle) * (parentHeight - height) / 3f
            }
            start()
        }
    }

    fun stopRevolving() {
        animator?.cancel()
        // Clearing the animator lets startRevolving begin again.
        animator = null
    }
}
