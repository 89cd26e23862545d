/*
 * Wraps TimePickerDialog in a DialogFragment. setInitialTime and setTimeSetListener must be called
 * before the dialog is created, because onCreateDialog reads the fields at that point.
 */
package app.core.main.ui.common.dialogs.datetime

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** The framework's time picker, opening at a given time (now by default) and handing the picked hour and minute on. */
class TimePickerFragment : DialogFragment() {

    private val now = Calendar.getInstance()
    private var hour = now[Calendar.HOUR_OF_DAY]
    private var minute = now[Calendar.MINUTE]
    private var is24Hour = false
    /**
     * Held only in the fragment instance, not in its arguments. After the fragment is re-created
     * the listener is null, so a picked time is dropped.
     */
    private var listener: ((hourOfDay: Int, minute: Int) -> Unit)? = null

    fun setInitialTime(hour: Int, minute: Int, is24Hour: Boolean) {
        this.hour = hour
        this.minute = minute
        this.is24Hour = is24Hour
    }

    fun setTimeSetListener(listener: (hourOfDay: Int, minute: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        TimePickerDialog(requireContext(), { _, hourOfDay, minute -> listener?.invoke(hourOfDay, minute) }, hour, minute, is24Hour)

    companion object {
        const val TAG = "TimePickerFragment"
    }
}
