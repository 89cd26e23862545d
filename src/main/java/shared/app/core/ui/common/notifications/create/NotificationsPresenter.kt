/*
 * Builds JSON bodies for the notification API, runs each request on the IO scheduler, and delivers
 * its outcome to the attached view on the main thread. The view is set by onAttach and read
 * through a safe call when results arrive. fetchSmsCount sends the text and its type and passes
 * the response's data on, and only logs failures. Create and edit parse the screen's JSON string
 * and share save, which reports success or the error's message.
 */
package shared.app.core.ui.common.notifications.create

import app.common.shared.utils.AppUtils
import app.ui.date.ErrorLogger
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.network.api.NotificationApi
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import java.util.Calendar
import javax.inject.Inject

/** Counts the SMS units of a notification's text and creates or edits the notification on the backend. */
class NotificationsPresenter<V : NotificationsView> @Inject constructor(private val dataManager: AppPreferences) {

    private var view: V? = null

    /**
     * Looked up from AppPreferences on each use, not cached.
     */
    private val api get() = dataManager.api(NotificationApi::class.java)

    fun onAttach(view: V) {
        this.view = view
    }

    fun isUserLoggedIn(): Boolean = dataManager.isLoggedIn

    fun getCurrentUser(): UserBaseModel = dataManager.currentUser

    fun getPermissionRequests(vararg permissions: String): Array<String> = AppUtils.toPermissions(*permissions)

    /**
     * A time equal to now counts as not past.
     */
    fun isTimeInPast(calendar: Calendar): Boolean = calendar.timeInMillis < System.currentTimeMillis()

    fun fetchSmsCount(text: String, type: String) {
        val body = JsonObject().apply {
            addProperty("text", text)
            addProperty("type", type)
        }
        api.smsCount(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view?.onSmsCountFetched(it.data) }, { ErrorLogger.logException(it) })
    }

    /** json: the notification as the screen builds it. */
    fun createNotification(json: String) {
        // A malformed string makes parseString throw, and a top-level value that is not an object
        // makes asJsonObject throw; both throw on the caller before any request is made.
        save(api.create(JsonParser.parseString(json).asJsonObject))
    }

    fun editNotification(json: String, id: Int) {
        save(api.edit(id, JsonParser.parseString(json).asJsonObject))
    }

    /**
     * Only completion matters here, so the response body is ignored whatever its type.
     */
    private fun save(call: Single<*>) {
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view?.onNotificationSaved() }, { view?.showError(it.localizedMessage) })
    }
}
