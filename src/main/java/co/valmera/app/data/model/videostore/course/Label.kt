/*
 * Holds nine label fields that Gson fills from JSON and that Android passes between components as
 * a Parcelable. A parcel carries no field names, so writeToParcel and CREATOR.createFromParcel
 * must handle the fields in the same order.
 */
package co.valmera.app.data.model.videostore.course

import android.os.Parcel
import android.os.Parcelable

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and a missing
 * JSON key keeps its default: value stays -1f and text stays an empty string. iconUrl is filled
 * from either the "iconUrl" or the "icon" key.
 */
data class Label(
    @Expose
    @SerializedName("value")
    var value: Float = -1f,

    @Expose
    @SerializedName("text")
    var text: String? = "",

    @Expose
    @SerializedName("bgColor")
    var bgColor: String? = "",

    @Expose
    @SerializedName("color")
    var color: String? = "",

    @Expose
    @SerializedName(value = "iconUrl", alternate = ["icon"])
    var iconUrl: String? = "",

    @Expose
    @SerializedName("deeplink")
    var deeplink: DeeplinkModel? = null,

    @Expose
    @SerializedName("subHeader")
    var subHeader: String? = null,

    @Expose
    @SerializedName("header")
    var header: String? = null,

    @Expose
    @SerializedName("subText")
    var subText: String? = null

) : Serializable, Parcelable {

    /**
     * Writes the fields in constructor order. createFromParcel reads them back by position, so
     * adding, removing or moving a field here without the same change there shifts every later
     * value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(value)
        parcel.writeString(text)
        parcel.writeString(bgColor)
        parcel.writeString(color)
        parcel.writeString(iconUrl)
        // A null deeplink is written as a null marker and comes back as null from readParcelable.
        parcel.writeParcelable(deeplink, flags)
        parcel.writeString(subHeader)
        parcel.writeString(header)
        parcel.writeString(subText)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Label> {
        override fun createFromParcel(parcel: Parcel): Label {
            // Reads in exactly the writeToParcel order. Label's class loader is used to find the
            // DeeplinkModel class while unparcelling.
            return Label(
                parcel.readFloat(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readParcelable(Label::class.java.classLoader),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Android calls this to allocate typed Label arrays when unparcelling them.
         */
        override fun newArray(size: Int): Array<Label?> {
            return arrayOfNulls(size)
        }
    }
}
