package app.main.core.utils.events

/** Sent on the app's RxBus when a live class closes; [isTrialClass] tells whether it was a trial class. */
data class ChatMessage(val isTrialClass: Boolean)
