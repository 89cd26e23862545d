/*
 * Shows a batch's class timings as plain text rows. onCreate reads the batch code, injects and
 * attaches the presenter, then asks it for the batch details. The presenter answers through
 * onBatchDetailLoaded, which rebuilds the rows, and through the progress and offline callbacks.
 */
package co.valmera.app.ui.tutor.batchTimings

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import core.app.main.ui.batch.details.BatchDetailsPresenter
import core.app.main.ui.batch.details.BatchDetailsView
import core.app.main.ui.tutor.batch.overview.BatchOverviewFragment
import javax.inject.Inject

/** The weekly class timings of a batch (extra PARAM_BATCH_CODE), as its students see them. */
class BatchTimingActivity : BaseActivity(), BatchDetailsView {

    @Inject
    lateinit var presenter: BatchDetailsPresenter<BatchDetailsView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_timing)
        setTitle(R.string.batch_timings)
        // Without a batch code the screen closes before injection, so the presenter stays
        // uninitialized; onDestroy checks for that.
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE") ?: return finish()
        activityComponent.inject(this)
        // The view is attached before the fetch so the presenter has somewhere to deliver its
        // callbacks.
        presenter.attachView(this)
        presenter.fetchBatchDetails(batchCode)
    }

    override fun onBatchDetailLoaded(batchDetail: BatchList) {
        val list = findViewById<LinearLayout>(R.id.ll_batch_timings)
        // Clearing first makes a repeated load replace the rows instead of appending to them.
        list.removeAllViews()
        batchDetail.timings.orEmpty().forEach { list.addView(TextView(this).apply { text = BatchOverviewFragment.describe(it) }) }
        // The empty message shows when timings is null or empty, because no rows were added.
        findViewById<View>(R.id.tv_no_timings).visibility = if (list.childCount == 0) View.VISIBLE else View.GONE
    }

    override fun onTabsOrderLoaded(batchTabsOrder: BatchTabsOrderSettings) {
    }

    override fun onProgressChanged(show: Boolean) = if (show) showLoading() else hideLoading()

    override fun onOpenOfflineDailog() = showError(getString(R.string.batch_offline))

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.detachView()
        super.onDestroy()
    }
}
