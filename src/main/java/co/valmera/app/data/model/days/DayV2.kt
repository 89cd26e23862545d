/*
 * Defines a serializable weekday model and its time slots for picking days. getDaysList builds the
 * seven days in order, Sunday to Saturday, all with the same selection flag. Each day holds a list
 * of Timing entries. A Timing falls back to a fixed 15:00:00–16:00:00 slot unless told otherwise.
 */
package co.valmera.app.data.model.days

import app.ui.date.AppConstants
import java.io.Serializable

class DayV2(var dayText : String? = null, var dayNumber : Int = 0, var isSelected : Boolean = false) : Serializable, Cloneable {

    /**
     * Starts empty for every day. clone() is a shallow Object.clone, so a clone and its source
     * share this same list.
     */
    var timingList = ArrayList<Timing>()

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    class Timing(var dayStartTime : String?=null, var dayEndTime: String?=null, var toUseDefault : Boolean=true): Serializable {
        val DEFAULT_START_TIME: String = "15:00:00"
        val DEFAULT_END_TIME: String = "16:00:00"

        /**
         * When toUseDefault is true, which is the default, any times passed in are overwritten:
         * Timing("09:00:00", "10:00:00") still ends up 15:00:00 to 16:00:00. Pass false to keep
         * the given times.
         */
        init {
            if(toUseDefault) {
                dayStartTime = DEFAULT_START_TIME
                dayEndTime = DEFAULT_END_TIME
            }
        }
    }

    companion object {
        /**
         * Builds a fresh list on each call: Sunday is 0 and Saturday is 6, and every day's
         * isSelected equals setButtons.
         */
        fun getDaysList(setButtons: Boolean): ArrayList<DayV2> {
            val list = ArrayList<DayV2>()
            list.add(DayV2(dayText = AppConstants.WeekDay.SUNDAY.dayString, dayNumber = 0, isSelected = setButtons))
            list.add(DayV2(dayText = AppConstants.WeekDay.MONDAY.dayString, dayNumber = 1, isSelected = setButtons))
            list.add(DayV2(dayText = AppConstants.WeekDay.TUESDAY.dayString, dayNumber = 2, isSelected = setButtons))
            list.add(DayV2(dayText = AppConstants.WeekDay.WEDNESDAY.dayString, dayNumber = 3, isSelected = setButtons))
            list.add(DayV2(dayText = AppConstants.WeekDay.THURSDAY.dayString, dayNumber = 4, isSelected = setButtons))
            list.add(DayV2(dayText = AppConstants.WeekDay.FRIDAY.dayString, dayNumber = 5, isSelected = setButtons))
            list.add(DayV2(dayText = AppConstants.WeekDay.SATURDAY.dayString, dayNumber = 6, isSelected = setButtons))
            return list
        }
    }
}
