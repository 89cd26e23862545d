package co.valmera.app.data.model.chatV2

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A chat conversation (a group's name and what its members may do, ChatOption values). */
@Parcelize
class Conversation(
    @SerializedName("id") var id: String? = null,
    @SerializedName("conversationName") var conversationName: String? = null,
    @SerializedName("permissions") var permissions: Permissions? = null,
) : Parcelable {

    @Parcelize
    class Permissions(
        @SerializedName("canDeleteMembers") var canDeleteMembers: Int = 0,
        @SerializedName("canTurnOffReply") var canTurnOffReply: Int = 0,
    ) : Parcelable
}
