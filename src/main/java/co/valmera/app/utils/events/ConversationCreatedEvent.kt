package co.valmera.app.utils.events

/** Sent on the app's event bus when a group chat was created. */
class ConversationCreatedEvent(val conversationId: String)
