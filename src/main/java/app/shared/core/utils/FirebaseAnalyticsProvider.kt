package app.shared.core.utils

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/** Hands out the app's Firebase Analytics instance. */
object FirebaseAnalyticsProvider {

    @JvmStatic
    fun getInstance(): FirebaseAnalyticsProvider = this

    fun getAnalytics(context: Context): FirebaseAnalytics? = FirebaseAnalytics.getInstance(context)
}
