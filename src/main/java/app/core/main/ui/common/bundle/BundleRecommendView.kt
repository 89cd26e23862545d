/*
 * Called by BundlePresenter on the main thread with the bundle data and saved states, the prices
 * for a selection, the order to pay, and purchase success; showError gets any failed request's
 * message.
 */
package app.core.main.ui.common.bundle

import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The recommended-bundle screen as its presenter drives it. */
interface BundleRecommendView {
    fun onBundleDataLoaded(bundleDataModel: BaseBundleModel)
    fun onStatesLoaded(model: GetOverviewModel.States?)
    fun onCouponsLoaded(model: CourseCouponsModel?)
    fun onPaymentSuccess(orderId: String, response: String)
    fun onBuyNowClick()
    fun onPurchaseSuccess()
    fun showError(message: String?)
}
