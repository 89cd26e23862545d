/*
 * Keeps the add-video form's state (chosen tags, folder, free-or-batch, checked video) and runs
 * its three requests through one helper. Each result is published as loading, then success or
 * error, in its own LiveData. Adding relies on fetchVideoDetails having filled youtubeItem,
 * because the title is read from it. The pending requests are dropped when the view model is
 * cleared.
 */
package lib.app.core.ui.tutor.batch.resources.addresource

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.shared.core.ui.common.utils.formatDuration
import app.ui.date.AppConstants
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.resources.YoutubeItem
import co.valmera.app.data.network.api.ResourcesApi
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import shared.app.core.ui.base.Resource

/**
 * Adds a YouTube video to the free resources or a batch's, in a folder: checks the link's video, then adds
 * it under the title and tags the tutor chose; the answer is the new video's share card.
 */
class AddResourceViewModel(private val dataManager: AppPreferences) : ViewModel() {

    /**
     * The tag list as loaded. Only entries with isSelected go into the request and getTagsText.
     */
    var tags: ArrayList<NameId> = ArrayList()
    /**
     * When true, addYoutubeResource leaves out batchCode.
     */
    var isFreeResource = false
    var parentFolderId = 0
    /**
     * Set when fetchVideoDetails succeeds; its snippet title is what gets submitted.
     */
    var youtubeItem: YoutubeItem? = null
    /**
     * Its batchCode scopes the tags request and, for batch resources, the add request. Null sends
     * a null code.
     */
    private var batchDetails: BatchBaseModel? = null
    private val videoDetails = MutableLiveData<Resource<YoutubeItem>>()
    private val addResource = MutableLiveData<Resource<AppSharingData>>()
    private val tagsResult = MutableLiveData<Resource<ArrayList<NameId>>>()
    private val disposables = CompositeDisposable()

    fun getVideoDetailsLiveData(): LiveData<Resource<YoutubeItem>> = videoDetails

    fun getAddResourceLiveData(): LiveData<Resource<AppSharingData>> = addResource

    fun getTagsLiveData(): LiveData<Resource<ArrayList<NameId>>> = tagsResult

    fun setBatchDetails(batch: BatchBaseModel?) {
        batchDetails = batch
    }

    fun getBatchDetails() = batchDetails

    fun getDataManager() = dataManager

    /** Events are tracked for the tutors who add videos. */
    fun isEventTrackingEnabled() = dataManager.isLoggedIn && dataManager.userType == AppConstants.UserRoleType.TUTOR.value

    /** The chosen tags' names. */
    fun getTagsText() = tags.filter { it.isSelected }.joinToString(", ") { it.name.orEmpty() }

    /** An ISO 8601 duration (PT4M13S) as m:ss or h:mm:ss. */
    fun formatDuration(duration: String?): String =
        (runCatching { java.time.Duration.parse(duration).toMillis() }.getOrDefault(0L)).formatDuration()

    /**
     * The success callback runs before the LiveData turns to success, so observers of videoDetails
     * already find youtubeItem set.
     */
    fun fetchVideoDetails(videoId: String) = call(api().youtubeVideo(videoId), videoDetails) { youtubeItem = it }

    /**
     * With no batch set, the code sent is null.
     */
    fun fetchTags() = call(api().tags(batchDetails?.batchCode), tagsResult) {}

    /** Adds the checked video with its (edited) title. */
    fun addYoutubeResource(link: String) {
        val body = JsonObject().apply {
            addProperty("link", link)
            addProperty("title", youtubeItem?.snippet?.title)
            // Ids of the selected tags joined by commas, for example tags 3 and 7 give "3,7"; with
            // none selected it is an empty string.
            addProperty("tagIds", tags.filter { it.isSelected }.joinToString(",") { it.id.toString() })
            addProperty("folderId", parentFolderId)
            // A batch resource carries its batch's code; a free resource has no batchCode at all.
            if (!isFreeResource) addProperty("batchCode", batchDetails?.batchCode)
        }
        call(api().addVideo(body), addResource) {}
    }

    private fun <T> call(request: Single<co.valmera.app.data.model.base.DataResponse<T>>, result: MutableLiveData<Resource<T>>, onSuccess: (T?) -> Unit) {
        // Set synchronously on the calling thread, which must be the main thread for setValue,
        // before the request starts.
        result.value = Resource.loading()
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Runs with data that may be null; success is posted even then.
                onSuccess(it.data)
                result.value = Resource.success(it.data)
            }, { result.value = Resource.error(it) }))
    }

    /**
     * A fresh service object on each request, taken from the data manager's API client.
     */
    private fun api() = dataManager.api(ResourcesApi::class.java)

    override fun onCleared() {
        // Cancels pending requests so no result is posted after the screen is gone.
        disposables.clear()
    }
}
