package app.ui.date

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import java.io.File

/** Error logging (crash reporting is not part of this build), plus small helpers the screens share. */
object ErrorLogger {

    /** Attachments must be between 1 KB and 40 MB (string file_should_be_1kb_40mb). */
    private const val MIN_FILE_SIZE = 1024L
    private const val MAX_FILE_SIZE = 40L * 1024 * 1024

    @JvmStatic
    fun logException(e: Throwable) {
        Log.e(Logger.TAG, e.message, e)
    }

    /** Records that a screen handled an error it was told about. */
    @JvmStatic
    fun logError() {
        Log.e(Logger.TAG, "error handled")
    }

    @JvmStatic
    fun isFileSizeValid(file: File): Boolean = file.length() in MIN_FILE_SIZE..MAX_FILE_SIZE

    @JvmStatic
    fun getDrawable(@DrawableRes resId: Int, context: Context): Drawable? = ContextCompat.getDrawable(context, resId)

    /** Opens the dialer with the number filled in. */
    @JvmStatic
    fun makeCall(context: Context, mobile: String?) {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mobile.orEmpty(), null)))
    }

    /** Opens the SMS app addressed to the number. */
    @JvmStatic
    fun sendSms(context: Context, mobile: String?) {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", mobile.orEmpty(), null)))
    }

    /** Opens the mail app addressed to the email. */
    @JvmStatic
    fun sendEmail(context: Context, email: String?) {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email.orEmpty(), null)))
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }
}
