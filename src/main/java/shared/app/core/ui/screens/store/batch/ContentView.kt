package shared.app.core.ui.screens.store.batch

import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The content screen as its presenter (GoLiveViewModel) drives it while the course is bought from there. */
interface ContentView {
    fun onOverviewLoaded(model: GetOverviewModel.OverViewModel?, selectedState: GetOverviewModel.States)
    fun onCouponLoaded(couponModel: CourseCouponsModel?)
    fun createOrder()
    fun onOrderIdReceived(orderId: String?)
    fun showStateDialog()
    fun shouldSetStateAsDefault(): Boolean
    fun getChosenState(): GetOverviewModel.States
    fun getAmount(): Long?
    fun getPaymentAmount(): Long?
    fun onEventLogged(eventName: String, success: Boolean)
    fun finishWithSuccess()
    fun closeActivity()
    fun showError(message: String?)
}
