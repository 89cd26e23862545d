package co.valmera.app.navigation.chat

import android.app.Activity
import android.content.Intent
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import shared.app.core.utils.AnalyticsTracker

/** Opens a conversation on the chat screen of the user's route, and records chat events. */
object ChatNavigator {
    /** The chat screens tutors and everyone else open conversations on. */
    val tutorRoute: Class<out Activity> = ChatWindowActivity::class.java
    val defaultRoute: Class<out Activity> = ChatWindowActivity::class.java

    fun navigate(activity: Activity, route: Class<out Activity>, participant: DbParticipant?, conversationId: String?) {
        val intent = Intent(activity, route).putExtra("PARAM_CONVERSATION_ID", conversationId)
        participant?.let { intent.putExtra("Participant_Parcel", it) }
        activity.startActivity(intent)
    }

    fun chatEvent(): String = "Chat opened"

    fun logEvent(activity: Activity, event: String, properties: Any?, conversationId: String?) {
        AnalyticsTracker.logEvent(activity, event, properties ?: hashMapOf("conversationId" to conversationId))
    }
}
