package co.valmera.app.ui.tutor.home.batches

import co.valmera.app.data.model.batchV2.BatchesListingModel

/** The tutor's all-batches or archived-batches screen, as its presenter drives it. */
interface AllBatchesView {
    fun showProgress()
    fun hideProgress()
    fun isNotRefreshing(): Boolean
    fun showBatches(totalBatches: BatchesListingModel.TotalBatchesNew, isRefresh: Boolean)
    fun showError(message: String?)
}
