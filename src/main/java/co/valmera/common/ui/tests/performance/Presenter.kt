package co.valmera.common.ui.tests.performance

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.ui.base.BaseTestsPresenter
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Single
import shared.app.core.data.AppPreferences

/** A test's results for the tutor: loads them, uploads offline marks, deletes the test. */
class Presenter<V : TestView>(dataManager: AppPreferences) : BaseTestsPresenter<V>(dataManager) {

    private val gson = Gson()
    private var batchTestId = 0
    private var stats: BatchStats? = null

    fun fetchBatchStats(batchTestId: Int) {
        this.batchTestId = batchTestId
        load(api().batchStats(batchTestId), { view?.onStatsError() }) {
            stats = it
            view?.onStatsLoaded(it)
        }
    }

    /** Uploads every student's marks in the section at [index]. */
    fun uploadSectionMarks(index: Int, sections: ArrayList<TestSections>, courseId: Int) {
        val section = sections[index]
        val body = JsonObject().apply {
            add("marks", gson.toJsonTree(section.marks))
            addProperty("courseId", courseId)
        }
        upload(api().uploadSectionMarks(batchTestId, section.id, body), false)
    }

    /**
     * Uploads the students' marks ([studentNumber] of [totalStudent] have one) and removes those of
     * [deletedIds]; with [result] the students get their result by SMS.
     */
    fun updateStudentMarks(studentNumber: Int, totalStudent: Int, marks: ArrayList<StudentMarks>, result: Boolean, deletedIds: HashSet<Int>) {
        val body = JsonObject().apply {
            add("marks", gson.toJsonTree(marks))
            add("deletedIds", gson.toJsonTree(deletedIds))
            addProperty("sendResult", result)
        }
        upload(api().uploadMarks(batchTestId, body), result)
    }

    private fun upload(call: Single<DataResponse<JsonObject>>, fromSMS: Boolean) {
        if ((stats?.appearedStudents ?: 0) > 0) view?.onEditOfflineMarks() else view?.onUploadOfflineMarks()
        load(call, { view?.showError(it.localizedMessage) }) { view?.onMarksUploaded(fromSMS) }
    }

    fun deleteTest(batchTestId: Int, batchCode: String?) {
        view?.onDeleteTest()
        load(api().deleteTest(batchTestId, batchCode), { view?.showError(it.localizedMessage) }) { view?.onTestDeleted() }
    }

    fun isLoggedInUser(ownerId: Int) = dataManager.currentUser.id == ownerId

    /** The premium check always applies: no setting turns it off. */
    fun isPremiumCheckEnabled() = true
}
