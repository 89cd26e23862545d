/*
 * The page's side of the course screen: callbacks the presenter calls, plus getters the fragments
 * read. After an overview loads, the presenter calls setBatchName, setAmount and
 * setHasRecommendedCourse. After an order it calls setRedemptionId, setAmount and
 * onOrderIdReceived, in that order. Any failed request ends in showError.
 */
package core.app.main.ui.common.courses.batchdetail

import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The course page as its presenter drives it. */
interface OnlineBatchDetailView {
    fun fetchOverviewSuccess(metaData: GetOverviewModel.MetaData, overviewModel: GetOverviewModel.OverViewModel)
    fun setupTabsFromSettings(batchTabsSettings: BatchTabsOrderSettings)
    fun onTabsLoaded(batchTabsSettings: BatchTabsOrderSettings)
    fun setupBuyButtonState(toShowShareObjects: Int?)
    /**
     * Called twice on a purchase: once from the overview and again from the created order, whose
     * amount replaces the first.
     */
    fun setAmount(amount: Long)
    fun getAmount(): Long?
    fun getPaymentAmount(): Long
    fun setHasRecommendedCourse(recommend: Boolean)
    fun isRecommendedCourse(): Boolean
    fun setRedemptionId(redemptionId: String?)
    fun onRefreshEnabled(flag: Int?)
    fun onOrderIdReceived(orderId: String?)
    fun onPurchaseSuccess()
    fun restartActivity()
    fun reloadOverview()
    fun refreshOverviewFragment()
    /**
     * Called only when the overview metadata carries a survey hash; the presenter's
     * shouldShowSurvey compares it with the last one shown.
     */
    fun onSurveyHashReceived(hash: String)
    fun showRefreshLoader()
    fun hideRefreshLoader()
    fun showPublishDialog()
    fun setBatchName(batchName: String?)
    fun refreshAndFinish()
    fun showProgress(message: Int)
    fun hideProgress()
    fun showLoading(show: Boolean)
    fun onStateSelected(selected: Boolean)
    fun isLoggedIn(): Boolean
    fun closeActivity()
    fun hideKeyboard()
    fun showError(message: String?)
}
