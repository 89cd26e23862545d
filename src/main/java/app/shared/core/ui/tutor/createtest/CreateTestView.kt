/*
 * Callbacks of the test-assigning screen: subject lists from either load, loaded batch settings,
 * the created test with its sharing data, a spinner around creation, and errors.
 */
package app.shared.core.ui.tutor.createtest

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** The test-assigning screen, as its presenter sees it. */
interface CreateTestView {
    fun setSelectedSubjects(selectedSubjects: ArrayList<NameId>)
    fun onBatchSettingsLoaded(batchSettings: BatchSettingsModel.BatchSettings)
    fun logTestCreated(model: TestBaseModel)
    fun onTestCreated(testBaseModel: TestBaseModel, shareabilityData: AppSharingData?)
    fun showLoading()
    fun hideLoading()
    fun showError(message: String?)
}
