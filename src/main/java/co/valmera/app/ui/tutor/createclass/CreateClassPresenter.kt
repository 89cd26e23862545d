/*
 * Keeps the state of the add-classes screen between attachView and detachView. That state is the
 * subject and faculty lists, filled from the batch's class options and from the owner passed to
 * initBatchData, plus the current pick of each. The view reads and changes these through the
 * getters and setters. saveBatchTiming sends both picks with the chosen day slots in one request.
 * Every request goes into one CompositeDisposable, so detaching cancels any request still running.
 */
package co.valmera.app.ui.tutor.createclass

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.data.network.api.BatchApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/**
 * Holds the subject and faculty picked for new classes of a batch (with the lists to pick from) and
 * saves one weekly class per selected day and timing.
 */
class CreateClassPresenter<V : CreateClassView>(private val dataManager: AppPreferences) {

    /**
     * Null while detached; every callback goes through view?. so a result that arrives then is
     * dropped.
     */
    private var view: V? = null
    private val disposables = CompositeDisposable()
    private var subjectList = ArrayList<NameId>()
    private var facultyList = ArrayList<NameId>()
    private var selectedSubject: NameId? = null
    private var selectedFaculty: NameId? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        // clear, unlike dispose, leaves the container open, so the presenter can be attached again
        // and start new requests.
        disposables.clear()
        view = null
    }

    /** Loads the batch's subjects and faculties; a batch with only one of either has it picked. */
    fun fetchBatchDetails(batchId: Int) {
        disposables.add(dataManager.api(BatchApi::class.java).classOptions(batchId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Subjects are replaced by the server's list, but faculties are merged into the
                // existing one, so an owner already inserted by initBatchData stays.
                it.data?.subjects?.let { subjects -> subjectList = subjects }
                it.data?.faculties?.forEach { faculty -> if (!facultyList.contains(faculty)) facultyList.add(faculty) }
                // An existing pick is never overwritten. For example, a batch with exactly one
                // subject and none picked yet gets that subject selected.
                if (selectedSubject == null && subjectList.size == 1) selectedSubject = subjectList[0]
                if (selectedFaculty == null && facultyList.size == 1) selectedFaculty = facultyList[0]
                view?.updateSubjectView()
                view?.updateFacultyView()
            }, { view?.showError(it.localizedMessage) }))
    }

    /** The batch's owner, who may always teach its classes, is among the faculties to pick. */
    fun initBatchData(batchCode: String, batchOwnerUid: Int, batchOwnerName: String) {
        val owner = NameId(batchOwnerName, batchOwnerUid)
        // The owner goes first in the faculty list; contains checks equality, so a second call
        // adds nothing.
        if (!facultyList.contains(owner)) facultyList.add(0, owner)
    }

    /**
     * Returns the held list itself, so changes the caller makes to it show here.
     */
    fun getSubjectList() = subjectList

    fun setSubjectList(list: ArrayList<NameId>) {
        subjectList = list
    }

    fun getFacultyList() = facultyList

    fun setFacultyList(list: ArrayList<NameId>) {
        facultyList = list
    }

    fun getSelectedSubject() = selectedSubject

    fun setSelectedSubject(item: NameId?) {
        selectedSubject = item
    }

    fun getSelectedFaculty() = selectedFaculty

    fun setSelectedFaculty(item: NameId?) {
        selectedFaculty = item
    }

    /**
     * Builds one slot per timing of each selected day: a selected Monday with two timings and a
     * Wednesday with one give three slots, and unselected days send none.
     */
    fun saveBatchTiming(days: ArrayList<DayV2>, batchId: Int) {
        val slots = JsonArray()
        days.filter { it.isSelected }.forEach { day ->
            day.timingList.forEach { timing ->
                slots.add(JsonObject().apply {
                    addProperty("day", day.dayNumber)
                    addProperty("start", timing.dayStartTime)
                    addProperty("end", timing.dayEndTime)
                })
            }
        }
        val body = JsonObject().apply {
            // With nothing picked the id is null, and Gson stores a JSON null for it.
            addProperty("subjectId", selectedSubject?.id)
            addProperty("facultyId", selectedFaculty?.id)
            add("days", slots)
        }
        // doFinally hides the loader after success, error or disposal alike.
        view?.showLoading()
        disposables.add(dataManager.api(BatchApi::class.java).addTimings(batchId, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view?.hideLoading() }
            .subscribe({ view?.onBatchTimingSaved() }, { view?.showError(it.localizedMessage) }))
    }
}
