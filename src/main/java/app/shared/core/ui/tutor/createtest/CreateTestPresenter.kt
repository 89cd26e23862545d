/*
 * Fetches a batch's subjects and settings and creates tests, passing results to the attached view
 * through the base presenter's load, which takes an error callback and a success callback. Each
 * create call turns the test into JSON with Gson, lays the mode's extra fields over it and posts
 * it under the test's batch code; the answer's test and sharing data are parsed back into models.
 * isOnlineTestAllowed stays false until batch settings load.
 */
package app.shared.core.ui.tutor.createtest

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.base.BaseTestsPresenter
import com.google.gson.Gson
import com.google.gson.JsonObject
import shared.app.core.data.AppPreferences

/** Loads a batch's subjects and settings and assigns a test (online, offline or practice) to it. */
class CreateTestPresenter<V : CreateTestView>(dataManager: AppPreferences) : BaseTestsPresenter<V>(dataManager) {

    private val gson = Gson()

    /** Whether the organisation's plan has online tests, from the batch's settings. */
    var isOnlineTestAllowed = false
        private set

    val userId: Int
        get() = dataManager.currentUser.id

    val tutorName: String?
        get() = dataManager.currentUser.name

    fun loadSubjects(batchCode: String?) =
        load(api().subjects(batchCode), { view?.showError(it.localizedMessage) }) { view?.setSelectedSubjects(it) }

    /** The batch's settings; they carry its subjects too, which may have changed since [loadSubjects]. */
    fun loadBatchDetails(batchId: Int, courseId: Int) =
        load(api().batchSettings(batchId, courseId), { view?.showError(it.localizedMessage) }) {
            // Only a flag of exactly 1 allows online tests; any other value leaves it false.
            isOnlineTestAllowed = it.isOnlineTestAllowed == 1
            view?.setSelectedSubjects(it.subjects)
            view?.onBatchSettingsLoaded(it)
        }

    /**
     * Nothing is added to the serialised test, so only its own fields are sent.
     */
    fun saveTest(test: TestBaseModel?) = create(test, JsonObject())

    /** A practice test: its question paper and marking. */
    fun submitTest(attachments: ArrayList<Attachment>, test: TestBaseModel?, totalMarks: Double, negativeMarks: Double,
                   passingMarks: Double, duration: Int) =
        create(test, practice(attachments, totalMarks, negativeMarks, passingMarks, duration))

    /** A practice test whose questions were built in the test builder ([redirectionType], [categoryId]). */
    fun submitCmsTest(attachments: ArrayList<Attachment>, test: TestBaseModel?, totalMarks: Double, negativeMarks: Double,
                      passingMarks: Double, duration: Int, redirectionType: Int, categoryId: Int) =
        create(test, practice(attachments, totalMarks, negativeMarks, passingMarks, duration).apply {
            // These two go on top of the five practice fields, so the body carries seven keys
            // besides the test's own.
            addProperty("redirectionType", redirectionType)
            addProperty("categoryId", categoryId)
        })

    private fun practice(attachments: ArrayList<Attachment>, totalMarks: Double, negativeMarks: Double,
                         passingMarks: Double, duration: Int) = JsonObject().apply {
        add("practiceTestUrls", gson.toJsonTree(attachments))
        addProperty("maxMarks", totalMarks)
        addProperty("negativeMarks", negativeMarks)
        addProperty("passingMarks", passingMarks)
        addProperty("duration", duration)
    }

    private fun create(test: TestBaseModel?, extra: JsonObject) {
        val body = gson.toJsonTree(test).asJsonObject
        // JsonObject.add replaces an existing key, so an extra field wins over a test field of the
        // same name.
        extra.entrySet().forEach { body.add(it.key, it.value) }
        view?.showLoading()
        // The spinner is hidden on both outcomes, before any error is shown.
        load(api().createTest(test?.batchCode, body), { view?.hideLoading(); view?.showError(it.localizedMessage) }) {
            view?.hideLoading()
            // Gson returns null for a missing element, so an answer without shareabilityData gives
            // a null sharing model.
            val created = gson.fromJson(it.get("test"), TestBaseModel::class.java)
            view?.logTestCreated(created)
            view?.onTestCreated(created, gson.fromJson(it.get("shareabilityData"), AppSharingData::class.java))
        }
    }
}
