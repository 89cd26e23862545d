/*
 * Loads one student's submission for a tutor, saves the tutor's review and sends a reminder. All
 * three use the same run helper: the view gets showLoading, the call runs on the io scheduler, and
 * the result comes back on the main thread. The status seen at load time decides which save
 * callback the view gets. setBatchId must come before any request, since batchId starts empty.
 */
package main.core.app.ui.tutor.batch.homework.student

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.network.api.HomeworkApi
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import java.util.Locale

/** One student's submission in a batch's assignment: loads it, saves the tutor's review, reminds the student. */
class StudentHwPresenter<V : StudentHwView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    private var batchId = ""
    /**
     * The status of the last loaded submission. saveStatus compares the saved status against it.
     */
    private var loadedStatus: String? = null

    private val api get() = dataManager.api(HomeworkApi::class.java)

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        // Pending requests are cancelled, so no callback reaches a detached or replaced view.
        disposables.clear()
        view = null
    }

    fun setBatchId(batchId: String) {
        this.batchId = batchId
    }

    /** AppConstants.ChatOption: whether voice notes may be attached. */
    fun getChatOption(): Int = dataManager.voiceNoteSetting

    /**
     * The given permissions as an array, in their given order.
     */
    fun getPermissionArray(vararg permissions: String): Array<String> = arrayOf(*permissions)

    /** The extension of a path or URL ("png"), lower-cased; "" when it has none. */
    fun getFileExtension(path: String?): String =
        path.orEmpty().substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ENGLISH)

    fun fetchStudentDetail(hwId: Int, studentHwId: Int) {
        run(api.submission(batchId, hwId, studentHwId)) {
            loadedStatus = it.status
            view?.onStudentDetailLoaded(it)
        }
    }

    fun saveStatus(hwId: Int, studentHwId: Int, request: JsonObject) {
        run(api.saveStatus(batchId, hwId, studentHwId, request)) {
            // Same status as loaded means only remarks or files changed, so onSaveComplete. If
            // nothing was loaded, loadedStatus is null and a non-null status counts as changed.
            if (it.status == loadedStatus) view?.onSaveComplete() else view?.onStatusSaved()
        }
    }

    fun remindToSubmit(hwId: Int, studentHwId: Int) {
        // Shows the "message" field of the response data.
        run(api.remind(batchId, hwId, studentHwId)) { view?.showMessage(it.get("message").asString) }
    }

    private fun <T : Any> run(call: Single<DataResponse<T>>, onSuccess: (T) -> Unit) {
        view?.showLoading()
        disposables.add(call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view?.hideLoading(); it.data?.let(onSuccess) }) {
                view?.hideLoading()
                // The error's localized message, which can be null, goes straight to the view.
                view?.showMessage(it.localizedMessage)
            })
    }
}
