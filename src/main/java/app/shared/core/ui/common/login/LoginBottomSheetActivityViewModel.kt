/*
 * Drives sign-in with a one-time code through two LiveData streams: requestOtp feeds the generate
 * and resend calls into one result, and verifyOtp feeds another, each going from loading to
 * success or error. Requests run on the io scheduler and deliver on the main thread, and every
 * subscription is added to one CompositeDisposable that onCleared empties. The device id from
 * setDeviceId is copied into a body when that body is built, so it must be set before the calls
 * that should carry it.
 */
package app.shared.core.ui.common.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.app.data.network.api.AuthApi
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import shared.app.core.ui.base.Resource

/** Login with a one-time code: asks the backend for a code, sends it again, verifies it and saves the session. */
class LoginBottomSheetActivityViewModel(private val dataManager: AppPreferences) : ViewModel() {

    private val generateOtpResult = MutableLiveData<Resource<*>>()
    private val verifyResult = MutableLiveData<Resource<*>>()
    private val disposables = CompositeDisposable()
    /**
     * Until setDeviceId runs this stays null, and Gson's addProperty then writes "deviceId" as
     * JSON null.
     */
    private var deviceId: String? = null

    fun getDataManager() = dataManager

    fun getGenerateOtpResult(): LiveData<Resource<*>> = generateOtpResult

    fun getVerifyResult(): LiveData<Resource<*>> = verifyResult

    fun setDeviceId(deviceId: String) {
        this.deviceId = deviceId
    }

    /**
     * Generating and resending build the same body and report through the same generateOtpResult,
     * so an observer cannot tell which of the two produced a result.
     */
    fun generateOtp(mobileOrEmail: String, countryCode: String, organizationId: Int, otpMode: Int, manual: Boolean) =
        requestOtp(api().generateOtp(otpBody(mobileOrEmail, countryCode, organizationId, otpMode, manual)))

    fun resendOtp(mobileOrEmail: String, countryCode: String, organizationId: Int, otpMode: Int, manual: Boolean) =
        requestOtp(api().resendOtp(otpBody(mobileOrEmail, countryCode, organizationId, otpMode, manual)))

    /** Verifies the code of the session; a verified user's session is saved. */
    fun verifyOtp(mobileOrEmail: String, otp: String, otpMode: Int, sessionId: Long) {
        val body = JsonObject().apply {
            addProperty("identifier", mobileOrEmail)
            addProperty("otp", otp)
            addProperty("otpMode", otpMode)
            addProperty("sessionId", sessionId)
            addProperty("deviceId", deviceId)
        }
        verifyResult.value = Resource.loading<Any>()
        disposables.add(api().verifyOtp(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val data = response.data!!
                // The session is saved before success is posted, so observers reacting to success
                // already find it stored.
                dataManager.saveSession(data.token, data.user)
                verifyResult.value = Resource.success(data.user)
            }, { verifyResult.value = Resource.error<Any>(it) }))
    }

    private fun requestOtp(request: Single<GenerateOtp>) {
        generateOtpResult.value = Resource.loading<Any>()
        disposables.add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ generateOtpResult.value = Resource.success(it.data) },
                { generateOtpResult.value = Resource.error<Any>(it) }))
    }

    private fun otpBody(mobileOrEmail: String, countryCode: String, organizationId: Int, otpMode: Int, manual: Boolean) =
        JsonObject().apply {
            addProperty("identifier", mobileOrEmail)
            addProperty("countryCode", countryCode)
            addProperty("organizationId", organizationId)
            addProperty("otpMode", otpMode)
            addProperty("manual", manual)
            addProperty("deviceId", deviceId)
        }

    private fun api() = dataManager.api(AuthApi::class.java)

    /**
     * Clearing disposes pending requests, so no answer is written into the LiveData after the
     * ViewModel is gone.
     */
    override fun onCleared() {
        disposables.clear()
    }
}
