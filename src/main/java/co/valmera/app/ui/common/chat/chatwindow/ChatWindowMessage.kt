package co.valmera.app.ui.common.chat.chatwindow

import com.google.gson.annotations.SerializedName

/** A conversation as the backend answers it: its id. */
class ChatWindowConversation(@SerializedName("id") val id: String? = null)

/** One message of a conversation. */
class ChatWindowMessage(
    @SerializedName("senderName") val senderName: String? = null,
    @SerializedName("text") val text: String? = null,
) {
    override fun toString() = "$senderName: $text"
}
