package shared.app.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.ui.date.AppConstants
import app.ui.date.ShareUtils
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import shared.app.core.data.AppPreferences

/**
 * Opens the screen a [DeeplinkModel] names, with its parameters as that screen's extras. Screens are
 * started by class name. A screen this app doesn't know opens nothing.
 */
object DeeplinkNavigator {

    private val TUTOR = AppConstants.UserRoleType.TUTOR.value
    private val PARENT = AppConstants.UserRoleType.PARENT.value
    private val HOME_TABS = AppConstants.BottomTabOption.values().map { it.getName() }.toSet()

    /** Opens the deeplink's screen; [user] is the user type, or the data manager to read it from, or null for the current user. */
    fun navigate(context: Context, deeplink: DeeplinkModel, user: Any?) {
        val intent = createIntent(context, deeplink, userType(context, user)) ?: return
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Opens a help video where the server says it plays. */
    fun openHelpVideo(activity: Activity?, helpVideo: HelpVideoData?) {
        val deeplink = helpVideo?.deeplink ?: return
        if (activity != null) navigate(activity, deeplink, null)
    }

    /** The intent of the deeplink's screen for a user of [userType], or null for a screen this app doesn't know. */
    fun createIntent(context: Context, deeplink: DeeplinkModel, userType: Int?): Intent? {
        val type = userType ?: userType(context, null)
        val screen = deeplink.screen ?: return null
        val intent = Intent().setClassName(context, activityOf(screen, type) ?: return null)
        when (screen) {
            "SCREEN_BATCH_DETAILS" -> intent.putExtra("PARAM_BATCH_CODE", deeplink.paramOne)
                .putExtra("param_open_tab", deeplink.paramTwo).putExtra("PARAM_THREE", deeplink.paramThree)
            "SCREEN_MATERIAL" -> intent.putExtra("PARAM_TAB_NAME", deeplink.paramOne).putExtra("PARAM_VIDEO_ID", deeplink.paramTwo)
            "UTIL_WEBVIEW" -> intent.putExtra("PARAM_URL", deeplink.paramOne)
            "UTIL_VIDEO" -> intent.putExtra("PARAM_VIDEO_ID", deeplink.paramOne)
                .putExtra("PARAM_IS_YOUTUBE_HTML", deeplink.paramTwo == ShareUtils.VideoType.YOUTUBE_HTML.type)
                .putExtra("PARAM_SPEED_CONTROL", deeplink.paramThree.toBoolean())
            in HOME_TABS -> intent.putExtra("PARAM_TAB_NAME", screen)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        return intent
    }

    private fun activityOf(screen: String, userType: Int): String? = when (screen) {
        "SCREEN_BATCH_DETAILS" -> if (userType == TUTOR) "co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity"
            else "co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity"
        "SCREEN_MATERIAL" -> "co.valmera.app.ui.common.freeresources.FreeResourcesActivity"
        "UTIL_WEBVIEW" -> "co.valmera.app.ui.common.aboutus.CommonWebViewActivity"
        "UTIL_VIDEO" -> "co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity"
        "UTIL_LOGIN_REGISTRATION" -> "co.valmera.app.ui.common.loginV2.LoginLandingActivity"
        in HOME_TABS -> if (userType == PARENT || userType == TUTOR) "co.valmera.app.ui.parent.home.ParentHomeActivity"
            else "co.valmera.app.ui.student.home.StudentHomeActivity"
        else -> null
    }

    private fun userType(context: Context, user: Any?): Int = when (user) {
        is Int -> user
        is AppPreferences -> user.userType
        else -> (context.applicationContext as ValmeraApplication).appPreferences.userType
    }
}
