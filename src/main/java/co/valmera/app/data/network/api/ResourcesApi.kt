/*
 * Declares the Retrofit calls behind the study-material and video screens, each returning an
 * RxJava Single. The two listings are paged and narrowed the same way, but studyMaterial names the
 * batch by numeric batchId and resources by batchCode. Most folder, attachment and video writes
 * answer with the affected item wrapped in DataResponse; addVideo instead answers with share data.
 */
package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.freeresources.FolderModel
import co.valmera.app.data.model.freeresources.MultilevelFolderResponse
import co.valmera.app.data.model.freeresources.StudyMaterialModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.resources.FreeResourceV2ApiModel
import co.valmera.app.data.model.resources.ResourceItem
import co.valmera.app.data.model.resources.YoutubeItem
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Study material and videos, free (no batch) or a batch's: folder pages, folders, files, the batch's link,
 * videos, tags and the YouTube link check.
 */
interface ResourcesApi {
    /**
     * folderId and page are plain Ints and are always sent; Retrofit leaves the nullable tagIds,
     * search and sortBy out of the URL when they are null. The reply is parsed whole, not through
     * DataResponse.
     */
    @GET("v1/study-material")
    fun studyMaterial(
        @Query("batchId") batchId: Int, @Query("folderId") folderId: Int, @Query("tagIds") tagIds: String?,
        @Query("search") search: String?, @Query("sortBy") sortBy: String?, @Query("page") page: Int
    ): Single<MultilevelFolderResponse>

    /**
     * Same filters and paging as studyMaterial; a null batchCode drops that query parameter, as
     * with the other nullable ones.
     */
    @GET("v1/resources")
    fun resources(
        @Query("batchCode") batchCode: String?, @Query("folderId") folderId: Int, @Query("tagIds") tagIds: String?,
        @Query("search") search: String?, @Query("sortBy") sortBy: String?, @Query("page") page: Int
    ): Single<FreeResourceV2ApiModel>

    /** {kind: "material"|"video", name, parentId, batchId or batchCode, tagIds: "1,2"} */
    @POST("v1/folders")
    fun createFolder(@Body body: JsonObject): Single<DataResponse<FolderModel>>

    /** {name, tagIds} */
    @PUT("v1/folders/{id}")
    fun updateFolder(@Path("id") id: Int, @Body body: JsonObject): Single<DataResponse<FolderModel>>

    /**
     * Deletion answers with the removed folder's FolderModel, the type createFolder and
     * updateFolder also return.
     */
    @DELETE("v1/folders/{id}")
    fun deleteFolder(@Path("id") id: Int): Single<DataResponse<FolderModel>>

    /** {folderId, batchId, attachments: [{url, fileName}]} */
    @POST("v1/study-material/attachments")
    fun addAttachments(@Body body: JsonObject): Single<DataResponse<List<Attachment>>>

    /** {fileName} */
    @PUT("v1/study-material/attachments/{id}")
    fun renameAttachment(@Path("id") id: Int, @Body body: JsonObject): Single<DataResponse<Attachment>>

    /**
     * Takes the attachment's own id, the same one renameAttachment uses.
     */
    @DELETE("v1/study-material/attachments/{id}")
    fun deleteAttachment(@Path("id") id: Int): Single<DataResponse<Attachment>>

    /** {url (empty: remove), isEdit} */
    @PUT("v1/batches/{batchCode}/study-material-link")
    fun updateStudyMaterialLink(@Path("batchCode") batchCode: String, @Body body: JsonObject): Single<DataResponse<StudyMaterialModel>>

    /**
     * A null batchCode is left out of the query.
     */
    @GET("v1/resources/tags")
    fun tags(@Query("batchCode") batchCode: String?): Single<DataResponse<ArrayList<NameId>>>

    /** {name, batchCode} */
    @POST("v1/resources/tags")
    fun addTag(@Body body: JsonObject): Single<DataResponse<NameId>>

    /**
     * Retrofit URL-encodes videoId before placing it in the path.
     */
    @GET("v1/resources/youtube/{videoId}")
    fun youtubeVideo(@Path("videoId") videoId: String): Single<DataResponse<YoutubeItem>>

    /** {link, title, tagIds, batchCode, folderId}; answers the new video's share card. */
    @POST("v1/resources/videos")
    fun addVideo(@Body body: JsonObject): Single<DataResponse<AppSharingData>>

    /** {title} */
    @PUT("v1/resources/videos/{id}")
    fun renameVideo(@Path("id") id: Int, @Body body: JsonObject): Single<DataResponse<ResourceItem>>

    /** {isHidden} */
    @PUT("v1/resources/videos/{id}/status")
    fun updateVideoStatus(@Path("id") id: Int, @Body body: JsonObject): Single<DataResponse<ResourceItem>>

    /**
     * renameVideo, updateVideoStatus and deleteVideo address the same video id and each answer
     * with a ResourceItem.
     */
    @DELETE("v1/resources/videos/{id}")
    fun deleteVideo(@Path("id") id: Int): Single<DataResponse<ResourceItem>>
}
