package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.model.liveClasses.GetLiveSessionDetailsResponse
import co.valmera.app.data.model.openvidu.PollResultData
import co.valmera.app.data.model.openvidu.SubmitPollData
import co.valmera.app.data.model.studentprofile.MetaData
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Live classes: a session for the tutor to start or a student to attend, joining and ending it, its students, polls. */
interface LiveSessionApi {
    /** The session as the tutor starts it; existing "1" = it is already live (the tutor comes back). */
    @POST("v1/live-sessions/{id}/start")
    fun startSession(@Path("id") id: Int, @Query("existing") existing: String?): Single<GetLiveSessionDetailsResponse>

    /** The session as a student attends it (refused until the tutor has started it). */
    @GET("v1/live-sessions/{id}")
    fun getSession(@Path("id") id: Int): Single<GetLiveSessionDetailsResponse>

    @POST("v1/live-sessions/{id}/join")
    fun joinSession(@Path("id") id: Int): Single<DataResponse<JsonObject>>

    @POST("v1/live-sessions/{id}/end")
    fun endSession(@Path("id") id: Int, @Body body: JsonObject): Single<EndLiveClassResponseModel>

    @GET("v1/live-sessions/students")
    fun students(@Query("entityType") entityType: Int, @Query("entityId") entityId: Int,
                 @Query("batchCode") batchCode: String?): Single<DataResponse<List<StudentBaseModel>>>

    @GET("v1/users/{id}/meta")
    fun userMeta(@Path("id") userId: Int): Single<DataResponse<MetaData>>

    /** Stores the answer; the answer is the poll's results so far. */
    @POST("v1/live-sessions/{id}/polls/{pollId}/answers")
    fun submitPollAnswer(@Path("id") sessionId: Int?, @Path("pollId") pollId: Int?,
                         @Body answer: SubmitPollData): Single<DataResponse<List<PollResultData>>>
}
