package co.valmera.app.ui.tutor.batchdetails.students

import android.os.Bundle
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.network.api.BatchApi
import co.valmera.app.data.network.api.StoreApi
import co.valmera.app.ui.student.batchdetails.tabs.BatchTabListFragment

/** The students tab: the buyers of an online course, or the students of a batch. */
class BatchStudentFragment : BatchTabListFragment<StudentBaseModel>() {

    /** The host of the students tab; it needs nothing from the page. */
    interface StudentsListener

    override fun request(api: BatchApi) = requireArguments().let { args ->
        if (args.getBoolean("PARAM_IS_ONLINE_COURSE")) {
            getActivityComponent().dataManager().api(StoreApi::class.java).students(args.getInt("PARAM_COURSE_ID"))
        } else {
            api.students(args.getString("PARAM_BATCH_CODE").orEmpty())
        }
    }

    override fun rowText(item: StudentBaseModel) = item.name.orEmpty()

    companion object {
        fun newInstance(isOnlineCourse: Boolean, courseId: Int, batchCode: String?) = BatchStudentFragment().apply {
            arguments = Bundle().apply {
                putBoolean("PARAM_IS_ONLINE_COURSE", isOnlineCourse)
                putInt("PARAM_COURSE_ID", courseId)
                putString("PARAM_BATCH_CODE", batchCode)
            }
        }
    }
}
