package app.main.core.ui.live

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.main.core.utils.rx.ConnectivityHelper
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.model.liveClasses.GetLiveSessionDetailsResponse
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.network.ApiException
import co.valmera.app.data.network.api.LiveSessionApi
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.JsonObject
import io.reactivex.Single
import app.ui.date.AppConstants
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.api.StoreApi
import core.app.main.ui.common.courses.batchdetail.OnlineBatchDetailPresenter
import shared.app.core.ui.screens.store.batch.ContentView
import io.reactivex.disposables.CompositeDisposable
import shared.app.core.data.AppPreferences
import timber.log.Timber

/**
 * A live class's server calls: fetching the session (a tutor's fetch starts it), joining and ending it, the class's
 * students and a joining user's profile; each answer goes to its LiveData. [V] is the view of a screen that
 * attaches one (attachView).
 */
class GoLiveViewModel<V>(
    private val dataManager: AppPreferences,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: ConnectivityHelper
) : ViewModel() {

    private val sessionError = MutableLiveData<String>()
    private val joinSession = MutableLiveData<String>()
    private val appSharing = MutableLiveData<AppSharingData?>()
    private val sessionEnd = MutableLiveData<EndLiveClassResponseModel.EndLiveClassResponse?>()
    private val liveSession = MutableLiveData<GetLiveSessionDetailsResponse>()
    private val students = MutableLiveData<List<StudentBaseModel>>()
    private val studentMeta = MutableLiveData<MetaData?>()
    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun getSessionErrorLiveData(): LiveData<String> = sessionError

    fun getJoinSessionLiveData(): LiveData<String> = joinSession

    fun getAppSharingLiveData(): LiveData<AppSharingData?> = appSharing

    fun getSessionEndLiveData(): LiveData<EndLiveClassResponseModel.EndLiveClassResponse?> = sessionEnd

    fun getLiveSessionLiveData(): LiveData<GetLiveSessionDetailsResponse> = liveSession

    fun getStudentsLiveData(): LiveData<List<StudentBaseModel>> = students

    fun getStudentMetaLiveData(): LiveData<MetaData?> = studentMeta

    /** The error told when the tutor has not started the session yet. */
    fun getSessionNotStartedError(): String = SESSION_NOT_STARTED

    /** The error told when the server can't be reached. */
    fun getUnableToStartError(): String = UNABLE_TO_START

    private fun api() = dataManager.api(LiveSessionApi::class.java)

    private fun <T> call(request: Single<T>, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        compositeDisposable.add(request.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe(onSuccess, onError))
    }

    /** A refusal's own message (409: not started yet); no answer at all: unable to start. */
    private fun errorText(error: Throwable): String = when {
        error is ApiException && error.code == 409 -> SESSION_NOT_STARTED
        error is ApiException -> error.message ?: UNABLE_TO_START
        else -> UNABLE_TO_START
    }

    /** A tutor starts the session (isExistingSession "1": it is live already); a student gets it once started. */
    fun fetchLiveSession(sessionId: Int, isTutor: Boolean, isExistingSession: String?) {
        val request = if (isTutor) api().startSession(sessionId, isExistingSession) else api().getSession(sessionId)
        call(request, { liveSession.value = it }, { sessionError.value = errorText(it) })
    }

    /** The tutor goes live, or a student attends; "success" when done. */
    fun joinLiveSession(sessionId: Int) {
        call(api().joinSession(sessionId), { joinSession.value = "success" }, { joinSession.value = errorText(it) })
    }

    /** The tutor ends the class, or a student leaves it; [reason] says why (null: the user chose to). */
    fun endLiveSession(sessionId: Int, reason: Int? = null) {
        val body = JsonObject().apply { addProperty("reason", reason) }
        call(api().endSession(sessionId, body), { response ->
            response.data?.shareabilityDialog?.let { appSharing.value = it }
            sessionEnd.value = response.data
        }, { sessionError.value = errorText(it) })
    }

    /** The students of the class's batch or courses. */
    fun fetchStudents(entityType: Int, entityId: Int, batchCode: String?) {
        call(api().students(entityType, entityId, batchCode), { students.value = it.data.orEmpty() }, Timber::w)
    }

    fun fetchUserMeta(userId: Int) {
        call(api().userMeta(userId), { studentMeta.value = it.data }, Timber::w)
    }

    override fun onCleared() {
        compositeDisposable.clear()
    }

    // --- course store (ContentActivity buys the course through these; its view is a ContentView) ---
    private val contentView get() = view as? ContentView
    private fun store() = dataManager.api(StoreApi::class.java)

    private fun <T> storeCall(request: Single<T>, onSuccess: (T) -> Unit) =
        call(request, onSuccess) { contentView?.showError(it.localizedMessage) }

    /** The course's overview, with the billing state the user saved (none: an empty one). */
    @Suppress("UNUSED_PARAMETER")
    fun fetchOverview(courseId: Int, isRefresh: Boolean) = storeCall(store().overview(courseId)) {
        contentView?.onOverviewLoaded(it.data, it.data?.overViewCourseModel?.defaultState ?: GetOverviewModel.States())
    }

    /** Coupons are for buyers, not tutors. */
    fun shouldFetchCoupons() = dataManager.userType != AppConstants.UserRoleType.TUTOR.value

    fun fetchCoupons(courseId: Int) = storeCall(store().coupons(courseId, null)) { contentView?.onCouponLoaded(it) }

    /** Creates the course's order (or updates [orderId]) with the coupon when one is applied. */
    @Suppress("UNUSED_PARAMETER")
    fun generateOrderId(courseId: Int, redemptionId: String?, amount: Long, couponCode: String?, isCouponApplied: Int, orderId: String?) =
        storeCall(store().order(JsonObject().apply {
            addProperty("courseId", courseId)
            addProperty("orderId", orderId)
            if (isCouponApplied == 1) addProperty("couponCode", couponCode)
        })) { contentView?.onOrderIdReceived(it.data?.get("orderId")?.asString) }

    /** Verifies the order's payment; the course is then the user's. */
    @Suppress("UNUSED_PARAMETER")
    fun completePurchase(paymentId: String, razorpayId: String, amount: Long, isDefault: Boolean, stateName: String?,
                         stateKey: String?, isCouponApplied: Int, redemptionId: String?, couponCode: String?) =
        storeCall(store().verifyPayment(paymentId,
            OnlineBatchDetailPresenter.paymentBody(razorpayId, amount, isDefault, stateName, stateKey))) {
            contentView?.finishWithSuccess()
        }

    companion object {
        const val SESSION_NOT_STARTED = "SESSION_NOT_STARTED"
        const val UNABLE_TO_START = "UNABLE_TO_START"
    }
}
