/*
 * Builds a single-day Material date picker whose calendar is limited to the given start and end
 * millisecond bounds, titled from a string resource and opened on the given selection.
 */
package app.ui.date

import co.valmera.app.ValmeraApplication
import co.valmera.app.utils.CustomDateValidator
import co.valmera.mark.R
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker

object DatePickerFactory {

    fun createDatePicker(
        start: Long,
        end: Long,
        selection: Long,
    ): MaterialDatePicker<*> {
        val datePickerBuilder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder.datePicker()
        val constraint = CalendarConstraints.Builder()

        constraint.setStart(start)
        constraint.setEnd(end)

        // Start and end only bound the months shown, so the same bounds also go to the validator,
        // which decides which days are enabled.
        constraint.setValidator(CustomDateValidator(start, end))
        datePickerBuilder.setCalendarConstraints(constraint.build())
        datePickerBuilder.setTitleText(ValmeraApplication.context.getString(R.string.pick_a_date))
        datePickerBuilder.setSelection(selection)
        return datePickerBuilder.build()
    }
}
