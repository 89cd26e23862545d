/*
 * Holds one shipment address so that Gson can map it to and from JSON by its serialized names and
 * so that it can be passed through a Parcel. writeToParcel and the Parcel constructor must keep
 * the same field order. CREATOR rebuilds an instance through that constructor.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AddShipmentAddressModel(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("address1")
    var address1: String? = null,
    @SerializedName("address2")
    var address2: String? = null,
    @SerializedName("landmark")
    var landmark: String? = null,
    @SerializedName("city")
    var city: String? = null,
    @SerializedName("state")
    var state: String? = null,
    @SerializedName("pinCode")
    var pincode: Int? = -1,
    @SerializedName("mobile")
    var mobileNumber: String? = null,
    @SerializedName("isDefault")
    var isDefault: Int? = -1
) : Parcelable {
    // Nullable ints are stored as a presence flag followed by the value
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    ) {
    }

    /**
     * The write order must match the read order in the Parcel constructor exactly. If one side
     * changes without the other, every field after the change is read from the wrong slot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(address1)
        parcel.writeString(address2)
        parcel.writeString(landmark)
        parcel.writeString(city)
        parcel.writeString(state)
        // Copying the var into a local lets the null check smart-cast it to Int. For example,
        // 560001 is written as 1 then 560001, while null is written as a single 0 and no value
        // follows.
        val pincode = this.pincode
        if (pincode == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(pincode)
        }
        parcel.writeString(mobileNumber)
        val isDefault = this.isDefault
        if (isDefault == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(isDefault)
        }
    }

    /**
     * Returns 0 because none of the fields is a special object such as a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AddShipmentAddressModel> {
        override fun createFromParcel(parcel: Parcel): AddShipmentAddressModel {
            return AddShipmentAddressModel(parcel)
        }

        override fun newArray(size: Int): Array<AddShipmentAddressModel?> {
            return arrayOfNulls(size)
        }
    }
}
