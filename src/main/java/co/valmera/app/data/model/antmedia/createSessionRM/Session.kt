/*
 * Describes one created live session, carried by CreateData.
 */
package co.valmera.app.data.model.antmedia.createSessionRM

/**
 * isLiveClassEliglible and showRechargeButton are nullable vars that default to -1 when omitted,
 * so they can be updated or cleared after creation.
 */
data class Session(
        val isAllowedOnWeb: Int,
        val isHostedOnWeb: Int,
        val isSchedule: Int,
        val tittle: String,
        val title: String,
        val type: String,
        val scheduleTime: Any,
        val expectedDuration: Long,
        val liveSessionId: Int,
        val tutorName: String,
        val tutorUserId: Int,
        val userType: Int,
        var isLiveClassEliglible : Int ?= -1,
        var showRechargeButton : Int ?= -1,
)
