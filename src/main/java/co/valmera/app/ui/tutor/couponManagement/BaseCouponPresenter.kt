package co.valmera.app.ui.tutor.couponManagement

import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.network.api.CouponApi
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/** What the coupon screens' presenters share: the screen they call back, the coupons API and the calls in flight. */
open class BaseCouponPresenter<V>(private val dataManager: AppPreferences) {

    protected var view: V? = null
    protected val api: CouponApi get() = dataManager.api(CouponApi::class.java)
    private val disposables = CompositeDisposable()
    private var callsInFlight = 0

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        disposables.clear()
        callsInFlight = 0
        this.view = null
    }

    fun getDataManager(): AppPreferences = dataManager

    fun isLoading() = callsInFlight > 0

    protected fun <T : Any> call(request: Single<T>, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) {
        callsInFlight++
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callsInFlight--; onSuccess(it) }, { callsInFlight--; onError(it) }))
    }
}

/** A screen that ends the coupon flow: the coupon created or saved, or a course or student list changed (null on failure). */
interface CouponSubmitView {
    fun onCouponCreated(model: CouponBaseModel?)
    fun onCouponUpdated(model: CouponBaseModel?)
    /** The coupon being edited, as stored, so a picker starts from its list. */
    fun onCouponLoaded(coupon: CouponListModel?)
}

/** The course and student pickers: a list loaded page by page, and the coupon they create or save. */
open class CouponPickerPresenter<V : CouponSubmitView>(dataManager: AppPreferences) : BaseCouponPresenter<V>(dataManager) {

    private var page = 0
    private var loaded = 0
    private var total = 0

    /** The page to ask for: the first again, or the one after the last loaded. */
    protected fun nextPage(fromStart: Boolean) = if (fromStart) 1 else page + 1

    protected fun onPageLoaded(page: Int, size: Int, totalCount: Int) {
        loaded = if (page == 1) size else loaded + size
        total = totalCount
        this.page = page
    }

    protected fun hasMore() = loaded < total

    fun fetchCoupon(code: String) = call(api.coupon(code), { view?.onCouponLoaded(null) }) { view?.onCouponLoaded(it.data?.getCoupon()) }

    /** Creates the coupon, or in edit mode saves it under its code. */
    fun createCoupon(model: CouponCreateModel?, isEdit: Boolean) {
        if (model == null) {
            view?.onCouponCreated(null)
            return
        }
        call(if (isEdit) api.update(model.code.orEmpty(), model) else api.create(model), { view?.onCouponCreated(null) }) {
            view?.onCouponCreated(it)
        }
    }

    protected fun submit(request: Single<CouponBaseModel>) = call(request, { view?.onCouponUpdated(null) }) { view?.onCouponUpdated(it) }
}
