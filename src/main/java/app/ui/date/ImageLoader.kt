package app.ui.date

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import java.util.Locale

/** Image loading with Glide (a URL or a local file path), and the colour helpers the screens share. */
object ImageLoader {

    @JvmStatic
    fun loadImage(view: ImageView, url: String?) {
        Glide.with(view).load(url).into(view)
    }

    @JvmStatic
    fun loadImage(view: ImageView, url: String?, @DrawableRes placeholder: Int) {
        Glide.with(view).load(url).placeholder(placeholder).error(placeholder).into(view)
    }

    @JvmStatic
    fun loadImage(view: ImageView, url: String?, placeholder: Drawable?) {
        Glide.with(view).load(url).placeholder(placeholder).error(placeholder).into(view)
    }

    /** A profile picture; until it loads, or without one, the person's initial shows. */
    @JvmStatic
    fun loadProfileImage(view: ImageView, url: String?, name: String?) {
        val initial = InitialDrawable(name?.trim()?.firstOrNull()?.uppercase(Locale.ENGLISH) ?: "")
        Glide.with(view).load(url?.takeIf { it.isNotEmpty() }).placeholder(initial).error(initial).circleCrop().into(view)
    }

    /** Loads an image as the view's background. */
    @JvmStatic
    fun loadBackground(view: View, url: String?) {
        Glide.with(view).load(url).into(object : CustomViewTarget<View, Drawable>(view) {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                view.background = resource
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {}

            override fun onResourceCleared(placeholder: Drawable?) {}
        })
    }

    /** Sets a text colour given as "#RRGGBB"/"#AARRGGBB"; fallback when it is missing or malformed. */
    @JvmStatic
    fun setTextColors(view: TextView, color: String?, fallback: String) {
        view.setTextColor(runCatching { Color.parseColor(color) }.getOrElse { Color.parseColor(fallback) })
    }

    /** Tints a drawable, e.g. a status badge background, in the colour. */
    @JvmStatic
    fun setDrawableColor(drawable: Drawable?, color: Int) {
        drawable?.mutate()?.setTint(color)
    }

    /** Whether the text view cuts its text short (ellipsis, or more lines than it shows). */
    @JvmStatic
    fun isEllipsized(view: TextView): Boolean {
        val layout = view.layout ?: return false
        return layout.lineCount > view.maxLines || (0 until layout.lineCount).any { layout.getEllipsisCount(it) > 0 }
    }

    /** A grey circle with a letter in it. */
    private class InitialDrawable(private val text: String) : Drawable() {
        private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#9E9E9E") }
        private val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }

        override fun draw(canvas: Canvas) {
            val r = bounds
            val radius = minOf(r.width(), r.height()) / 2f
            canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius, circle)
            letter.textSize = radius
            canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (letter.descent() + letter.ascent()) / 2, letter)
        }

        override fun setAlpha(alpha: Int) {
            circle.alpha = alpha
            letter.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circle.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
