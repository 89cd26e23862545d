package app.shared.core.ui.common.utils

import android.util.Patterns
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation

/** VISIBLE when true, GONE when false. */
fun Boolean.toVisibility(): Int = if (this) View.VISIBLE else View.GONE

/** Enables or disables a view, dimming it while disabled. */
fun View.setEnabledState(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.5f
}

/** Draws the eye to a view with a short shake. */
fun View.emphasize() {
    startAnimation(TranslateAnimation(0f, 12f, 0f, 0f).apply {
        duration = 400
        interpolator = CycleInterpolator(3f)
    })
}

/** A 10-digit mobile number starting with 6 to 9. */
fun String?.isMobileNumberValid(): Boolean = this != null && matches(Regex("[6-9][0-9]{9}"))

fun String?.isEmailValid(): Boolean = this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()
