package co.valmera.app.data.model.days

/** A weekday of a batch's class timings; its helpers read the hour and minute of a "HH:mm:ss" time. */
class Day {
    companion object {
        /** The hour of a "HH:mm:ss" time (0 when there is none). */
        fun getHour(time: String?): Int = part(time, 0)

        /** The minute of a "HH:mm:ss" time (0 when there is none). */
        fun getMinute(time: String?): Int = part(time, 1)

        private fun part(time: String?, index: Int): Int =
            time?.split(":")?.getOrNull(index)?.trim()?.toIntOrNull() ?: 0
    }
}
