/*
 * Sends an address create or update through StoreApi and publishes the outcome on addressResult as
 * loading, then success with the response's data or error. Both calls go through save, which runs
 * the request on the io scheduler and delivers the result on the main thread. Subscriptions are
 * held in one CompositeDisposable until onCleared.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.network.api.StoreApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import shared.app.core.ui.base.Resource

/** Saves a new shipping address, or changes one, on the server. */
class AddAddressViewModel(private val dataManager: AppPreferences) : ViewModel() {

    private val result = MutableLiveData<Resource<ShipmentAddressResponseModel>>()
    private val disposables = CompositeDisposable()

    val addressResult: LiveData<Resource<ShipmentAddressResponseModel>> get() = result

    /** The screen's view model, for the base hook. */
    fun getPresenter(): Any = this

    fun addAddress(model: AddShipmentAddressModel) = save(api().addAddress(model))

    /**
     * A null id is sent as -1.
     */
    fun updateAddress(model: AddShipmentAddressModel, id: Int?) = save(api().updateAddress(id ?: -1, model))

    private fun api() = dataManager.api(StoreApi::class.java)

    private fun save(request: Single<co.valmera.app.data.model.base.DataResponse<ShipmentAddressResponseModel>>) {
        // Uses setValue, so save must be called on the main thread; observers see loading before
        // any result.
        result.value = Resource.loading()
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result.value = Resource.success(it.data) }, { result.value = Resource.error(it) }))
    }

    /**
     * Disposing pending requests keeps results from reaching the LiveData after the view model is
     * gone.
     */
    override fun onCleared() = disposables.clear()
}
