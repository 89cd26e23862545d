package main.core.app.ui.tutor.batch.homework.student

import co.valmera.app.data.model.homework.AssignmentStudentDetail

/** The tutor's screen of one student's submission, as its presenter sees it. */
interface StudentHwView {
    fun onStudentDetailLoaded(attachmentModel: AssignmentStudentDetail?)

    /** The review was saved with a new status. */
    fun onStatusSaved()

    /** The review was saved with the status unchanged (remarks or files only). */
    fun onSaveComplete()

    fun showLoading()

    fun hideLoading()

    fun showMessage(message: String?)
}
