package co.valmera.app.ui.tutor.updateclass

/** The edit-class screen, as its presenter drives it. */
interface UpdateClassView {
    fun onSubjectsLoaded()
    fun onClassUploaded()
    fun onBatchUpdateFailed()
    fun showLoading()
    fun hideLoading()
    fun showError(message: String?)
}
