package core.app.main.ui.tutor.batch.announcements.list

import android.os.Bundle
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.data.network.api.BatchApi
import co.valmera.app.ui.student.batchdetails.tabs.BatchTabListFragment

/**
 * The announcements of a batch (by its code) or of a course (by its id), newest first. A tap opens one
 * through the host: a batch screen's [OnFragmentInteractionListener] or a course screen's
 * [AnnouncementListener]; the host hands back what the preview changed.
 */
class AnnouncementsFragment : BatchTabListFragment<NoticeHistoryItem>() {

    /** The batch screen of a student or parent. */
    interface OnFragmentInteractionListener {
        fun openAnnouncementPreview(noticeItem: NoticeHistoryItem)
        fun isParentUser(): Boolean
        fun setParentUser(x: Boolean)
    }

    /** The course screen. */
    interface AnnouncementListener {
        fun openAnnouncement(item: NoticeHistoryItem?)
    }

    companion object {
        /** The batch's (or, without a code, the course's) announcements; the owner's id is not needed to list them. */
        fun newInstance(batchCode: String?, ownerId: Int?, courseId: Int?, isOnlineCourse: Boolean?) = AnnouncementsFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_BATCH_CODE", batchCode)
                courseId?.let { putInt("PARAM_COURSE_ID", it) }
                putBoolean("PARAM_IS_ONLINE_COURSE", isOnlineCourse == true)
            }
        }

        fun newInstance(isOnlineCourse: Boolean, courseId: Int) = newInstance(null, null, courseId, isOnlineCourse)
    }

    override fun request(api: BatchApi) = requireArguments().run {
        api.announcements(getString("PARAM_BATCH_CODE"), if (containsKey("PARAM_COURSE_ID")) getInt("PARAM_COURSE_ID") else null)
    }

    override fun rowText(item: NoticeHistoryItem) = "${item.title}\n${item.description.orEmpty()}"

    override fun onItemClicked(item: NoticeHistoryItem) {
        (activity as? OnFragmentInteractionListener)?.openAnnouncementPreview(item)
        (activity as? AnnouncementListener)?.openAnnouncement(item)
    }

    /** A new announcement goes on top. */
    fun addAnnouncement(item: NoticeHistoryItem?) {
        item ?: return
        items.add(0, item)
        showItems()
    }

    fun onNoticeUpdated(item: NoticeHistoryItem?) {
        val index = items.indexOfFirst { it.id == item?.id }
        if (index >= 0) items[index] = item!!
        showItems()
    }

    fun onNoticeDeleted(item: NoticeHistoryItem?) {
        items.removeAll { it.id == item?.id }
        showItems()
    }

    fun updateAnnouncement(item: NoticeHistoryItem?) = onNoticeUpdated(item)

    fun deleteAnnouncement(item: NoticeHistoryItem?) = onNoticeDeleted(item)
}
