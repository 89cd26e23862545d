package shared.app.core.ui.screens.homework.detail

import co.valmera.app.data.model.homework.AssignmentStudentDetail

/** The student's (or parent's) assignment screen, as its presenter sees it. */
interface HomeworkDetailView {
    fun onAssignmentDetailLoaded(assignmentDetail: AssignmentStudentDetail)

    fun onAssignmentSubmitted(isResubmit: Boolean)

    /** Lets the student try again after a refused submission. */
    fun enableSubmitButton()

    fun showLoading()

    fun hideLoading()

    fun showError(message: String?)
}
