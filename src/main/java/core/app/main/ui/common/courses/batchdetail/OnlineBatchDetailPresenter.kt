/*
 * Drives the course page through its view. init stores the view and course id and fetches the
 * organization, whose premium flag isPremiumTutor reads later, so that check is false until that
 * answer arrives. Every server request goes through call: it runs on the io scheduler, delivers on
 * the main thread and is kept in one CompositeDisposable. On failure, call hides the refresh
 * loader and shows the error. The view is held nullable, and callbacks reach it only through safe
 * calls, so they do nothing once detachView has run. Buying takes two steps in order:
 * onStateConfirmed creates the order and hands its id and amount to the view, then
 * onPaymentSuccess verifies the payment.
 */
package core.app.main.ui.common.courses.batchdetail

import android.os.Parcelable
import app.ui.date.AppConstants
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.data.network.api.StoreApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/**
 * A store course's page: its overview and tabs, buying it (order, then payment verified), and the owner's
 * changes (publish, featured, resell permissions, removal).
 */
class OnlineBatchDetailPresenter<V : OnlineBatchDetailView>(private val dataManager: AppPreferences) {

    /**
     * Set by attachView or init and cleared by detachView; callbacks read it when they run rather
     * than capturing it earlier.
     */
    private var view: V? = null
    private var courseId: String? = null
    /**
     * Null until the organization request in init succeeds; getOrgDetails and isPremiumTutor read
     * whatever it holds at that moment.
     */
    private var organization: OrganizationDetails? = null
    private val disposables = CompositeDisposable()
    /**
     * A getter, so every access calls dataManager.api again instead of holding the result.
     */
    private val api get() = dataManager.api(StoreApi::class.java)

    fun attachView(view: V) {
        this.view = view
    }

    /** The screen is gone: answers still coming (a payment being verified goes on) no longer reach it. */
    fun detachView() {
        view = null
    }

    fun init(view: V, courseId: String) {
        this.view = view
        this.courseId = courseId
        // Uses the organization id kept in preferences, not one taken from the course; a failure
        // is shown like any other request's.
        call(api.organization(dataManager.organizationId)) { organization = it.data }
    }

    /**
     * Both role checks need a logged-in user, so a logged-out user is neither a student nor a
     * tutor, whatever role is stored.
     */
    fun isStudent() = dataManager.isLoggedIn && dataManager.userType == AppConstants.UserRoleType.STUDENT.value

    fun isTutor() = dataManager.isLoggedIn && dataManager.userType == AppConstants.UserRoleType.TUTOR.value

    fun getCurrentUser(): UserBaseModel? = dataManager.currentUser

    fun getOrgDetails(): OrganizationDetails? = organization

    /**
     * False while the organization is still loading or failed to load, since a null isPremium is
     * not true.
     */
    fun isPremiumTutor() = isTutor() && organization?.isPremium == true

    /** A survey is offered once: not when it is the one last shown. */
    fun shouldShowSurvey(hash: String) = hash != dataManager.lastSurveyHash

    /** The overview (price, flags, states, share links), then the tabs in the server's order. */
    fun loadCourseOverview(courseId: Int) {
        view?.showRefreshLoader()
        // The loader stays up across two chained requests. An overview answer with no data hides
        // it and stops, without asking for tabs. Otherwise it is hidden only when the tabs arrive,
        // and a failure of either request hides it in call.
        call(api.overview(courseId)) { answer ->
            val overview = answer.data ?: run { view?.hideRefreshLoader(); return@call }
            val course = overview.overViewCourseModel
            view?.setBatchName(course?.details?.name)
            // A missing price becomes 0; the amount is passed as the server sends it, while
            // OverviewFragment divides the same field by 100 for display.
            view?.setAmount(course?.priceDetails?.totalPayableAmount ?: 0L)
            // The metadata flag is an Int; only 1 counts as true, so null or any other value means
            // no recommended course.
            view?.setHasRecommendedCourse(course?.metadata?.isRecommendedCourseAvailable == 1)
            // Missing metadata skips fetchOverviewSuccess and the survey hash, but the name and
            // amount above have already been set.
            course?.metadata?.let { view?.fetchOverviewSuccess(it, overview) }
            course?.metadata?.surveyHash?.let { view?.onSurveyHashReceived(it) }
            // Nested inside the overview callback, so tabs are requested only after an overview
            // answer that has data.
            call(api.tabs(courseId)) {
                view?.setupTabsFromSettings(it)
                view?.hideRefreshLoader()
            }
        }
    }

    /** Creates the order (or updates [orderId]) at the server's price; the view then pays [amount] for it. */
    @Suppress("UNUSED_PARAMETER")
    fun onStateConfirmed(courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int,
                         orderId: String?, paymentFlag: Int? = null) {
        // The body carries the course id, the order id (a null one is sent as JSON null by Gson)
        // and, only when couponApplied is 1, the coupon code; the price comes back from the
        // server.
        val body = JsonObject().apply {
            addProperty("courseId", courseId)
            addProperty("orderId", orderId)
            if (couponApplied == 1) addProperty("couponCode", couponCode)
        }
        call(api.order(body)) {
            // A JSON null redemptionId becomes a Kotlin null, because asString on JsonNull would
            // throw.
            view?.setRedemptionId(it.data?.get("redemptionId")?.takeUnless { id -> id.isJsonNull }?.asString)
            // Set before onOrderIdReceived, so when the view reacts to the order id it already
            // holds the server's amount and redemption id; a missing amount becomes 0.
            view?.setAmount(it.data?.get("amount")?.asLong ?: 0L)
            view?.onOrderIdReceived(it.data?.get("orderId")?.asString)
        }
    }

    /** Verifies the payment of the order with the server, which enrols the user. */
    @Suppress("UNUSED_PARAMETER")
    fun onPaymentSuccess(paymentId: String, razorpayId: String, amount: Long, setAsDefault: Boolean, stateName: String?,
                         stateKey: String?, couponApplied: Int, redemptionId: String?, couponCode: String?) {
        // The payment id is passed on its own and the rest goes in the body from paymentBody; the
        // view hears only of success, and a failure comes through call's error path.
        call(api.verifyPayment(paymentId, paymentBody(razorpayId, amount, setAsDefault, stateName, stateKey))) {
            view?.onPurchaseSuccess()
        }
    }

    /**
     * Each settings change sends a body with a single property; on success the view restarts its
     * activity to show the new state.
     */
    fun updatePublishStatus(courseId: Int, status: Int) =
        updateSettings(courseId, JsonObject().apply { addProperty("isPublished", status) })

    fun updateFeatured(courseId: Int, isFeatured: Int) =
        updateSettings(courseId, JsonObject().apply { addProperty("isFeatured", isFeatured) })

    fun updatePermissions(courseId: Int, permissions: ArrayList<Parcelable>) {
        val list = JsonArray()
        // Only ResellPermissionModel entries become key/status objects; any other Parcelable is
        // skipped, and an empty list sends an empty permissions array.
        permissions.filterIsInstance<ResellPermissionModel>().forEach {
            list.add(JsonObject().apply { addProperty("key", it.key); addProperty("status", it.status) })
        }
        updateSettings(courseId, JsonObject().apply { add("permissions", list) })
    }

    /**
     * On success the view refreshes and finishes.
     */
    fun removeCourse(courseId: Int) = call(api.removeCourse(courseId)) { view?.refreshAndFinish() }

    private fun updateSettings(courseId: Int, body: JsonObject) =
        call(api.updateSettings(courseId, body)) { view?.restartActivity() }

    private fun <T : Any> call(request: Single<T>, onSuccess: (T) -> Unit) {
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(onSuccess) {
                // Any failing request hides the refresh loader, so a failed overview or tabs load
                // does not leave it showing, then shows the throwable's localized message, which
                // may be null.
                view?.hideRefreshLoader()
                view?.showError(it.localizedMessage)
            })
    }

    companion object {
        /** The body of a payment verification. */
        fun paymentBody(razorpayId: String, amount: Long, setAsDefault: Boolean, stateName: String?, stateKey: String?) =
            JsonObject().apply {
                // Gson writes a null stateName or stateKey as a JSON null property rather than
                // leaving it out.
                addProperty("razorpayId", razorpayId)
                addProperty("amount", amount)
                addProperty("setAsDefault", setAsDefault)
                addProperty("stateName", stateName)
                addProperty("stateKey", stateKey)
            }
    }
}
