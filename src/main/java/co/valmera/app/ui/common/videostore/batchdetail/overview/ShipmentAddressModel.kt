package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A saved shipping address of the user (the same keys AddShipmentAddressModel sends, with its id). */
@Parcelize
class ShipmentAddressModel(
    @SerializedName("id") var id: Int? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("address1") var address1: String? = null,
    @SerializedName("address2") var address2: String? = null,
    @SerializedName("landmark") var landmark: String? = null,
    @SerializedName("city") var city: String? = null,
    @SerializedName("state") var state: String? = null,
    @SerializedName("pinCode") var pincode: Int? = null,
    @SerializedName("mobile") var mobileNumber: String? = null,
    @SerializedName("isDefault") var isDefault: Int? = null
) : Parcelable

/** The answer to saving or deleting an address: the server's message and the address. */
class ShipmentAddressResponseModel {
    @SerializedName("message")
    var message: String? = null

    @SerializedName("address")
    var address: ShipmentAddressModel? = null

    val shipmentAddress: ShipmentAddressModel? get() = address
}
