/*
 * Holds the content for one share action, parsed from JSON through Gson key annotations and passed
 * between Android components as a Parcelable. Seven strings are written first. Then come four
 * nested objects, a TemplateData, three EmblemData and a CleverTapEventData, and each is preceded
 * by an int flag that is 0 for null and 1 for present, followed by that object's own fields
 * inline. The Parcel constructor reads in exactly the order writeToParcel writes, so both must
 * change together.
 */
package co.valmera.app.ui.common.appSharability.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName as c_2

data class AppSharingData(
    @c_2("milestoneId") val milestoneId: String?,
    @c_2("imageUrl") val imageUrl: String?,
    @c_2("imageSize") val imageSize: String?,
    @c_2("footerTextColor") val footerTextColor: String?,
    @c_2("title") val title: String?,
    @c_2("subTitle") val subTitle: String?,
    @c_2("shareText") var sharingText: String?,
    @c_2("templateType") val templateType: TemplateData?,
    @c_2("cta1") val cta1: EmblemData?,
    @c_2("cta2") val cta2: EmblemData?,
    @c_2("cta3") val cta3: EmblemData?,
    var cleverTapEventData: CleverTapEventData?
) : Parcelable {
    /**
     * Rebuilds an instance from a parcel, with arguments in the same order as writeToParcel. Each
     * nested object is built only when its flag is nonzero, so a null cta2 reads just its 0 flag
     * and leaves the next int for cta3's flag.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else TemplateData(parcel),
        if (parcel.readInt() == 0) null else EmblemData(parcel),
        if (parcel.readInt() == 0) null else EmblemData(parcel),
        if (parcel.readInt() == 0) null else EmblemData(parcel),
        if (parcel.readInt() == 0) null else CleverTapEventData(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(milestoneId)
        parcel.writeString(imageUrl)
        parcel.writeString(imageSize)
        parcel.writeString(footerTextColor)
        parcel.writeString(title)
        parcel.writeString(subTitle)
        parcel.writeString(sharingText)
        if (templateType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            templateType.writeToParcel(parcel, flags)
        }
        if (cta1 == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            cta1.writeToParcel(parcel, flags)
        }
        if (cta2 == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            cta2.writeToParcel(parcel, flags)
        }
        if (cta3 == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            cta3.writeToParcel(parcel, flags)
        }
        // Copied into a local because cleverTapEventData is a var, so Kotlin cannot smart-cast the
        // property to non-null for the call below.
        val cleverTapEventData = this.cleverTapEventData
        if (cleverTapEventData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            cleverTapEventData.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AppSharingData> {
        override fun createFromParcel(parcel: Parcel): AppSharingData = AppSharingData(parcel)
        override fun newArray(size: Int): Array<AppSharingData?> = arrayOfNulls(size)
    }

}
