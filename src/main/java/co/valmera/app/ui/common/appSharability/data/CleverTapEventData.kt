/*
 * Carries a feature name and an optional map of event attributes, and flattens them into a Parcel
 * as a string, a presence flag, an entry count and then alternating key strings and values.
 */
package co.valmera.app.ui.common.appSharability.data

import android.os.Parcel
import android.os.Parcelable

data class CleverTapEventData(
    val featureName: String?,
    val dataMap: Map<String?, Any?>?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0) null else {
            // A LinkedHashMap returns entries in the order written; for a map of "screen" to
            // "home" the parcel holds the name, 1, 1, "screen", "home".
            val map = LinkedHashMap<String?, Any?>()
            for (i in 0 until parcel.readInt()) map[parcel.readString()] = parcel.readValue(CleverTapEventData::class.java.classLoader)
            map
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(featureName)
        if (dataMap == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(dataMap.size)
            for (entry in dataMap.entries) {
                parcel.writeString(entry.key)
                parcel.writeValue(entry.value)
            }
        }
    }
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CleverTapEventData> {
        override fun createFromParcel(parcel: Parcel): CleverTapEventData = CleverTapEventData(parcel)
        override fun newArray(size: Int): Array<CleverTapEventData?> = arrayOfNulls(size)
    }
}
