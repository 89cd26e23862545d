package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.chatV2.CategoryPostResponseModel
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.tabs.HomeRow
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The home screens: their tabs and home data, the lists of their pages, batch links and codes, survey, chat categories. */
interface HomeApi {
    @GET("v1/home/tabs")
    fun tabs(): Single<BottomTabsResponse>

    /** "0" when the user can open the batch. */
    @GET("v1/home/batch-check/{code}")
    fun batchCheck(@Path("code") code: String): Single<DataResponse<String>>

    @POST("v1/batches/join")
    fun joinBatch(@Body body: JsonObject): Single<DataResponse<DeeplinkModel>>

    @GET("v1/surveys/hash")
    fun surveyHash(@Query("orgCode") orgCode: String): Single<DataResponse<String>>

    /** A home page's list: batches, chats, timetable, dashboard, store or cards (of a screen). */
    @GET("v1/home/lists/{name}")
    fun rows(@Path("name") name: String, @Query("query") query: String, @Query("screen") screen: String): Single<DataResponse<ArrayList<HomeRow>>>

    @GET("v1/chat/categories")
    fun chatCategories(): Single<CategoryResponseModel>

    @POST("v1/chat/categories")
    fun pickChatCategory(@Body body: JsonObject): Single<CategoryPostResponseModel>
}
