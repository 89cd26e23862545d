package co.valmera.app.ui.common.userprofile.paymentsfragment

import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel

/** A fee record's instalments screen, as its presenter calls it back. */
interface PaymentsListingView {
    fun onDataEmpty()

    fun onPaymentsLoaded(data: PaymentsResponseModel.Data.ResponseData?)

    fun showMessage(resId: Int)

    fun showError(message: String?)
}
