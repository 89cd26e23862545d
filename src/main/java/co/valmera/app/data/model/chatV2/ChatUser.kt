/*
 * Describes one chat participant that Gson fills from JSON and that can be written to and rebuilt
 * from an Android Parcel. A Parcel is read back in sequence, so writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order. CREATOR sends all unparcelling
 * through that constructor. In the Selectable overrides, userId serves as the item id and name as
 * the item name, while a private isSelected flag holds the selection state.
 */
package co.valmera.app.data.model.chatV2

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.ui.base.Selectable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ChatUser() : Selectable, Serializable {
    @Expose
    @SerializedName("userId")
    var userId = -1

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("imageUrl")
    var imageUrl: String? = "https://images.example/wp-content/uploads/2019/01/yorum-icon-avatar-300x300.png"

    @Expose
    @SerializedName("label")
    var label: String? = null

    @Expose
    @SerializedName("userType")
    var userType = -1

    @Expose
    @SerializedName("_conversationId")
    var conversationId: String? = null

    @Expose
    @SerializedName("subName")
    var subName: String? = ""

    @Expose
    @SerializedName("permissions")
    var permissions: Permissions? = null

    @Expose
    @SerializedName("isAdded")
    var isAdded = false

    /**
     * Has no Expose or SerializedName annotation. It changes only through setIsSelected or
     * unparcelling, and writeToParcel includes it.
     */
    private var isSelected = false

    constructor(parcel: Parcel) : this() {
        userId = parcel.readInt()
        name = parcel.readString()
        imageUrl = parcel.readString()
        label = parcel.readString()
        userType = parcel.readInt()
        conversationId = parcel.readString()
        subName = parcel.readString()
        permissions = parcel.readParcelable(Permissions::class.java.classLoader)
        // Each boolean travels as one byte, 1 for true and 0 for false. Any nonzero byte reads
        // back as true.
        isAdded = parcel.readByte() != 0.toByte()
        isSelected = parcel.readByte() != 0.toByte()
    }

    override fun getItemId(): String {
        return userId.toString()
    }

    override fun getItemName(): String? {
        return name
    }

    override fun isSelected(): Boolean {
        return isSelected
    }

    override fun setIsSelected(isSelected: Boolean) {
        this.isSelected = isSelected
    }

    fun setItemId(itemId: String) {
        // Parses the text with toInt, so "42" sets userId to 42, while non-numeric text throws
        // NumberFormatException.
        userId = itemId.toInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(userId)
        parcel.writeString(name)
        parcel.writeString(imageUrl)
        parcel.writeString(label)
        parcel.writeInt(userType)
        parcel.writeString(conversationId)
        parcel.writeString(subName)
        parcel.writeParcelable(permissions, flags)
        parcel.writeByte(if (isAdded) 1 else 0)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChatUser> {
        override fun createFromParcel(parcel: Parcel): ChatUser {
            return ChatUser(parcel)
        }

        override fun newArray(size: Int): Array<ChatUser?> {
            return arrayOfNulls(size)
        }
    }
}
