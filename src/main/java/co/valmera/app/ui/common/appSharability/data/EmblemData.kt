/*
 * Describes one call-to-action badge by icon, title and three colors, read from JSON and carried
 * through a Parcel as five strings in a fixed order.
 */
package co.valmera.app.ui.common.appSharability.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName as c_2

data class EmblemData(
    @c_2("icon") val icon: String?,
    @c_2("title") val title: String?,
    @c_2("textColor") val textColor: String?,
    @c_2("bgColor") val bgColor: String?,
    @c_2("borderColor") val borderColor: String?
) : Parcelable {
    /**
     * Reads the five strings in the order writeToParcel writes them; a null field travels as a
     * null string, so no presence flags are needed.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(icon)
        parcel.writeString(title)
        parcel.writeString(textColor)
        parcel.writeString(bgColor)
        parcel.writeString(borderColor)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<EmblemData> {
        override fun createFromParcel(parcel: Parcel): EmblemData = EmblemData(parcel)
        override fun newArray(size: Int): Array<EmblemData?> = arrayOfNulls(size)
    }
}
