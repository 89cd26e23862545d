package co.valmera.app.data.network.api

import app.common.core.ui.tutor.coupons.models.CouponApiResponse
import app.common.core.ui.tutor.coupons.models.CouponDetailsResponse
import app.shared.core.ui.common.store.filter.GenericFilters
import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponSelectionResponse
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** A tutor's coupons: creating, reading and changing them, and the courses and students they can go to. */
interface CouponApi {
    /** The coupon with this code in the user's organisation (404 when there is none). */
    @GET("v1/coupons/{code}")
    fun coupon(@Path("code") code: String): Single<CouponBaseModel>

    @POST("v1/coupons")
    fun create(@Body coupon: CouponCreateModel): Single<CouponBaseModel>

    @PUT("v1/coupons/{code}")
    fun update(@Path("code") code: String, @Body coupon: CouponCreateModel): Single<CouponBaseModel>

    @GET("v1/coupons/{code}/details")
    fun details(@Path("code") code: String): Single<CouponDetailsResponse>

    /** Body: active. */
    @PUT("v1/coupons/{code}/status")
    fun updateStatus(@Path("code") code: String, @Body body: JsonObject): Single<CouponApiResponse>

    @DELETE("v1/coupons/{code}")
    fun delete(@Path("code") code: String): Single<CouponApiResponse>

    /** Body: one of minimumCartValueAllowed, totalLimit, userLimit (-1: no limit). */
    @PUT("v1/coupons/{code}/limits")
    fun updateLimits(@Path("code") code: String, @Body body: JsonObject): Single<CouponApiResponse>

    /** Body: events, the log of the course picker. */
    @PUT("v1/coupons/{code}/courses")
    fun updateCourses(@Path("code") code: String, @Body body: JsonObject): Single<CouponBaseModel>

    /** Body: events, the log of the student picker. */
    @PUT("v1/coupons/{code}/students")
    fun updateStudents(@Path("code") code: String, @Body body: JsonObject): Single<CouponBaseModel>

    /** The lines of one of a coupon's lists: history, usages, students or courses; or the tutor's coupons. */
    @GET("v1/coupon-lists/{list}")
    fun list(@Path("list") list: String, @Query("code") code: String?): Single<DataResponse<ArrayList<JsonObject>>>

    /** The tutor's courses a coupon can go to, a page of 10; filters as "[a,b]" (priceRange: "[min,max]"). */
    @GET("v1/coupon-courses")
    fun courses(@Query("search") search: String?, @QueryMap filters: Map<String, String>, @Query("page") page: Int): Single<CourseListModel>

    @GET("v1/coupon-courses/filters")
    fun courseFilters(): Single<GenericFilters>

    /** The tutor's students a coupon can go to, a page of 10; filters courseId / batchId as "[name,name]". */
    @GET("v1/coupon-students")
    fun students(@Query("search") search: String?, @QueryMap filters: Map<String, String>, @Query("page") page: Int): Single<CouponSelectionResponse>

    @GET("v1/coupon-students/filters")
    fun studentFilters(): Single<GenericFilters>
}
