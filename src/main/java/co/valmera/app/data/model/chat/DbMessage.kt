package co.valmera.app.data.model.chat

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A chat message a notification brings: the chats page opens its conversation. */
@Parcelize
class DbMessage(
    @SerializedName("conversationId") val conversationId: String? = null,
    @SerializedName("text") val text: String? = null,
) : Parcelable
