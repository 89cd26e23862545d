package app.core.main.ui.common.resources.material

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.freeresources.MultilevelFolderResponse

/** The study-material screen as its presenter talks to it. */
interface StudyMaterialView {
    fun loadStudyMaterial(isShowLoader: Boolean)

    /** The folder changed on the server (a file was added, renamed or deleted): load it again. */
    fun onStudyMaterialChanged()

    /** The batch's link changed: load the folder again. */
    fun onRefreshNeeded()

    fun showRefreshing()

    fun hideRefreshing()

    fun onStudyMaterialFetched(multilevelFolder: MultilevelFolderResponse.MultilevelFolder)

    fun onAttachmentRenamed(position: Int, fileName: String, message: String)

    fun onTagsFetched(selectedItems: ArrayList<NameId>)

    fun onErrorHandled()

    fun showError(message: String?)

    fun showToast(message: String?)
}
