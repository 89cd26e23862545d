/*
 * Describes one store tab as it comes from JSON through Gson and as it is passed between Android
 * components in a Parcel. Gson fills the fields by their serialized names. writeToParcel and the
 * Parcel constructor must move the same ten fields in the same order, because a Parcel is read
 * back by position and not by name.
 */
package co.valmera.app.data.model.dynamicStore

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DynamicStoreTabsModel() : Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field on
     * one side only makes every later read pick up the wrong value.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        cacheKey = parcel.readString()
        query = parcel.readString()
        tabCategoryId = parcel.readString()
        // The boolean travels as a byte: writeToParcel stores 1 or 0, and any nonzero byte reads
        // back as true.
        showSearch = parcel.readByte() != 0.toByte()
        filterQuery = parcel.readString()
        tabType = parcel.readString()
        order = parcel.readString()
        slug = parcel.readString()
        deeplink = parcel.readString()
    }

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("cacheKey")
    var cacheKey: String? = null

    @Expose
    @SerializedName("query")
    var query: String? = null

    /**
     * The JSON key refTabCategoryId differs from the property name, so renaming the property
     * leaves the mapping unchanged.
     */
    @Expose
    @SerializedName("refTabCategoryId")
    var tabCategoryId: String? = null

    @Expose
    @SerializedName("hasSearchComponent")
    var showSearch: Boolean = false

    @Expose
    @SerializedName("filterQuery")
    var filterQuery: String? = null

    @Expose
    @SerializedName("tabType")
    var tabType: String? = null

    @Expose
    @SerializedName("order")
    var order: String? = null

    @Expose
    @SerializedName("slug")
    var slug: String? = null

    @Expose
    @SerializedName("deeplink")
    var deeplink: String? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(cacheKey)
        parcel.writeString(query)
        parcel.writeString(tabCategoryId)
        parcel.writeByte(if (showSearch) 1 else 0)
        parcel.writeString(filterQuery)
        parcel.writeString(tabType)
        parcel.writeString(order)
        parcel.writeString(slug)
        parcel.writeString(deeplink)

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this object as the class's CREATOR when it rebuilds instances, including when
     * DynamicStoreTabsModel is passed to createTypedArrayList.
     */
    companion object CREATOR : Parcelable.Creator<DynamicStoreTabsModel> {
        override fun createFromParcel(parcel: Parcel): DynamicStoreTabsModel {
            return DynamicStoreTabsModel(parcel)
        }

        override fun newArray(size: Int): Array<DynamicStoreTabsModel?> {
            return arrayOfNulls(size)
        }
    }

}
