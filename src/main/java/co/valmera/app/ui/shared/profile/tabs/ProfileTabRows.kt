package co.valmera.app.ui.shared.profile.tabs

import com.google.gson.annotations.SerializedName

/** What a list tab of a profile shows (rows), and for the batches tab the batches the user can be added to (others). */
class ProfileTabRows {
    @SerializedName("rows")
    var rows: ArrayList<Row> = ArrayList()

    @SerializedName("others")
    var others: ArrayList<Row> = ArrayList()

    class Row {
        @SerializedName("id")
        var id: Int = 0

        @SerializedName("code")
        var code: String? = null

        @SerializedName("title")
        var title: String? = null

        @SerializedName("subtitle")
        var subtitle: String? = null

        override fun toString() = if (subtitle.isNullOrEmpty()) title.orEmpty() else "$title\n$subtitle"
    }
}
