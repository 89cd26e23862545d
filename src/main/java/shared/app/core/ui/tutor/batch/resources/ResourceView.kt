package shared.app.core.ui.tutor.batch.resources

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.resources.FreeResourceV2ApiModel

/** The resources (videos) screen as its presenter talks to it. */
interface ResourceView {
    fun showProgress()

    fun hideProgress()

    /** Loads the list again from its first page; [clear] empties the shown rows first. */
    fun refreshList(clear: Boolean)

    fun loadResources()

    fun onResourcesLoaded(response: FreeResourceV2ApiModel)

    /** Loads again after a request failed. */
    fun onRetry()

    fun onRenameResult(newName: String, msg: String, type: Int)

    fun onResourceVisibilityChanged(active: Boolean)

    fun onResourceDeleted()

    fun onTagsSelected(filterItems: ArrayList<NameId>)

    fun showError(message: String?)
}
