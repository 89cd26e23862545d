package co.valmera.app.ui.base

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.network.api.TestsApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/** What the test screens' presenters share: the attached view, the tests API and their running calls. */
abstract class BaseTestsPresenter<V>(val dataManager: AppPreferences) {

    protected var view: V? = null
    private val disposables = CompositeDisposable()

    open fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        disposables.clear()
        view = null
    }

    protected fun api(): TestsApi = dataManager.api(TestsApi::class.java)

    /** Runs [call] off the main thread and hands its data, or its error, to the view on the main thread. */
    protected fun <T> load(call: Single<DataResponse<T>>, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) {
        disposables.add(call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (view != null) onSuccess(it.data!!) }, { if (view != null) onError(it) }))
    }
}
