/*
 * Describes an existing live session: its schedule, capacity, duration, stream and animation
 * settings, and the courses linked to it.
 */
package co.valmera.app.data.model.antmedia.getExistingSession

import co.valmera.app.data.model.liveClasses.Course

/**
 * streamKey and courses may be null, and courses defaults to null when omitted; the is- flags are
 * Int values, not Boolean.
 */
data class ExistingData(
        val batchCode: String,
        val durationAllotted: String,
        val durationLeft: String,
        val entityId: Int,
        val expectedDuration: Long,
        val expectedStudents: Int,
        val isSchedule: Int,
        val isWeb: Int,
        val maxStudents: Int,
        val percentage: Double,
        val scheduleTime: Long,
        val showVideoOnWeb: Int,
        val title: String,
        val tutorUserId: Int,
        val type: Int,
        val streamKey: String?,
        val isTextAnimationEnabled : Int,
        val isLogoAnimationEnabled : Int,
        val isLocalLogEnabled : Int,
        val courses: ArrayList<Course>?=null
)
