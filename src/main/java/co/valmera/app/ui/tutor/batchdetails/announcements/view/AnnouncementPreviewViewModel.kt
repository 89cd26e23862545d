/*
 * Keeps one LiveData result per action. update and delete each post loading at once, run the
 * request on the io scheduler, then post success with the response data, or an error, on the main
 * thread. Running requests are held in a CompositeDisposable that is cleared in onCleared, so no
 * result is posted after that.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.view

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.data.network.api.AnnouncementApi
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import shared.app.core.ui.base.Resource

/** Edits or deletes one announcement on the backend. */
class AnnouncementPreviewViewModel(private val dataManager: AppPreferences) : ViewModel() {

    /**
     * Separate results let the activity map each action to its own result code.
     */
    private val updated = MutableLiveData<Resource<NoticeHistoryItem>>()
    private val deleted = MutableLiveData<Resource<NoticeHistoryItem>>()
    private val disposables = CompositeDisposable()

    fun getUpdated(): LiveData<Resource<NoticeHistoryItem>> = updated

    fun getDeleted(): LiveData<Resource<NoticeHistoryItem>> = deleted

    /** Only a tutor edits or deletes announcements. */
    fun canEdit() = dataManager.userType == 3

    /**
     * The request body holds only the description field; no other field of the item is sent.
     */
    fun update(item: NoticeHistoryItem, description: String) =
        run(updated, api().update(item.id, JsonObject().apply { addProperty("description", description) }))

    fun delete(item: NoticeHistoryItem) = run(deleted, api().delete(item.id))

    private fun run(result: MutableLiveData<Resource<NoticeHistoryItem>>, request: Single<DataResponse<NoticeHistoryItem>>) {
        // setValue is used, so run must be called on the main thread.
        result.value = Resource.loading()
        disposables.add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result.value = Resource.success(it.data) }, { result.value = Resource.error(it) }))
    }

    /**
     * A new API instance is obtained from dataManager on every call.
     */
    private fun api() = dataManager.api(AnnouncementApi::class.java)

    override fun onCleared() {
        disposables.clear()
    }
}
