package co.valmera.app.data.model.resources

import com.google.gson.annotations.SerializedName

/** A YouTube video's details as a link check answers them (the YouTube data API's shape). */
class YoutubeItem {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("snippet")
    var snippet: Snippet = Snippet()

    @SerializedName("contentDetails")
    var contentDetails: ContentDetails = ContentDetails()

    class Snippet {
        @SerializedName("title")
        var title: String = ""

        @SerializedName("liveBroadcastContent")
        var liveBroadcastContent: String? = null

        @SerializedName("thumbnails")
        var thumbnails: Thumbnails = Thumbnails()
    }

    class Thumbnails {
        @SerializedName("medium")
        var mediumVal: Thumbnail = Thumbnail()
    }

    class Thumbnail {
        @SerializedName("url")
        var url: String? = null
    }

    /** [duration] in ISO 8601, e.g. PT4M13S. */
    class ContentDetails {
        @SerializedName("duration")
        var duration: String? = null
    }

    /** The snippet's liveBroadcastContent values. */
    enum class LIVE_VIDEO_OPTIONS(val value: String) {
        LIVE("live")
    }
}
