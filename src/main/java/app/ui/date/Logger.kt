package app.ui.date

import android.util.Log

/** The app's log: every event, screen and error record goes to logcat under one tag. */
object Logger {

    const val TAG = "Valmera"

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }
}
