/*
 * Holds the state of a class-timing edit form: the subject and faculty lists for the pickers, the
 * chosen subject and faculty, and the start and end times. updateClass sends that state as one
 * request. Requests run on the IO scheduler and deliver results on the main thread. onDetach
 * disposes pending requests and drops the view, so later results reach no one.
 */
package co.valmera.app.ui.tutor.updateclass

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.api.BatchApi
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/** Holds one class timing's subject, faculty and times ("HH:mm:ss") as edited, and saves them. */
class UpdateClassPresenter<V : UpdateClassView>(private val dataManager: AppPreferences) {

    /**
     * This is null while detached, and every callback uses a safe call.
     */
    private var view: V? = null
    private val disposables = CompositeDisposable()
    private var subjects = ArrayList<NameId>()
    private var faculties = ArrayList<NameId>()
    private var selectedSubject: NameId? = null
    private var selectedFaculty: NameId? = null
    private var startTime: String? = null
    private var endTime: String? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        disposables.clear()
        view = null
    }

    /** The batch whose subjects and faculties are loaded for the pickers. */
    fun setBatchId(batchId: Int) {
        disposables.add(dataManager.api(BatchApi::class.java).classOptions(batchId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Subjects are replaced whenever the response has a list. Faculties are merged
                // instead, skipping entries the list already contains, so an owner added by
                // setBatchDetails appears only once whichever call comes first.
                it.data?.subjects?.let { list -> subjects = list }
                it.data?.faculties?.forEach { faculty -> if (!faculties.contains(faculty)) faculties.add(faculty) }
                // This is called even when the response carries no data.
                view?.onSubjectsLoaded()
            }, { view?.showError(it.localizedMessage) }))
    }

    /** The batch's owner, who may always teach its classes, is among the faculties to pick. */
    fun setBatchDetails(batchCode: String, batchOwnerUid: Int, batchOwnerName: String) {
        val owner = NameId(batchOwnerName, batchOwnerUid)
        // The owner goes to the front of the list unless an equal entry is already there.
        if (!faculties.contains(owner)) faculties.add(0, owner)
    }

    /**
     * This returns the presenter's own list, not a copy, so changes made by the caller change the
     * presenter's state.
     */
    fun getSubjects() = subjects

    fun setSubjects(list: ArrayList<NameId>) {
        subjects = list
    }

    fun getFaculties() = faculties

    fun setFaculties(list: ArrayList<NameId>) {
        faculties = list
    }

    fun getSelectedSubject() = selectedSubject

    fun setSelectedSubject(item: NameId?) {
        selectedSubject = item
    }

    fun getSelectedFaculty() = selectedFaculty

    fun setSelectedFaculty(item: NameId?) {
        selectedFaculty = item
    }

    fun getStartTime() = startTime

    fun setStartTime(time: String?) {
        startTime = time
    }

    fun getEndTime() = endTime

    fun setEndTime(time: String?) {
        endTime = time
    }

    /**
     * A missing subject, faculty or time is sent as a JSON null.
     */
    fun updateClass(timingId: Int, batchId: Int) {
        val body = JsonObject().apply {
            addProperty("batchId", batchId)
            addProperty("subjectId", selectedSubject?.id)
            addProperty("facultyId", selectedFaculty?.id)
            addProperty("start", startTime)
            addProperty("end", endTime)
        }
        // The loading indicator is hidden in doFinally, so it goes away after both success and
        // failure.
        view?.showLoading()
        disposables.add(dataManager.api(BatchApi::class.java).updateTiming(timingId, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view?.hideLoading() }
            .subscribe({ view?.onClassUploaded() }, {
                // The error message is shown first, then the view is told the update failed.
                view?.showError(it.localizedMessage)
                view?.onBatchUpdateFailed()
            }))
    }
}
