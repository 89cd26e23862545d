package co.valmera.app.data.model.chatV2.events

/** An event of the app's live socket, e.g. context "chat" and type "message" for a new chat message. */
class GlobalSocketEvent(val context: String?, val type: String?)
