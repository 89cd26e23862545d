/*
 * Chains a return turn onto a rotation: when the first animation ends, the image rotates from from
 * to to over offset ms, keeps that angle, then ImageResetListener restores the drawable.
 */
package co.valmera.app.ui.common.offline.player

import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView

class RotateAnimationListener(private val from: Float, private val to: Float, private val offset: Long, private val forward: ImageView, private val id: Int) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) = Unit

    override fun onAnimationRepeat(animation: Animation) = Unit

    override fun onAnimationEnd(animation: Animation) {
        // The activity passes the first turn's angles swapped, so this swings the icon back, e.g.
        // 45 to 0.
        val anim = RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim.duration = offset
        anim.fillAfter = true
        anim.interpolator = AccelerateInterpolator()
        anim.setAnimationListener(ImageResetListener(forward, id))
        forward.startAnimation(anim)
    }
}
