/*
 * One selectable recipient option, with a display name, an integer value and a type, read from
 * JSON and passed between screens as a Parcelable. isSelected holds the pick state. It has no JSON
 * annotations, yet it is still written to and read from the parcel.
 */
package co.valmera.app.data.model.notifications

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RecipientModel() : Parcelable {
    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("value")
    @Expose
    var value: Int = 0

    @SerializedName("type")
    @Expose
    var type: String? = null

    var isSelected: Boolean = false

    /**
     * Builds an option in code; type stays null and isSelected stays false.
     */
    constructor(name: String, value: Int) : this() {
        this.name = name
        this.value = value
    }

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        value = parcel.readInt()
        type = parcel.readString()
        // A Boolean is stored as one byte: true as 1, false as 0. On reading, any nonzero byte
        // counts as true.
        isSelected = parcel.readByte() != 0.toByte()
    }


    /**
     * The write order must match the parcel constructor's read order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(value)
        parcel.writeString(type)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecipientModel> {
        override fun createFromParcel(parcel: Parcel): RecipientModel {
            return RecipientModel(parcel)
        }

        override fun newArray(size: Int): Array<RecipientModel?> {
            return arrayOfNulls(size)
        }
    }


}
