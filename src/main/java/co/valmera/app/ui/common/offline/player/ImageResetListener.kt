/*
 * Sets the given drawable resource on the image view when an animation ends, or does nothing when
 * the view is null.
 */
package co.valmera.app.ui.common.offline.player

import android.view.animation.Animation
import android.widget.ImageView
import androidx.annotation.DrawableRes

class ImageResetListener(private val view: ImageView?, @param:DrawableRes private val resId: Int) :
    Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) = Unit
    override fun onAnimationRepeat(animation: Animation) = Unit
    override fun onAnimationEnd(animation: Animation) {
        view?.setImageResource(resId)
    }
}
