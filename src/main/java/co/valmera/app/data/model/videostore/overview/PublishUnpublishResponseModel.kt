/*
 * Response wrapper in which "data" becomes a PublishModel: an integer isOpenModal plus a
 * PublishedStatus of six integers. The name publishUnpublishModel is used at both levels, so
 * response.publishUnpublishModel?.publishUnpublishModel reaches the PublishedStatus.
 */
package co.valmera.app.data.model.videostore.overview

import co.valmera.app.data.model.base.BaseResponseModel

import com.google.gson.annotations.SerializedName

class PublishUnpublishResponseModel : BaseResponseModel() {

    @SerializedName("data")
    var publishUnpublishModel: PublishModel? = null

    /**
     * Both nested types are inner, so each instance holds a reference to an enclosing
     * PublishUnpublishResponseModel, and Kotlin code can create one only through such an instance.
     */
    inner class PublishModel(
        @SerializedName("publishedStatus")
        val publishUnpublishModel: PublishedStatus,

        @SerializedName("isOpenModal")
        val isOpenModal: Int? = -1
    )

    inner class PublishedStatus(
        @SerializedName("fieldCount")
        val fieldCount: Int? = -1,

        @SerializedName("affectedRows")
        val affectedRows: Int? = -1,

        @SerializedName("insertId")
        val insertId: Int? = -1,

        @SerializedName("warningStatus")
        val warningStatus: Int? = -1,

        @SerializedName("serverStatus")
        val serverStatus: Int? = -1,

        @SerializedName("changedRows")
        val changedRows: Int? = -1

    )
}
