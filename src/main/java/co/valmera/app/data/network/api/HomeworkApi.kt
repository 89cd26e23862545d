package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Assignments: the student's (or parent's) view and submission, and the tutor's review of one submission. */
interface HomeworkApi {
    @GET("v1/assignments/{id}")
    fun assignment(@Path("id") assignmentId: Int): Single<DataResponse<AssignmentStudentDetail>>

    /** Body: attachments [{url, fileName}]. */
    @POST("v1/assignments/{id}/submission")
    fun submit(@Path("id") assignmentId: Int, @Body body: JsonObject): Single<DataResponse<AssignmentStudentDetail>>

    /** Body: attachments (new ones), removedIds (answers taken out). */
    @PUT("v1/assignments/{id}/submission")
    fun resubmit(@Path("id") assignmentId: Int, @Body body: JsonObject): Single<DataResponse<AssignmentStudentDetail>>

    @GET("v1/batches/{batchId}/assignments/{hwId}/submissions/{id}")
    fun submission(@Path("batchId") batchId: String, @Path("hwId") hwId: Int, @Path("id") studentHwId: Int): Single<DataResponse<AssignmentStudentDetail>>

    /** Body: sendSMS, remarks, status, remarkAttachments [{id?, attachment, filename}]. */
    @PUT("v1/batches/{batchId}/assignments/{hwId}/submissions/{id}")
    fun saveStatus(
        @Path("batchId") batchId: String, @Path("hwId") hwId: Int, @Path("id") studentHwId: Int, @Body body: JsonObject
    ): Single<DataResponse<AssignmentStudentDetail>>

    @POST("v1/batches/{batchId}/assignments/{hwId}/submissions/{id}/reminders")
    fun remind(@Path("batchId") batchId: String, @Path("hwId") hwId: Int, @Path("id") studentHwId: Int): Single<DataResponse<JsonObject>>
}
