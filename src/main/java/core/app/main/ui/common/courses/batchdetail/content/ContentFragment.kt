package core.app.main.ui.common.courses.batchdetail.content

import android.os.Bundle
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.network.api.BatchApi
import co.valmera.app.data.network.api.StoreApi
import co.valmera.app.ui.common.videostore.batchdetail.FileDownloadWorker
import co.valmera.app.ui.student.batchdetails.tabs.BatchTabListFragment
import co.valmera.mark.R
import core.app.main.ui.common.courses.batchdetail.OnlineBatchDetailView
import shared.app.core.ui.screens.store.batch.ContentView

/**
 * A course's content: a folder's items (the top level in the course page's tab), or one item in detail. A folder
 * or an item opens through the host ([ContentListener]); an item in detail is downloaded, or, while the course is
 * not bought (no url), bought through the content screen.
 */
class ContentFragment : BatchTabListFragment<ContentBaseModel>() {

    /** The screen showing the content: it opens a folder or an item. */
    interface ContentListener {
        fun openFolder(folderId: Int, amount: Long, batchId: Int, title: String)
        fun showStudentContent(batchId: Int, contentItem: ContentBaseModel?, amount: Long, title: String)
    }

    private val courseId get() = requireArguments().getInt(PARAM_COURSE_ID)
    private val detail get() = requireArguments().getSerializable(PARAM_CONTENT_MODEL) as ContentBaseModel?

    override fun request(api: BatchApi) = getActivityComponent().dataManager().api(StoreApi::class.java).let { store ->
        detail?.let { store.contentItem(courseId, it.id ?: -1) }
            ?: store.content(courseId, requireArguments().getInt(PARAM_FOLDER_ID), requireArguments().getInt(PARAM_IS_FREE_CONTENT))
    }

    override fun rowText(item: ContentBaseModel): String = when {
        item.type == FOLDER -> getString(R.string.store_content_folder, item.name)
        item.url == null -> getString(R.string.store_content_locked, item.name)
        detail != null -> getString(R.string.store_content_download, item.name)
        else -> item.name.orEmpty()
    }

    override fun onItemClicked(item: ContentBaseModel) {
        val listener = activity as? ContentListener
        when {
            detail == null && item.type == FOLDER -> listener?.openFolder(item.id ?: -1, amount(), courseId, item.name.orEmpty())
            detail == null -> listener?.showStudentContent(courseId, item, amount(), item.name.orEmpty())
            item.url == null -> (activity as? ContentView)?.createOrder()
            else -> {
                FileDownloadWorker.enqueue(requireContext(), item.url, item.name)
                showToast(R.string.downloading)
            }
        }
    }

    /** The course's price, as the host knows it. */
    private fun amount(): Long =
        (activity as? OnlineBatchDetailView)?.getPaymentAmount() ?: (activity as? ContentView)?.getPaymentAmount() ?: 0L

    fun reloadContent() = refresh()

    /** The content tab was shown: it loads unless it already has. */
    fun onResumeContent() {
        if (!isDataLoaded()) loadData()
    }

    companion object {
        /** The content type of a folder. */
        const val FOLDER = 1
        private const val PARAM_FOLDER_ID = "PARAM_FOLDER_ID"
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_IS_FREE_CONTENT = "PARAM_IS_FREE_CONTENT"
        private const val PARAM_CONTENT_MODEL = "PARAM_CONTENT_MODEL"

        fun newInstance(folderId: Int, courseId: Int) = newFolderInstance(folderId, courseId, -1)

        fun newFolderInstance(folderId: Int, courseId: Int, isFreeContent: Int) = ContentFragment().apply {
            arguments = Bundle().apply {
                putInt(PARAM_FOLDER_ID, folderId)
                putInt(PARAM_COURSE_ID, courseId)
                putInt(PARAM_IS_FREE_CONTENT, isFreeContent)
            }
        }

        fun newContentInstance(courseId: Int, model: ContentBaseModel) = ContentFragment().apply {
            arguments = Bundle().apply {
                putInt(PARAM_COURSE_ID, courseId)
                putSerializable(PARAM_CONTENT_MODEL, model)
            }
        }
    }
}
