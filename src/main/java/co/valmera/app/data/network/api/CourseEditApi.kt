package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Editing a store course: its overview, its update, and the categories and sub-categories to file it under. */
interface CourseEditApi {
    @GET("v1/courses/{id}/overview")
    fun overview(@Path("id") courseId: Int): Single<GetOverviewModel>

    /** Body: the fields EditCourseActivity.saveCourse sends. */
    @PUT("v1/courses/{id}")
    fun update(@Path("id") courseId: Int, @Body body: JsonObject): Single<JsonObject>

    /** Every category, each with all its sub-categories. */
    @GET("v1/course-categories")
    fun categories(): Single<CategoryResponseModel>

    @GET("v1/course-categories/{id}/sub-categories")
    fun subCategories(@Path("id") categoryId: Int): Single<CategoryResponseModel>

    /** Body: name. The answer lists the created sub-category. */
    @POST("v1/course-categories/{id}/sub-categories")
    fun createSubCategory(@Path("id") categoryId: Int, @Body body: JsonObject): Single<DataResponse<ArrayList<NameId>>>
}
