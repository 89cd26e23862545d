package co.valmera.app.utils.events

/** Sent on the app's event bus when the tutor leaves the batches screen. */
class BatchesScreenClosedEvent
