package co.valmera.app.data.model.liveClasses

/** A live session's details, as the session answer carries them: a [LiveSession]. */
class LiveSessionResponse : LiveSession()
