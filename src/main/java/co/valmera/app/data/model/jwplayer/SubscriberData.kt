package co.valmera.app.data.model.jwplayer

/**
 * One viewing report of a course video: a VIEW (watched time and where playback stopped) or a COUNT (the
 * video was opened), as AppConstants.AnalyticsEventType says. Times are milliseconds.
 */
data class SubscriberData(
    val courseId: Int,
    val contentId: Int,
    val type: Int,
    val eventType: Int,
    val sourceType: Int?,
    val watchedMillis: Long = 0,
    val positionMillis: Long = 0,
    val isUnlimited: Boolean = false
)
