/*
 * Fetches one category's templates off the main thread and publishes the result as a Resource in
 * templates. loadingState tracks whether a call is running. Each call is held in the disposables
 * until the view model is cleared, which drops any pending result.
 */
package app.ui.grow.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.ui.base.Liveble
import co.valmera.app.data.model.grow.videos.VideoTemplates
import co.valmera.app.data.network.api.VideoApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import shared.app.core.ui.base.Resource

/** One category's video templates. */
class GrowTemplatesViewModel(private val dataManager: AppPreferences) : ViewModel() {

    val loadingState = Liveble()
    val templates = MutableLiveData<Resource<VideoTemplates>>()
    private val disposables = CompositeDisposable()

    /** Loads the templates; a pull refresh keeps the list on screen instead of showing the loading state. */
    fun loadTemplates(categoryId: Int, isRefreshing: Boolean = false) {
        if (!isRefreshing) templates.value = Resource.loading()
        // doFinally sets the flag back to false after a success, an error or a disposal.
        loadingState.isLoading = true
        disposables.add(dataManager.api(VideoApi::class.java).templates(categoryId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { loadingState.isLoading = false }
            .subscribe({ templates.value = Resource.success(it.data) }, { templates.value = Resource.error(it) }))
    }

    /**
     * clear disposes the pending calls but, unlike dispose, leaves the container usable.
     */
    override fun onCleared() = disposables.clear()
}
