package core.app.main.utils.events

/** Sent on the app's event bus when a store course was removed, so that lists showing it reload. */
class BusEvent
