package lib.app.core.utils

/** Checks of what users type into forms. */
object ValidationUtils {

    private val YOUTUBE_LINK = Regex(
        "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|live/|shorts/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})(?:[?&#/].*)?$"
    )

    /** The 11-character video id of a YouTube link, or null when the text is not one. */
    @JvmStatic
    fun extractYoutubeVideoId(link: String?): String? = link?.trim()?.let { YOUTUBE_LINK.find(it)?.groupValues?.get(1) }

    /** A number from 0 to 100. */
    @JvmStatic
    fun isValidPercentage(value: String?): Boolean = value?.trim()?.toDoubleOrNull()?.let { it in 0.0..100.0 } ?: false
}
