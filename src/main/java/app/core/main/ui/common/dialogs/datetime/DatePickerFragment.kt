package app.core.main.ui.common.dialogs.datetime

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * The framework's date picker under an optional title, opening at a given date (today by default), with an
 * optional earliest date, handing the picked year, month (0-based) and day on.
 */
class DatePickerFragment : DialogFragment() {

    private val today = Calendar.getInstance()
    private var year = today[Calendar.YEAR]
    private var month = today[Calendar.MONTH]
    private var dayOfMonth = today[Calendar.DAY_OF_MONTH]
    private var minDate = 0L
    private var title: String? = null
    private var listener: ((year: Int, month: Int, dayOfMonth: Int) -> Unit)? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setDate(year: Int, month: Int, dayOfMonth: Int) {
        this.year = year
        this.month = month
        this.dayOfMonth = dayOfMonth
    }

    /** The earliest date that can be picked, in epoch milliseconds. */
    fun setMinDate(millis: Long) {
        minDate = millis
    }

    fun setOnDateSetListener(listener: (year: Int, month: Int, dayOfMonth: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        DatePickerDialog(requireContext(), { _, y, m, d -> listener?.invoke(y, m, d) }, year, month, dayOfMonth).apply {
            if (minDate > 0) datePicker.minDate = minDate
            title?.let { this.setTitle(it) }
        }

    companion object {
        const val TAG = "DatePickerFragment"
    }
}
