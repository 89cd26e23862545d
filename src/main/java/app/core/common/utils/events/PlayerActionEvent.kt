package app.core.common.utils.events

import app.ui.date.AppConstants

/** Tells the media players to pause, stop or resume (sent on the app's event bus). */
class PlayerActionEvent(val action: AppConstants.PlayerAction, val extra: Any?)
