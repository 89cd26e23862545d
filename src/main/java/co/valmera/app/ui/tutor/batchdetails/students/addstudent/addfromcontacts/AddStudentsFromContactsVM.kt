/*
 * Sends contacts picked from the phone to one of several add calls on the batch API and publishes
 * the outcome as a Resource in LiveData. Each add method builds a JSON body of names and mobiles
 * and hands the Single to send. send emits loading, then either success with the contacts that
 * already existed or an error. On success it also stores the added people for getAddedNameIds.
 * setCountryCode and initBatch must come before the add calls, since the body and the batch calls
 * read their values at call time.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.ui.date.DateUtils2
import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.members.AddedContacts
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.network.api.BatchApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import shared.app.core.ui.base.Resource

/**
 * Adds contacts to a batch (students or faculty), to a course (faculty), as caretakers, or as a
 * student's parent. Numbers go out in the national form of the device's country. [results] carries the
 * contacts that were already there, as students; [getAddedNameIds] the people added.
 */
class AddStudentsFromContactsVM(private val dataManager: AppPreferences) : ViewModel() {

    private val resultData = MutableLiveData<Resource<ArrayList<StudentBaseModel>>>()
    val results: LiveData<Resource<ArrayList<StudentBaseModel>>> = resultData
    private val disposables = CompositeDisposable()
    /**
     * Read each time a body is built, so a number is formatted with whatever code was set last.
     */
    private var countryCode = ""
    /**
     * Stays null until initBatch; it is passed unchanged to the student and faculty add calls.
     */
    private var batchCode: String? = null
    /**
     * Replaced, not appended to, on each successful call. It becomes an empty list when the
     * response has no data.
     */
    private var addedNameIds = ArrayList<NameId>()

    fun setCountryCode(code: String) {
        countryCode = code
    }

    fun initBatch(batchCode: String?) {
        this.batchCode = batchCode
    }

    fun getAddedNameIds() = addedNameIds

    fun addStudentContacts(contacts: ArrayList<ContactModel>) = send(api().addStudents(batchCode, body(contacts)))

    fun addFacultyContacts(contacts: ArrayList<ContactModel>) = send(api().addFaculties(batchCode, body(contacts)))

    fun addFacultyContactsToCourse(contacts: ArrayList<ContactModel>, courseId: Int) =
        send(api().addCourseFaculties(courseId, body(contacts)))

    /**
     * Same body as the other adds, plus a type field; "enquiry" here and "payment" below pick the
     * caretaker kind.
     */
    fun addCaretakerEnquiryContacts(contacts: ArrayList<ContactModel>) =
        send(api().addCaretakers(body(contacts).apply { addProperty("type", "enquiry") }))

    fun addCaretakerPaymentContacts(contacts: ArrayList<ContactModel>) =
        send(api().addCaretakers(body(contacts).apply { addProperty("type", "payment") }))

    /** Adds the contact as the parent of the student. */
    fun updateStudent(contact: ContactModel, studentId: Int) = send(api().addParent(studentId, JsonObject().apply {
        addProperty("name", contact.name)
        addProperty("mobile", DateUtils2.formatNumber(contact.mobile, countryCode))
    }))

    /**
     * Two contacts give {"contacts":[{"name":…,"mobile":…},{…}]}. An empty list gives an empty
     * array, which is still sent.
     */
    private fun body(contacts: ArrayList<ContactModel>) = JsonObject().apply {
        add("contacts", JsonArray().apply {
            contacts.forEach { contact ->
                add(JsonObject().apply {
                    addProperty("name", contact.name)
                    addProperty("mobile", DateUtils2.formatNumber(contact.mobile, countryCode))
                })
            }
        })
    }

    private fun send(request: Single<DataResponse<AddedContacts>>) {
        // Set on the calling thread before subscribing, so observers see loading at once.
        resultData.value = Resource.loading()
        disposables.add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Stored before resultData is updated, so an observer reacting to success reads
                // the new added list.
                addedNameIds = it.data?.added ?: ArrayList()
                resultData.value = Resource.success(it.data?.existing ?: ArrayList())
            }, { resultData.value = Resource.error(it) }))
    }

    private fun api() = dataManager.api(BatchApi::class.java)

    override fun onCleared() {
        // Disposes calls still pending, so no result arrives after the ViewModel is gone.
        disposables.clear()
    }
}
