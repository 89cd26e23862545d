/*
 * Holds the layout settings of a share template, parsed from JSON via Gson key names (the id comes
 * from "template_Id") and parcelled as fifteen strings. Nine fields are vars, so their text can be
 * replaced after parsing, while the rest stay fixed. AppSharingData embeds one instance inline
 * within its own parcel, after a presence flag.
 */
package co.valmera.app.ui.common.appSharability.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName as c_2

data class TemplateData(
    @c_2("template_Id") val templateId: String?,
    @c_2("bgImage") val bgImage: String?,
    @c_2("frontImage") val frontImage: String?,
    @c_2("type") val type: String?,
    @c_2("title1") var title1: String?,
    @c_2("title2") var title2: String?,
    @c_2("title3") var title3: String?,
    @c_2("title4") var title4: String?,
    @c_2("title5") var title5: String?,
    @c_2("title6") var title6: String?,
    @c_2("maxMarks") var maxMarks: String?,
    @c_2("titleColor") val titleColor: String?,
    @c_2("appName") var appName: String?,
    @c_2("footerSubtitle") val footerSubtitle: String?,
    @c_2("appIcon") var appIcon: String?
) : Parcelable {
    /**
     * Field order here must match writeToParcel one for one; because every field is a nullable
     * string, a swapped read silently exchanges values instead of failing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Writes only the field values, with no version or count, so any added field must be placed at
     * the same position in both this method and the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(templateId)
        parcel.writeString(bgImage)
        parcel.writeString(frontImage)
        parcel.writeString(type)
        parcel.writeString(title1)
        parcel.writeString(title2)
        parcel.writeString(title3)
        parcel.writeString(title4)
        parcel.writeString(title5)
        parcel.writeString(title6)
        parcel.writeString(maxMarks)
        parcel.writeString(titleColor)
        parcel.writeString(appName)
        parcel.writeString(footerSubtitle)
        parcel.writeString(appIcon)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TemplateData> {
        override fun createFromParcel(parcel: Parcel): TemplateData = TemplateData(parcel)
        override fun newArray(size: Int): Array<TemplateData?> = arrayOfNulls(size)
    }
}
