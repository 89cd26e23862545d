/*
 * Lists a batch's or a course's live classes as title-and-date rows, fetched with the id and type
 * given to newInstance.
 */
package core.app.main.ui.common.live

import android.os.Bundle
import co.valmera.app.data.model.batch.overview.BatchItem
import co.valmera.app.data.network.api.BatchApi
import co.valmera.app.ui.student.batchdetails.tabs.BatchTabListFragment
import co.valmera.mark.R

/** The live classes of a batch or course (an AppConstants.EntityType value), each with its state. */
class LiveVideosFragment : BatchTabListFragment<BatchItem>() {

    companion object {
        fun newInstance(entityId: Int, entityType: Int) = LiveVideosFragment().apply {
            arguments = Bundle().apply {
                putInt("PARAM_ENTITY_ID", entityId)
                putInt("PARAM_ENTITY_TYPE", entityType)
            }
        }
    }

    /**
     * Both values are read from the bundle on each request; getInt returns 0 for a fragment built
     * without newInstance.
     */
    override fun request(api: BatchApi) =
        api.liveVideos(requireArguments().getInt("PARAM_ENTITY_ID"), requireArguments().getInt("PARAM_ENTITY_TYPE"))

    override fun rowText(item: BatchItem) = getString(R.string.batch_item_on, item.title, item.date)
}
