/*
 * Handles the course-image confirm dialog: a negative click does nothing, while a positive click
 * calls r on params with "imageUrl" and the activity's imageUrl, then, when mPresenter is set,
 * asks the presenter to update the course.
 */
package co.valmera.app.ui.common.videostore.editCourse

import f.n.d.n_2
import shared.app.core.ui.common.utils.dialogs.ConfirmDialog

class EditCourseImageListener(
    private val params: n_2,
    private val activity: EditCourseActivity
) : ConfirmDialog.Listener {

    override fun onNegativeClick(position: Int) {}

    override fun onPositiveClick(position: Int) {
        params.r("imageUrl", activity.imageUrl)
        // the presenter may not be injected yet
        activity.mPresenter?.let {
            activity.presenter.updateCourse(
                params,
                activity.courseId,
                activity.overviewModel?.overViewCourseModel?.installments?.activeInstallmentId)
        }
    }
}
