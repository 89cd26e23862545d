package core.app.main.ui.common.courses.batchdetail.updates

import android.os.Bundle
import co.valmera.app.data.model.batch.overview.BatchItem
import co.valmera.app.data.network.api.BatchApi
import co.valmera.app.data.network.api.StoreApi
import co.valmera.app.ui.student.batchdetails.tabs.BatchTabListFragment
import co.valmera.mark.R

/** A course's updates tab: what was added to the course, newest first. */
class UpdatesFragment : BatchTabListFragment<BatchItem>() {

    /** The host of the updates tab (the course page); it needs nothing from the page. */
    interface UpdatesListener

    override fun request(api: BatchApi) =
        getActivityComponent().dataManager().api(StoreApi::class.java).updates(requireArguments().getInt("PARAM_COURSE_ID"))

    override fun rowText(item: BatchItem) = getString(R.string.batch_item_on, item.title, item.date)

    companion object {
        fun newInstance(courseId: Int, courseName: String) = UpdatesFragment().apply {
            arguments = Bundle().apply {
                putInt("PARAM_COURSE_ID", courseId)
                putString("PARAM_COURSE_NAME", courseName)
            }
        }
    }
}
