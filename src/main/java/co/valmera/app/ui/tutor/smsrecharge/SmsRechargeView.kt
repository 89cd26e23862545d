package co.valmera.app.ui.tutor.smsrecharge

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel

/** The screen that buys SMS credits or live-class hours. */
interface SmsRechargeView {
    fun showSmsDetails(details: SmsDetailsModel.SmsDetailsData?)

    fun showLiveStreamData(liveStreamData: LiveStreamResponseModel)

    fun onSmsRechargeSuccess()

    fun onLiveRechargeSuccess()

    fun showError(message: String?)
}
