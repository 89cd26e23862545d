package app.ui.date

import android.content.Context
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import co.valmera.app.data.model.base.NameId
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates, times, amounts and texts as the screens show them or the server takes them. A pattern with a
 * quoted 'Z' (R.string.date_format_Z_gmt) is read and written in GMT; any other in the device's zone.
 */
object DateUtils2 {

    private fun formatter(pattern: String) = SimpleDateFormat(pattern, Locale.ENGLISH).apply {
        if (pattern.contains("'Z'")) timeZone = TimeZone.getTimeZone("GMT")
    }

    @JvmStatic
    fun formatDate(millis: Long, pattern: String): String = formatter(pattern).format(Date(millis))

    @JvmStatic
    fun formatDate(date: Date?, pattern: String): String? = date?.let { formatter(pattern).format(it) }

    /** Re-formats a date string; one that does not parse is returned as it is. */
    @JvmStatic
    fun formatDate(date: String?, fromPattern: String, toPattern: String): String? =
        parse(date, fromPattern)?.let { formatter(toPattern).format(it) } ?: date

    @JvmStatic
    fun parse(date: String?, pattern: String): Date? =
        date?.let { runCatching { formatter(pattern).parse(it) }.getOrNull() }

    /** A calendar at the parsed date, or null when there is none. */
    @JvmStatic
    fun toCalendar(date: String?, pattern: String): Calendar? =
        parse(date, pattern)?.let { Calendar.getInstance().apply { time = it } }

    /** A time of day stored as HH:mm:ss; one that does not parse counts as midnight. */
    @JvmStatic
    fun parseTime(time: String?): Date = parse(time, "HH:mm:ss") ?: formatter("HH:mm:ss").parse("00:00:00")!!

    /** HH:mm:ss as the screens show it, e.g. "02:30 PM". */
    @JvmStatic
    fun formatTime(time: String?): String = parse(time, "HH:mm:ss")?.let { formatter("hh:mm a").format(it) } ?: ""

    /** "7" becomes "07". */
    @JvmStatic
    fun padWithZero(value: String): String = value.padStart(2, '0')

    /** A duration in seconds as mm:ss or h:mm:ss; any other text is shown as it is. */
    @JvmStatic
    fun formatDuration(duration: String?, context: Context): String =
        duration?.trim()?.toDoubleOrNull()?.let { DateUtils.formatElapsedTime(it.toLong()) } ?: duration.orEmpty()

    @JvmStatic
    fun isTextNotEmpty(text: String?): Boolean = !text.isNullOrBlank()

    /** "BATCH_ANNOUNCEMENT" becomes "Batch Announcement". */
    @JvmStatic
    fun toDisplayText(text: String?): String = text.orEmpty().split('_', ' ').filter { it.isNotEmpty() }
        .joinToString(" ") { it.lowercase(Locale.ENGLISH).replaceFirstChar { c -> c.titlecase(Locale.ENGLISH) } }

    @JvmStatic
    fun formatTags(tags: List<NameId?>?): String = tags.orEmpty().mapNotNull { it?.name }.joinToString(", ")

    /** The amount with tax added on top when taxType is YES (tax exclusive); the amount as it is otherwise. */
    @JvmStatic
    fun getAmountWithTax(amount: Number?, taxType: Int?, taxValue: Number?): Double {
        val base = amount?.toDouble() ?: 0.0
        return if (taxType == AppConstants.ChatOption.YES.value) base + base * (taxValue?.toDouble() ?: 0.0) / 100 else base
    }

    /** The calling code of the device's country (SIM, network, then locale), e.g. "91". */
    @JvmStatic
    fun getCountryCode(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val region = listOf(telephony?.simCountryIso, telephony?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }.orEmpty().uppercase(Locale.ENGLISH)
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(region).toString()
    }

    /** A phone number as the server stores mobiles: its national digits, without the country code. */
    @JvmStatic
    fun formatNumber(phone: String, countryCode: String): String {
        val util = PhoneNumberUtil.getInstance()
        val region = util.getRegionCodeForCountryCode(countryCode.toIntOrNull() ?: 0)
        return runCatching { util.getNationalSignificantNumber(util.parse(phone, region)) }
            .getOrElse { phone.filter { it.isDigit() } }
    }

    // --- coupons ---
    /** A date and time as the coupon screens show them, e.g. "05 Mar 2024, 02:30 PM". */
    const val DATE_TIME_PATTERN = "dd MMM yyyy, hh:mm a"

    @JvmStatic
    fun formatDateTime(millis: Long): String = formatDate(millis, DATE_TIME_PATTERN)
}
