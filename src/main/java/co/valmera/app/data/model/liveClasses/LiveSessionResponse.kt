package co.valmera.app.data.model.liveClasses

/** A live session's details. */
class LiveSessionResponse
