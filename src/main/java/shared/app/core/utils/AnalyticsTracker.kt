package shared.app.core.utils

import android.content.Context
import timber.log.Timber

/**
 * Records the app's analytics events: the one tracker behind every tracker name the screens use.
 * The analytics services are not served here, so each event is written to the log under one tag,
 * with the screen it came from.
 */
object AnalyticsTracker {

    private const val TAG = "Analytics"
    private var screen: String? = null

    @JvmStatic
    fun getInstance(): AnalyticsTracker = this

    /** Notes [context]'s screen as the source of the events that follow. */
    fun track(context: Context) {
        screen = context.javaClass.simpleName
        Timber.tag(TAG).i("screen %s", screen)
    }

    /** Records an event whose properties name it in their "ACTION". */
    fun trackEvent(properties: Map<String, Any?>, context: Context) =
        logEvent(context, properties["ACTION"]?.toString() ?: "event", properties)

    /** [trackEvent] for callers that pass the context first. */
    fun logEvent(context: Context, properties: Map<String, Any?>) = trackEvent(properties, context)

    /** Records an event about the user [userId]. */
    fun track(context: Context, properties: Map<String, Any?>, userId: Int) =
        trackEvent(properties + ("userId" to userId), context)

    /** Records the event [name] without a screen. */
    fun logEvent(name: String) = logEvent(null, name, null)

    /** Records the event [name] with its properties (a map or a Bundle, or none). */
    fun logEvent(context: Context?, name: String, properties: Any?) {
        Timber.tag(TAG).i("%s: %s %s", screen ?: context?.javaClass?.simpleName, name, properties ?: "")
    }
}
