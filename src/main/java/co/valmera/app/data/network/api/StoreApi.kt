package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.overview.BatchItem
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.common.videostore.batchdetail.overview.AddShipmentAddressModel
import co.valmera.app.ui.common.videostore.batchdetail.overview.ShipmentAddressModel
import co.valmera.app.ui.common.videostore.batchdetail.overview.ShipmentAddressResponseModel
import app.shared.core.ui.common.store.filter.GenericFilters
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

/** The course store: listing, a course's page and tabs, buying (coupons, orders, payment) and shipping addresses. */
interface StoreApi {
    /** Query: page, search, and the listing's filter and query parameters as they are. */
    @GET("v1/store/courses")
    fun courses(@Query("page") page: Int, @Query("search") search: String?, @QueryMap params: Map<String, String>): Single<CourseListModel>

    @GET("v1/store/filters")
    fun filters(@Query("tabCategoryId") tabCategoryId: Int): Single<GenericFilters>

    @GET("v1/course-categories/{id}/sub-categories")
    fun subCategories(@Path("id") categoryId: String): Single<CategoryResponseModel>

    @GET("v1/courses/{id}/overview")
    fun overview(@Path("id") courseId: Int): Single<GetOverviewModel>

    @GET("v1/courses/{id}/tabs")
    fun tabs(@Path("id") courseId: Int): Single<BatchTabsOrderSettings>

    @GET("v1/organizations/{id}")
    fun organization(@Path("id") id: Long): Single<DataResponse<OrganizationDetails>>

    /** Body: the field to change (status, isFeatured, or permissions). */
    @PUT("v1/courses/{id}/store-settings")
    fun updateSettings(@Path("id") courseId: Int, @Body body: JsonObject): Single<DataResponse<JsonObject>>

    @DELETE("v1/courses/{id}")
    fun removeCourse(@Path("id") courseId: Int): Single<DataResponse<JsonObject>>

    /** The best coupon for the course (and the bundle courses picked with it), with its price breakup. */
    @GET("v1/store/courses/{id}/coupons")
    fun coupons(@Path("id") courseId: Int, @Query("courseIds") courseIds: String?): Single<CourseCouponsModel>

    /** Body: courseId, courseIds (a bundle), orderId (to update), couponCode, redemptionId. Answers orderId, amount. */
    @POST("v1/store/orders")
    fun order(@Body body: JsonObject): Single<DataResponse<JsonObject>>

    /** Body: razorpayId, amount, stateName, stateKey, setAsDefault. */
    @POST("v1/store/orders/{orderId}/payments")
    fun verifyPayment(@Path("orderId") orderId: String, @Body body: JsonObject): Single<DataResponse<JsonObject>>

    /** The courses recommended with the one of the user's open order, and the user's billing state. */
    @GET("v1/store/bundle")
    fun bundle(): Single<DataResponse<BaseBundleModel>>

    /** A folder's content (-1: the top level); free 1 lists only the free items. */
    @GET("v1/courses/{id}/content")
    fun content(@Path("id") courseId: Int, @Query("folderId") folderId: Int, @Query("free") free: Int): Single<DataResponse<ArrayList<ContentBaseModel>>>

    @GET("v1/courses/{id}/content/{contentId}")
    fun contentItem(@Path("id") courseId: Int, @Path("contentId") contentId: Int): Single<DataResponse<ArrayList<ContentBaseModel>>>

    @GET("v1/courses/{id}/students")
    fun students(@Path("id") courseId: Int): Single<DataResponse<ArrayList<StudentBaseModel>>>

    @GET("v1/courses/{id}/updates")
    fun updates(@Path("id") courseId: Int): Single<DataResponse<ArrayList<BatchItem>>>

    @GET("v1/store/addresses")
    fun addresses(): Single<DataResponse<ArrayList<ShipmentAddressModel>>>

    @POST("v1/store/addresses")
    fun addAddress(@Body body: AddShipmentAddressModel): Single<DataResponse<ShipmentAddressResponseModel>>

    @PUT("v1/store/addresses/{id}")
    fun updateAddress(@Path("id") id: Int, @Body body: AddShipmentAddressModel): Single<DataResponse<ShipmentAddressResponseModel>>

    @DELETE("v1/store/addresses/{id}")
    fun deleteAddress(@Path("id") id: Int): Single<DataResponse<ShipmentAddressResponseModel>>
}
