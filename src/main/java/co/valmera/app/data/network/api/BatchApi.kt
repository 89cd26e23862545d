/*
 * Retrofit service for batches. Most paths take the batch's string code, but class options and new
 * timings take its numeric id, and an existing timing, an attendance record or a student is
 * addressed by its own id. Every call except tabs answers with a DataResponse wrapper; tabs
 * returns its settings model unwrapped. The contact-adding calls for course faculties, caretakers
 * and parents sit here too, sharing the AddedContacts answer used for batches.
 */
package co.valmera.app.data.network.api

import co.valmera.app.data.model.attendance.StudentAttendance
import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.members.AddedContacts
import co.valmera.app.data.model.batch.overview.BatchItem
import co.valmera.app.data.model.batch.overview.ClassOptions
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** Batches: the tutor's lists, a batch's details and tabs, class timings, students and attendance. */
interface BatchApi {
    /**
     * query and sortKey are non-null, so every request carries both parameters, even as empty
     * strings; page selects which page of the listing comes back.
     */
    @GET("v1/batches")
    fun batches(
        @Query("type") type: Int, @Query("query") query: String, @Query("sortKey") sortKey: String, @Query("page") page: Int,
    ): Single<DataResponse<BatchesListingModel.TotalBatchesNew>>

    @GET("v1/batches/{code}")
    fun batch(@Path("code") batchCode: String): Single<DataResponse<BatchList>>

    @GET("v1/batches/{code}/tabs")
    fun tabs(@Path("code") batchCode: String): Single<BatchTabsOrderSettings>

    @GET("v1/batches/{id}/class-options")
    fun classOptions(@Path("id") batchId: Int): Single<DataResponse<ClassOptions>>

    /**
     * Answers with a list of Timing, whereas updateTiming, addressed by the timing's own id,
     * answers with a single one.
     */
    @POST("v1/batches/{id}/timings")
    fun addTimings(@Path("id") batchId: Int, @Body body: JsonObject): Single<DataResponse<List<Timing>>>

    @PUT("v1/timings/{id}")
    fun updateTiming(@Path("id") timingId: Int, @Body body: JsonObject): Single<DataResponse<Timing>>

    @GET("v1/batches/{code}/students")
    fun students(@Path("code") batchCode: String): Single<DataResponse<ArrayList<StudentBaseModel>>>

    /**
     * addStudents, addFaculties, addCourseFaculties, addCaretakers and addParent all answer with
     * AddedContacts. They differ only in path and in whether a batch code, a course id, a student
     * id or nothing scopes the request.
     */
    @POST("v1/batches/{code}/students")
    fun addStudents(@Path("code") batchCode: String?, @Body body: JsonObject): Single<DataResponse<AddedContacts>>

    @POST("v1/batches/{code}/faculties")
    fun addFaculties(@Path("code") batchCode: String?, @Body body: JsonObject): Single<DataResponse<AddedContacts>>

    @POST("v1/courses/{id}/faculties")
    fun addCourseFaculties(@Path("id") courseId: Int, @Body body: JsonObject): Single<DataResponse<AddedContacts>>

    @POST("v1/caretakers")
    fun addCaretakers(@Body body: JsonObject): Single<DataResponse<AddedContacts>>

    @POST("v1/students/{id}/parents")
    fun addParent(@Path("id") studentId: Int, @Body body: JsonObject): Single<DataResponse<AddedContacts>>

    /**
     * Retrofit leaves a null studentId out of the query string, so the request then carries only
     * the batch code.
     */
    @GET("v1/batches/{code}/attendance")
    fun attendance(@Path("code") batchCode: String, @Query("studentId") studentId: Int?): Single<DataResponse<ArrayList<StudentAttendance>>>

    @POST("v1/attendance/{id}/feedback")
    fun postFeedback(@Path("id") attendanceId: Int, @Body body: JsonObject): Single<DataResponse<StudentAttendance>>

    /**
     * Either filter may be null; Retrofit omits a null query parameter, so the request can carry
     * one filter, both or neither.
     */
    @GET("v1/announcements")
    fun announcements(@Query("batchCode") batchCode: String?, @Query("courseId") courseId: Int?): Single<DataResponse<ArrayList<NoticeHistoryItem>>>

    @GET("v1/batches/{code}/homework")
    fun homework(@Path("code") batchCode: String): Single<DataResponse<ArrayList<BatchItem>>>

    @GET("v1/batches/{code}/tests")
    fun tests(@Path("code") batchCode: String): Single<DataResponse<ArrayList<BatchItem>>>

    /**
     * entityId and entityType are both non-null ints, so both are always sent together.
     */
    @GET("v1/live-videos")
    fun liveVideos(@Query("entityId") entityId: Int, @Query("entityType") entityType: Int): Single<DataResponse<ArrayList<BatchItem>>>
}
