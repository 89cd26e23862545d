package co.valmera.app.ui.utils.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import co.valmera.app.ui.common.loginV2.LoginLandingActivity

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** VISIBLE when true, GONE when false. */
fun getVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

/** Starts the app again from its launcher, closing every open screen. */
fun restartApp(activity: Activity) {
    activity.startActivity(LoginLandingActivity.createIntent(activity)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    activity.finishAffinity()
}
