package core.app.main.ui.batch.details

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.network.api.BatchApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/**
 * Loads a batch's details and its tab settings. Batches loaded in this run of the app are kept, so
 * that one can open again while the device is offline.
 */
class BatchDetailsPresenter<V : BatchDetailsView>(private val dataManager: AppPreferences, private val online: () -> Boolean) {

    companion object {
        private val cachedBatches = HashMap<String, BatchList>()
    }

    private var view: V? = null
    private var batch: BatchList? = null
    private val disposables = CompositeDisposable()

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        disposables.clear()
        view = null
    }

    fun getUser(): UserBaseModel = dataManager.currentUser

    /** Whether the batch must come from the kept copies (the device is offline). */
    fun isOfflineCache() = !online()

    /** Whether any batch was kept (the offline screen then shows the one asked for, if it is). */
    fun hasCachedBatch() = cachedBatches.isNotEmpty()

    fun isResourcesEnabled() = batch?.resourcesEnabled == 1

    fun fetchBatchDetails(batchCode: String) {
        if (isOfflineCache()) {
            cachedBatches[batchCode]?.let { show(it) } ?: view?.onOpenOfflineDailog()
            return
        }
        load(dataManager.api(BatchApi::class.java).batch(batchCode).map { it.data!! }) {
            cachedBatches[batchCode] = it
            show(it)
        }
    }

    fun fetchTabsOrder(batchCode: String) {
        if (isOfflineCache()) return view?.onTabsOrderLoaded(BatchTabsOrderSettings()) ?: Unit
        load(dataManager.api(BatchApi::class.java).tabs(batchCode)) { view?.onTabsOrderLoaded(it) }
    }

    fun fetchStudents(batchCode: String) {
        load(dataManager.api(BatchApi::class.java).students(batchCode).map { it.data ?: ArrayList() }) { view?.onStudentsLoaded(it) }
    }

    private fun show(batch: BatchList) {
        this.batch = batch
        view?.onBatchDetailLoaded(batch)
    }

    private fun <T : Any> load(request: Single<T>, onLoaded: (T) -> Unit) {
        view?.onProgressChanged(true)
        disposables.add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view?.onProgressChanged(false) }
            .subscribe({ onLoaded(it) }, { view?.showError(it.localizedMessage) }))
    }
}
