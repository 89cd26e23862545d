package shared.app.core.bus.events

/** Sent on the app's event bus when a custom notification has been sent or scheduled. */
class ActivityModule
