package app.ui.date

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent
import java.io.File
import java.io.FileOutputStream

/** Shares text, links and pictures with other apps: one app by its package, or the one the user picks. */
object ShareUtils {

    private const val WHATSAPP = "com.whatsapp"

    /** Video types, as the server names them: YouTube kinds of a resource, and the categories of video templates. */
    enum class VideoType(val type: String) {
        YOUTUBE_HTML("YOUTUBE_HTML"),
        YOUTUBE_LIVE("YOUTUBE_LIVE"),
        TYPE_BATCH("1"),
        TYPE_STORE("2"),
        TYPE_SALE("3"),
    }

    @JvmStatic
    fun getInstance(): ShareUtils = this

    /** Shares the url and text with the app [packageName]; the chooser opens when that app is missing. */
    fun shareToApp(activity: Activity, packageName: String?, url: String?, text: String?) {
        val message = listOfNotNull(text, url).joinToString("\n")
        send(activity, textIntent(message), packageName)
    }

    fun shareWithChooser(activity: Activity, text: String?) = send(activity, textIntent(text ?: ""), null)

    /** Shares a link, with the app [packageName] when one is given. */
    fun shareLink(activity: Activity, link: String, packageName: String?) = send(activity, textIntent(link), packageName)

    /** Shares a coupon on WhatsApp: the text, the amount it takes off and its code, one a line. */
    fun share(activity: Activity, text: String, amountText: String?, couponCode: String?) =
        send(activity, textIntent(listOfNotNull(text, amountText, couponCode).joinToString("\n")), WHATSAPP)

    /** Shares a picture with its text on WhatsApp; the picture goes as a file of the app's FileProvider. */
    fun shareOnWhatsApp(activity: Activity, content: WhatsAppSharingContent) {
        val file = File(File(activity.cacheDir, "shared").apply { mkdirs() }, "share.png")
        FileOutputStream(file).use { content.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val intent = textIntent(content.text ?: "").setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        send(activity, intent, WHATSAPP)
    }

    fun toPixels(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    private fun textIntent(text: String) =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    private fun send(activity: Activity, intent: Intent, packageName: String?) {
        if (packageName != null) {
            try {
                activity.startActivity(Intent(intent).setPackage(packageName))
                return
            } catch (e: ActivityNotFoundException) {
                // The app is not installed: the user picks another.
            }
        }
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
