package shared.app.core.ui.common.notifications.create

import co.valmera.app.data.model.sms.SmsCountDetailModel

/** The screen that writes a custom notification. */
interface NotificationsView {
    fun onSmsCountFetched(response: SmsCountDetailModel?)

    fun onNotificationSaved()

    fun showError(message: String?)
}
