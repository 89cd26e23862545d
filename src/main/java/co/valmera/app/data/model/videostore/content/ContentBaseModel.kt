package co.valmera.app.data.model.videostore.content

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One item of a course's content (video, document, test ...), handed to the content and player
 * screens as a Serializable extra. The video limits use -1 for "no limit"; durations are milliseconds.
 */
class ContentBaseModel : Serializable {

    @SerializedName("id")
    var id: Int? = null

    @SerializedName("courseId")
    var courseId: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("url")
    var url: String? = null

    /** An AppConstants content type value. */
    @SerializedName("type")
    var type: Int? = null

    @SerializedName("sourceType")
    var sourceType: Int? = null

    /** True when [url] names a hosted video whose playable URL must be fetched first. */
    @SerializedName("host")
    var host: Boolean? = null

    /** Where playback stopped last time, in milliseconds. */
    @SerializedName("lastSeek")
    var lastSeek: Long? = null

    @SerializedName("videoMaxCount")
    var videoMaxCount: Int? = null

    @SerializedName("videoMaxDuration")
    var videoMaxDuration: Long? = null

    @SerializedName("videoDurationAvailable")
    var videoDurationAvailable: Long? = null
}
