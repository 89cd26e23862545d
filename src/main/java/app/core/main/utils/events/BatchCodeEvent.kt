package app.core.main.utils.events

/** Sent on the app's event bus when a batch's code changes; open batch screens take the new code. */
class BatchCodeEvent(val batchCode: String)
