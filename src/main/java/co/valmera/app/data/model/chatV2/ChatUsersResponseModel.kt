/*
 * Models a reply that carries, under the data key, a list of chat users together with totalCount
 * and recipientAllowed.
 */
package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The field: targets put Expose and SerializedName on the backing field, which is where Gson reads
 * them.
 */
class ChatUsersResponseModel(@field:Expose @field:SerializedName("data") var data: ChatUsersResponse) : BaseResponseModel() {
    class ChatUsersResponse {
        @Expose
        @SerializedName("userList")
        var users: ArrayList<ChatUser> = ArrayList()

        @Expose
        @SerializedName("totalCount")
        var totalCount = -1

        @Expose
        @SerializedName("recipientAllowed")
        var recipientAllowed = -1
    }
}
