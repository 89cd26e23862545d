/*
 * Holds the grow video player's state across configuration changes: the template or own-video
 * model the screen sets, and LiveData for the delete and edit-form requests. Both requests go
 * through load, which publishes LOADING first and then SUCCESS with the response's data or ERROR,
 * on the main thread. Download counts live in private SharedPreferences, keyed by title, so they
 * last beyond the ViewModel and the process.
 */
package shared.app.core.ui.screens.grow.videos.play

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.ui.base.Liveble
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.data.network.api.VideoApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.ui.base.Resource

/**
 * The grow video player: the template or own video it plays, a template's edit form, deleting an own video,
 * and how many copies of a video were downloaded (kept on the device, so that each gets its own file name).
 */
class GrowVideoPlayViewModel(private val application: Application) : ViewModel() {

    val loadingState = Liveble()
    private var template: VideoTemplate? = null
    private var myVideoData: MyVideoTemplateModel? = null
    private val deleteResult = MutableLiveData<Resource<MyVideoTemplateModel>>()
    private val editFormResult = MutableLiveData<Resource<GrowVideoTemplateFormModel>>()
    /**
     * One preferences file holds every title's counter as an int.
     */
    private val downloads = application.getSharedPreferences("grow_video_downloads", Context.MODE_PRIVATE)
    private val disposables = CompositeDisposable()

    fun getTemplate() = template

    fun setTemplate(template: VideoTemplate?) {
        this.template = template
    }

    fun getMyVideoData() = myVideoData

    fun setMyVideoData(data: MyVideoTemplateModel?) {
        myVideoData = data
    }

    fun getDeleteResult(): LiveData<Resource<MyVideoTemplateModel>> = deleteResult

    fun getEditFormResult(): LiveData<Resource<GrowVideoTemplateFormModel>> = editFormResult

    fun getPermissionRequests(permission: String): Array<String> = arrayOf(permission)

    /**
     * A title never downloaded counts 0.
     */
    fun getDownloadCount(title: String): Int = downloads.getInt(title, 0)

    /**
     * Read, add one, then apply: for example, 2 becomes 3. apply updates the in-memory value at
     * once, so the next getDownloadCount sees 3 while the disk write finishes in the background.
     */
    fun incrementDownloadCount(title: String) = downloads.edit().putInt(title, getDownloadCount(title) + 1).apply()

    /**
     * A response without data makes !! throw inside map, which the subscription turns into an
     * ERROR resource.
     */
    fun deleteVideo(videoId: Int) = load(deleteResult, api().deleteVideo(videoId).map { it.data!! })

    /** The template's form, for the recipient (a course or a batch) when one was picked. */
    fun fetchTemplateForm(templateId: Int, recipientType: String?, recipientId: Int?) =
        load(editFormResult, api().templateForm(templateId, recipientType, recipientId).map { it.data!! })

    private fun <T> load(target: MutableLiveData<Resource<T>>, call: Single<T>) {
        // Set synchronously, so observers see LOADING before the request starts.
        target.value = Resource.loading()
        disposables.add(call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ target.value = Resource.success(it) }, { target.value = Resource.error(it) }))
    }

    /**
     * Needs the application to be a ValmeraApplication; the API is looked up on each request.
     */
    private fun api() = (application as ValmeraApplication).appPreferences.api(VideoApi::class.java)

    /**
     * Cancels requests still running so they can't post to LiveData after the ViewModel is gone.
     */
    override fun onCleared() = disposables.clear()
}
