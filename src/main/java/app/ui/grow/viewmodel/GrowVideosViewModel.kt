/*
 * Feeds the hub's two tabs. loadVideos fetches the categories and the tutor's videos in parallel,
 * and refreshVideos fetches only the videos. Each call posts loading, then success or error, to
 * its own LiveData. pendingLoads counts the calls still running, so the shared loading flag turns
 * off only when the last one ends.
 */
package app.ui.grow.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.ui.base.Liveble
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.network.api.VideoApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import shared.app.core.ui.base.Resource

/** The grow videos hub: its two tabs, the template categories and the tutor's own videos. */
class GrowVideosViewModel(private val dataManager: AppPreferences) : ViewModel() {

    val loadingState = Liveble()
    val categories = MutableLiveData<Resource<List<NameId>>>()
    val myVideos = MutableLiveData<Resource<List<MyVideoTemplateModel>>>()
    private val disposables = CompositeDisposable()
    private var pendingLoads = 0

    fun getTabs(): List<String> = listOf(TAB_TEMPLATES, TAB_MY_VIDEOS)

    fun loadVideos() {
        // A null data field becomes an empty list, so observers see a success with no items rather
        // than null.
        load(categories, api().templateCategories().map { it.data.orEmpty() })
        refreshVideos()
    }

    fun refreshVideos() = load(myVideos, api().myVideos().map { it.data.orEmpty() })

    private fun <T> load(target: MutableLiveData<Resource<T>>, call: Single<T>) {
        target.value = Resource.loading()
        // For example, loadVideos raises the count to 2. The first call to finish leaves it at 1
        // with the flag still on, and the second brings it to 0 and turns the flag off. The count
        // changes here and in doFinally after observeOn, both on the main thread.
        pendingLoads++
        loadingState.isLoading = true
        disposables.add(call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { if (--pendingLoads == 0) loadingState.isLoading = false }
            .subscribe({ target.value = Resource.success(it) }, { target.value = Resource.error(it) }))
    }

    private fun api() = dataManager.api(VideoApi::class.java)

    override fun onCleared() = disposables.clear()

    companion object {
        const val TAB_TEMPLATES = "templates"
        const val TAB_MY_VIDEOS = "my_videos"
    }
}
