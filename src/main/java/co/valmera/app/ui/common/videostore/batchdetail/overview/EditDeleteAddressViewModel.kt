/*
 * Lists, updates and deletes shipping addresses through StoreApi, each with its own LiveData of
 * Resource. All three calls share call, which posts loading, runs the request on io and delivers
 * it on main. On success it runs onLoaded and then posts the value. The last fetched list is kept
 * in loaded, and deleteShipmentAddress indexes into it. A delete therefore needs a prior
 * successful fetch and a position taken from that list.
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

/** The user's shipping addresses: listed, saved (as the default) and deleted on the server. */
class EditDeleteAddressViewModel(private val dataManager: AppPreferences) : ViewModel() {

    private val addresses = MutableLiveData<Resource<ArrayList<ShipmentAddressModel>>>()
    private val deleteResponse = MutableLiveData<Resource<String>>()
    private val updateResponse = MutableLiveData<Resource<ShipmentAddressResponseModel>>()
    private val disposables = CompositeDisposable()
    /**
     * Empty until a fetch succeeds; delete positions refer to this list, not to the adapter's.
     */
    private var loaded = ArrayList<ShipmentAddressModel>()

    fun getShipmentAddressList(): LiveData<Resource<ArrayList<ShipmentAddressModel>>> = addresses

    fun getDeleteAddressResponse(): LiveData<Resource<String>> = deleteResponse

    fun getUpdateAddressResponse(): LiveData<Resource<ShipmentAddressResponseModel>> = updateResponse

    /** The screen's view model, for the base hook. */
    fun getProgressState(): Any = this

    /**
     * A response with no data becomes an empty list, so a successful fetch always carries a list.
     */
    fun fetchShipmentAddresses() = call(api().addresses().map { it.data ?: ArrayList() }, addresses) { loaded = it }

    /**
     * A response without data makes the map throw, and that throw reaches the error branch of
     * call.
     */
    fun updateShipmentAddress(model: AddShipmentAddressModel, id: Int?) =
        call(api().updateAddress(id ?: -1, model).map { it.data!! }, updateResponse) {}

    /** Deletes the address at this position of the list last loaded. */
    fun deleteShipmentAddress(position: Int) =
        call(api().deleteAddress(loaded[position].id ?: -1).map { it.data?.message ?: "" }, deleteResponse) {}

    private fun api() = dataManager.api(StoreApi::class.java)

    /**
     * onLoaded runs before success is posted, so loaded is already updated when observers react.
     */
    private fun <T : Any> call(request: Single<T>, target: MutableLiveData<Resource<T>>, onLoaded: (T) -> Unit) {
        target.value = Resource.loading()
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLoaded(it); target.value = Resource.success(it) }, { target.value = Resource.error(it) }))
    }

    /**
     * Stops pending requests when the view model is cleared.
     */
    override fun onCleared() = disposables.clear()
}
