package app.main.core.ui.live.events

import io.agora.rtm.RemoteInvitation

/**
 * What happens in a live class, posted on ChatSingleton's event bus for the live screens. The chat panel
 * imports the same events under its own names (ConnectionStateChanged, RoomCountChanged, SessionEnded).
 */
abstract class LiveEvent

/** The tutor's video left the channel: [reason] 0 quit, 1 dropped (network). */
class TutorOfflineEvent(private val reason: Int?) : LiveEvent() {
    fun getReason(): Int? = reason
}

/** Someone joined the class's channel. */
class ParticipantConnectedEvent : LiveEvent()

/** The channel connection's state: CONNECTED, CONNECTING, DISCONNECTED, RECONNECTING or ABORTED. */
class ConnectionStateEvent(private val state: String) : LiveEvent() {
    fun getState(): String = state
}

/** A chat message arrived. */
class ChatMessageEvent : LiveEvent()

/** A message for this user alone arrived. */
class PrivateMessageEvent : LiveEvent()

class OrientationChangedEvent : LiveEvent()

/** The class was ended, with why (e.g. the tutor ended it, or an RTC error). */
class SessionEndedEvent(private val reason: String?) : LiveEvent() {
    fun getReason(): String? = reason
}

/** The number of people in the class's channel, this user included. */
class AttendeeCountEvent(private val count: Int) : LiveEvent() {
    fun getCount(): Int = count
}

/** The tutor accepted this student's raised hand: the student may broadcast. */
class RaiseHandAcceptedEvent : LiveEvent()

/** A student raised a hand (for the tutor); the invitation's content is the student's name. */
class RaiseHandInvitationEvent(private val invitation: RemoteInvitation?) : LiveEvent() {
    fun getInvitation(): RemoteInvitation? = invitation
}

/** This student's hand went down. */
class HandLoweredEvent : LiveEvent()

/** This student's raised hand reached the tutor. */
class HandRaisedEvent : LiveEvent()

/** The tutor stopped the broadcast of the student [userId]. */
class StopBroadcastEvent(private val userId: String?) : LiveEvent() {
    fun getUserId(): String? = userId
}

/** The user [userId] is connected to the class. */
class UserJoinedEvent(private val userId: Int?) : LiveEvent() {
    fun getUserId(): Int? = userId
}

class RemoteVideoAllowedEvent(private val allowed: Boolean) : LiveEvent() {
    fun isAllowed(): Boolean = allowed
}

/** The tutor allowed or stopped raising hands. */
class RaiseHandPermissionEvent(private val allowed: Boolean) : LiveEvent() {
    fun isAllowed(): Boolean = allowed
}

/** The class's student names were updated. */
class StudentsUpdatedEvent : LiveEvent()
