/*
 * A date-picker validator that enables a day only when its UTC day index lies between the start's
 * and the end's, inclusive. It writes both bounds to a parcel so the picker can rebuild it.
 */
package co.valmera.app.utils

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints

/** Enables exactly the days from [start] to [end] (UTC epoch milliseconds, both days included). */
class CustomDateValidator(private val start: Long, private val end: Long) : CalendarConstraints.DateValidator {

    override fun isValid(date: Long): Boolean = day(date) in day(start)..day(end)

    /**
     * floorDiv rounds down for times before 1970, so -1 ms falls on day -1, not day 0.
     */
    private fun day(millis: Long) = Math.floorDiv(millis, DAY_MILLIS)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(start)
        dest.writeLong(end)
    }

    companion object {
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

        @JvmField
        val CREATOR = object : Parcelable.Creator<CustomDateValidator> {
            // Values are read back in the order they were written, start first and then end.
            override fun createFromParcel(source: Parcel) = CustomDateValidator(source.readLong(), source.readLong())
            override fun newArray(size: Int) = arrayOfNulls<CustomDateValidator>(size)
        }
    }
}
