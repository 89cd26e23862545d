package co.valmera.app.data.model.liveClasses

/** A live class session. */
class LiveSession
