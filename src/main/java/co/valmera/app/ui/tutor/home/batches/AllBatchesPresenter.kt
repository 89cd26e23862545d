package co.valmera.app.ui.tutor.home.batches

import co.valmera.app.data.network.api.BatchApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/**
 * Loads the tutor's batches page by page: a refresh starts again at the first page, any other fetch
 * asks for the next one. A newer fetch replaces one still running (a search typed on).
 */
class AllBatchesPresenter<V : AllBatchesView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    private var page = 0
    private var hasMore = true
    private var request: Disposable? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        request?.dispose()
        view = null
    }

    fun isLoading(): Boolean = request?.isDisposed == false

    fun hasMoreData(): Boolean = hasMore

    fun fetchBatches(isRefresh: Boolean, query: String, sortKey: String, type: Int) {
        request?.dispose()
        val nextPage = if (isRefresh) 1 else page + 1
        view?.showProgress()
        request = dataManager.api(BatchApi::class.java).batches(type, query, sortKey, nextPage)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view?.hideProgress() }
            .subscribe({
                val batches = it.data ?: return@subscribe
                page = nextPage
                hasMore = batches.hasMore
                view?.showBatches(batches, isRefresh)
            }, { view?.showError(it.localizedMessage) })
    }
}
