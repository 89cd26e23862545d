/*
 * Backs the player screen with network work done on IO threads. onAttach stores the view and
 * starts loading the organisation details. The video URL arrives back on the main thread through
 * the view, and the viewing reports are sent without waiting for any result. Every request is
 * added to one CompositeDisposable. A view that is not yet attached simply gets no callbacks,
 * because each one goes through the nullable view.
 */
package co.valmera.app.ui.common.offline.player

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.api.VideoApi
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import timber.log.Timber

/**
 * The course video player's presenter: the organisation's rules (loaded on attach and on every resume), the
 * playable URL of a hosted video, and the viewing reports sent to the backend.
 */
class OnlineExoPlayerPresenter<V : OnlineExoPlayerView>(
    private val dataManager: AppPreferences,
    private val context: Context
) {
    private var view: V? = null
    /**
     * Null until the first organisation request succeeds. Each resume fetches it again and
     * replaces it, while a failed request keeps the previous value.
     */
    private var organizationDetails: OrganizationDetails? = null
    private val disposables = CompositeDisposable()

    /**
     * Call this before fetchVideoUrl; otherwise the URL callback has no view to reach.
     */
    fun onAttach(view: V) {
        this.view = view
        loadOrganizationDetails()
    }

    fun getOrganizationDetails(): OrganizationDetails? = organizationDetails

    fun onViewResumed() = loadOrganizationDetails()

    /**
     * The URL is sent as the JSON body {"url": url}, and the answer's data.url is handed to the
     * view.
     */
    fun fetchVideoUrl(url: String?) {
        disposables.add(api().videoUrl(JsonObject().apply { addProperty("url", url) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view?.onUrlReceived(it.data?.get("url")?.asString) }, {
                Timber.e(it)
                // A failure reaches the view as a null URL, so the view handles success and
                // failure in the same callback.
                view?.onUrlReceived(null)
            }))
    }

    /** True when the user lets this app play in a picture-in-picture window (a system setting). */
    fun isPipModeEnabled(): Boolean {
        // The picture-in-picture app-op exists only from Android O (API 26), so older devices
        // report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        @Suppress("DEPRECATION")
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
    }

    /**
     * The counters go into the JSON body under the keys watchedDuration, count, position and
     * eventType; contentId goes separately to videoStats.
     */
    fun sendVideoStats(contentId: String, watchedMillis: Long, count: Int, positionMillis: Long, eventType: Int) {
        report(api().videoStats(contentId, JsonObject().apply {
            addProperty("watchedDuration", watchedMillis)
            addProperty("count", count)
            addProperty("position", positionMillis)
            addProperty("eventType", eventType)
        }))
    }

    fun sendSubscriberData(data: SubscriberData) = report(api().subscriberData(data))

    /**
     * Sends a request and ignores its result; errors are only logged. There is no observeOn here,
     * because nothing touches the view.
     */
    private fun report(call: io.reactivex.Single<*>) {
        disposables.add(call.subscribeOn(Schedulers.io()).subscribe({}, { Timber.e(it) }))
    }

    private fun loadOrganizationDetails() {
        disposables.add(api().organization(dataManager.organizationId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ organizationDetails = it.data }, { Timber.e(it) }))
    }

    /**
     * Looks the VideoApi up through dataManager again on every call.
     */
    private fun api() = dataManager.api(VideoApi::class.java)
}
