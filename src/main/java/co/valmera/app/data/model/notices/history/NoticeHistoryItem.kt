package co.valmera.app.data.model.notices.history

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * One announcement of a batch or course, as the announcements list shows it and hands it to the
 * preview screen ("param_notice_item"), which edits or deletes it by id.
 */
@Parcelize
class NoticeHistoryItem(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("title") var title: String? = null,
    @SerializedName("description") var description: String? = null,
) : Parcelable
