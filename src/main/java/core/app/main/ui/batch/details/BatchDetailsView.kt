package core.app.main.ui.batch.details

import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings

/** A batch's screen (the tutor's, or its students' and parents'), as its presenter drives it. */
interface BatchDetailsView {
    fun onBatchDetailLoaded(batchDetail: BatchList)
    fun onTabsOrderLoaded(batchTabsOrder: BatchTabsOrderSettings)
    fun onProgressChanged(show: Boolean)

    /** The device is offline and no copy of the batch is kept. */
    fun onOpenOfflineDailog()
    fun showError(message: String?)

    /** The batch's students (the tutor's screen lists them). */
    fun onStudentsLoaded(students: ArrayList<StudentBaseModel>) {
    }
}
