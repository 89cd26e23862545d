package app.shared.core.ui.common.utils

import android.text.format.DateUtils
import android.util.Patterns
import android.webkit.URLUtil
import app.ui.date.AppConstants
import java.net.URLDecoder

/** Whether a backend flag is YES. */
fun Int?.asBoolean(): Boolean = this == AppConstants.ChatOption.YES.value

/** YES or NO, as the backend takes flags. */
fun Boolean.asInt(): Int = if (this) AppConstants.ChatOption.YES.value else AppConstants.ChatOption.NO.value

fun Boolean?.isTrue(): Boolean = this == true

fun Int?.isAtLeast(min: Int): Boolean = this != null && this >= min

fun Int?.isEqualTo(other: Int): Boolean = this == other

fun Int.notZero(): Boolean = this != 0

/** An id or index that is set: neither null nor negative (ChatOption.INVALID is -1). */
fun Int?.isValid(): Boolean = this != null && this >= 0

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/** Milliseconds as mm:ss or h:mm:ss. */
fun Long.formatDuration(): String = DateUtils.formatElapsedTime(coerceAtLeast(0) / 1000)

fun String.decodeUrl(): String = URLDecoder.decode(this, "UTF-8")

/** Whether the text holds %-escapes that decoding would change. */
fun String.isUrlEncoded(): Boolean = runCatching { decodeUrl() != this }.getOrDefault(false)

fun String.isValidUrl(): Boolean = URLUtil.isValidUrl(this) && Patterns.WEB_URL.matcher(this).matches()
