/*
 * A message as parsed from JSON; the list's ArrayAdapter shows each one through toString.
 */
package co.valmera.app.ui.common.chat.chatwindow

import com.google.gson.annotations.SerializedName

/** One message of a conversation. */
class ChatWindowMessage(
    @SerializedName("senderName") val senderName: String? = null,
    @SerializedName("text") val text: String? = null,
) {
    override fun toString() = "$senderName: $text"
}
