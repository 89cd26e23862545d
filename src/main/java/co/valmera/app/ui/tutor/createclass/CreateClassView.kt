package co.valmera.app.ui.tutor.createclass

/** The add-classes screen, as its presenter drives it. */
interface CreateClassView {
    fun updateSubjectView()
    fun updateFacultyView()
    fun showLoading()
    fun hideLoading()
    fun onBatchTimingSaved()
    fun showError(message: String?)
}
