/*
 * Declares the Retrofit calls for tests of batches and courses, each returning an RxJava Single.
 * Subjects are looked up by the batch's code, chapters by subjectId and topics by chapterId. A
 * stored test is addressed by its batchTestId under v1/tests, while course tests are reached
 * through courseId together with a contentId. Creating, editing, deleting and marks calls answer
 * with a raw JsonObject inside DataResponse, so callers read its fields by name.
 */
package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** Tests of batches and courses: assigning, editing and deleting them, marks, results and leaderboards. */
interface TestsApi {
    /**
     * addSubject below adds to this same list and answers with the new subject as a NameId.
     */
    @GET("v1/batches/{batchCode}/subjects")
    fun subjects(@Path("batchCode") batchCode: String?): Single<DataResponse<ArrayList<NameId>>>

    @POST("v1/batches/{batchCode}/subjects")
    fun addSubject(@Path("batchCode") batchCode: String?, @Body body: JsonObject): Single<DataResponse<NameId>>

    /**
     * Both ids are always sent, since neither is nullable.
     */
    @GET("v1/batches/{batchId}/settings")
    fun batchSettings(@Path("batchId") batchId: Int, @Query("courseId") courseId: Int): Single<DataResponse<BatchSettingsModel.BatchSettings>>

    @GET("v1/subjects/{subjectId}/chapters")
    fun chapters(@Path("subjectId") subjectId: Int): Single<DataResponse<ArrayList<NameId>>>

    /**
     * Topics come back as Topic models, unlike subjects and chapters, which are NameId.
     */
    @GET("v1/chapters/{chapterId}/topics")
    fun topics(@Path("chapterId") chapterId: Int): Single<DataResponse<ArrayList<Topic>>>

    /** The test builder's page for a new test of the batch, or for [testId]. */
    @GET("v1/tests/cms-link")
    fun cmsLink(@Query("batchId") batchId: Int, @Query("testId") testId: Int?): Single<DataResponse<JsonObject>>

    /** Assigns a test; the answer holds the stored "test" and its "shareabilityData". */
    @POST("v1/batches/{batchCode}/tests")
    fun createTest(@Path("batchCode") batchCode: String?, @Body body: JsonObject): Single<DataResponse<JsonObject>>

    /**
     * updateTest and updatePracticeTest take the same id and body type; the practice one writes to
     * the /practice sub-path.
     */
    @PUT("v1/tests/{id}")
    fun updateTest(@Path("id") batchTestId: Int, @Body body: JsonObject): Single<DataResponse<JsonObject>>

    @PUT("v1/tests/{id}/practice")
    fun updatePracticeTest(@Path("id") batchTestId: Int, @Body body: JsonObject): Single<DataResponse<JsonObject>>

    /**
     * Deleting also sends batchCode as a query parameter, which Retrofit drops when it is null.
     */
    @DELETE("v1/tests/{id}")
    fun deleteTest(@Path("id") batchTestId: Int, @Query("batchCode") batchCode: String?): Single<DataResponse<JsonObject>>

    @GET("v1/tests/{id}/stats")
    fun batchStats(@Path("id") batchTestId: Int): Single<DataResponse<BatchStats>>

    /**
     * Marks for the test as a whole; uploadSectionMarks sends marks for one section named by
     * sectionId.
     */
    @PUT("v1/tests/{id}/marks")
    fun uploadMarks(@Path("id") batchTestId: Int, @Body body: JsonObject): Single<DataResponse<JsonObject>>

    @PUT("v1/tests/{id}/sections/{sectionId}/marks")
    fun uploadSectionMarks(@Path("id") batchTestId: Int, @Path("sectionId") sectionId: Int, @Body body: JsonObject): Single<DataResponse<JsonObject>>

    @GET("v1/tests/{id}/my-stats")
    fun myStats(@Path("id") batchTestId: Int, @Query("batchCode") batchCode: String?): Single<DataResponse<StudentTestStatsv2>>

    /**
     * Unlike myStats, the test id here is a String and the course and contentId are sent too; both
     * answer with StudentTestStatsv2.
     */
    @GET("v1/courses/{courseId}/tests/{id}/stats")
    fun courseTestStats(@Path("courseId") courseId: Int, @Path("id") batchTestId: String, @Query("contentId") contentId: Int): Single<DataResponse<StudentTestStatsv2>>

    @GET("v1/tests/{id}/link")
    fun testLink(@Path("id") batchTestId: Int): Single<DataResponse<TestLinkModel.TestLink>>

    /** The ranked students of a batch test, or of a course's test found by its content. */
    @GET("v1/leaderboard")
    fun leaderboard(
        @Query("batchTestId") batchTestId: Int?, @Query("courseId") courseId: Int?,
        @Query("contentId") contentId: Int?, @Query("limit") limit: Int?
    ): Single<DataResponse<ArrayList<StudentMarks>>>
}
