package core.app.common.ui.tutor.details.update

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseTestsPresenter
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Single
import shared.app.core.data.AppPreferences

/** Saves an edited test: its timings, or a practice test's question paper and marking. */
class TestUpdatePresenter<V : TestUpdateView>(dataManager: AppPreferences) : BaseTestsPresenter<V>(dataManager) {

    private val gson = Gson()

    override fun onAttach(view: V) {
        super.onAttach(view)
        view.trackScreen()
    }

    /** Saves the test's times and options; the new time handed back is [endTime] (for an offline test, its start). */
    fun updateTest(test: TestBaseModel, endTime: String?, startTime: String?) =
        save(api().updateTest(test.batchTestId, gson.toJsonTree(test).asJsonObject), endTime)

    /** Saves a practice test's question paper ([attachments]; null keeps the stored one) and marking. */
    fun updatePracticeTest(attachments: ArrayList<Attachment>?, test: TestBaseModel, correctMarks: Double, incorrectMarks: Double,
                           unattemptedMarks: Double, totalQuestions: Int, batchTestId: Int, testId: Int, batchId: Int) {
        val body = JsonObject().apply {
            if (attachments != null) add("practiceTestUrls", gson.toJsonTree(attachments))
            add("marks", JsonObject().apply {
                addProperty("positive", correctMarks)
                addProperty("negative", incorrectMarks)
                addProperty("unattempted", unattemptedMarks)
            })
            addProperty("numberOfQuestions", totalQuestions)
            addProperty("testId", testId)
            addProperty("batchId", batchId)
        }
        save(api().updatePracticeTest(batchTestId, body), test.endTime)
    }

    private fun save(call: Single<DataResponse<JsonObject>>, time: String?) {
        view?.showLoading()
        load(call, { view?.hideLoading(); view?.showError(it.localizedMessage) }) {
            view?.hideLoading()
            view?.finishWithResult(time)
        }
    }
}
