package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** One page of a group's participants and their total count (-1 when not sent). */
class ParticipantsResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var participantsResponse: ParticipantsResponse? = null

    class ParticipantsResponse {
        @SerializedName("participants")
        var participantList: ArrayList<ChatUser>? = null

        @SerializedName("totalCount")
        var totalCount: Int = -1
    }
}
