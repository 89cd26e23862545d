package app.shared.core.ui.common.utils

import android.view.View
import app.ui.date.AppConstants
import lib.app.core.utils.ValidationUtils
import java.util.Locale

/** Small checks and view values the screens share. */
object ViewUtils {

    @JvmStatic
    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    @JvmStatic
    fun isNotNull(value: Any?): Boolean = value != null

    /** Whether a backend flag is YES. */
    @JvmStatic
    fun isTrue(flag: Int?): Boolean = flag == AppConstants.ChatOption.YES.value

    @JvmStatic
    fun isGreaterThan(value: Int?, other: Int): Boolean = value != null && value > other

    @JvmStatic
    fun toVisibility(visible: Boolean): Int = visible.toVisibility()

    /** VISIBLE when true, INVISIBLE (keeping its space) when false. */
    @JvmStatic
    fun visibilityInvisible(visible: Boolean): Int = if (visible) View.VISIBLE else View.INVISIBLE

    /** Whether a resource type is one of the YouTube video types. */
    @JvmStatic
    fun isYoutubeVideo(type: String?): Boolean = type.orEmpty().lowercase(Locale.ENGLISH).contains("youtube")

    /** The video id of a YouTube link; anything else (such as an id already) is returned as it is. */
    @JvmStatic
    fun extractVideoId(value: String?): String? = ValidationUtils.extractYoutubeVideoId(value) ?: value
}
