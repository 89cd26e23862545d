/*
 * Drives the homework detail screen: loading an assignment, submitting or resubmitting its
 * attachments, and reading user settings from AppPreferences. Every request goes through run,
 * which shows loading, subscribes on the IO scheduler, and on the main thread hides loading again.
 * On success it passes non-null data to the success callback; on failure it runs the error
 * callback and then shows the message. Submit and resubmit send the same body shape and re-enable
 * the submit button when refused. onDetach cancels running requests and drops the view.
 */
package shared.app.core.ui.screens.homework.detail

import android.webkit.MimeTypeMap
import app.ui.date.AppConstants
import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.api.HomeworkApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import java.io.File
import java.util.Locale

/**
 * The student's assignment: loads it, and submits the uploaded answers (or, once submitted, the new
 * ones and those taken out). A parent sees the child's assignment only.
 */
class MvpPresenter<V : HomeworkDetailView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    private val api get() = dataManager.api(HomeworkApi::class.java)

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        disposables.clear()
        view = null
    }

    /**
     * Parent mode follows the stored user type alone.
     */
    fun isParentLogin(): Boolean = dataManager.userType == AppConstants.UserRoleType.PARENT.value

    /** AppConstants.ChatOption: whether voice notes may be attached. */
    fun getVoiceNoteSetting(): Int = dataManager.voiceNoteSetting

    /**
     * Copies the names as given, without checking which are already granted.
     */
    fun buildPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    /** The file's MIME type, or its extension where the system knows no type for it (FileUtils takes both). */
    fun getMimeType(path: String?): String {
        // For example, "/docs/Report.PDF" gives "pdf"; a null path becomes "", whose extension is
        // "".
        val extension = File(path.orEmpty()).extension.lowercase(Locale.ENGLISH)
        // Falls back to the bare extension, so "" comes back when the path had none.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: extension
    }

    fun fetchAssignmentDetail(assignmentId: Int) {
        // A failed load only shows the error; there is no button to re-enable.
        run(api.assignment(assignmentId), {}) { view?.onAssignmentDetailLoaded(it) }
    }

    fun submitAssignment(assignmentId: Int, attachments: ArrayList<Attachment>) {
        // A first submission sends an empty removedIds array.
        run(api.submit(assignmentId, body(attachments, ArrayList())), { view?.enableSubmitButton() }) {
            view?.onAssignmentSubmitted(false)
        }
    }

    fun resubmitAssignment(assignmentId: Int, attachments: ArrayList<Attachment>, removed: ArrayList<Attachment>) {
        run(api.resubmit(assignmentId, body(attachments, removed)), { view?.enableSubmitButton() }) {
            view?.onAssignmentSubmitted(true)
        }
    }

    /**
     * The body is {"attachments":[{"url","fileName"}...],"removedIds":[ids]}, with one object per
     * attachment in list order.
     */
    private fun body(attachments: List<Attachment>, removed: List<Attachment>) = JsonObject().apply {
        add("attachments", JsonArray().apply {
            attachments.forEach { add(JsonObject().apply { addProperty("url", it.url); addProperty("fileName", it.fileName) }) }
        })
        add("removedIds", JsonArray().apply { removed.forEach { add(it.id) } })
    }

    private fun <T : Any> run(call: Single<DataResponse<T>>, onError: () -> Unit, onSuccess: (T) -> Unit) {
        // Shown before subscribing; exactly one hideLoading follows on either path unless onDetach
        // cancels the request.
        view?.showLoading()
        disposables.add(call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view?.hideLoading(); it.data?.let(onSuccess) }) {
                view?.hideLoading()
                // The error callback runs before the message is shown, so the submit button is
                // usable again while the error is on screen.
                onError()
                view?.showError(it.localizedMessage)
            })
    }
}
