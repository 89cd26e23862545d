package co.valmera.app.data.model.chatV2

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A chat participant's rights in a conversation (ChatOption / YesNo values). */
@Parcelize
class Permissions(
    @SerializedName("canReply") var canReply: Int = 0,
    @SerializedName("isAdmin") var isAdmin: Int = 0,
) : Parcelable
