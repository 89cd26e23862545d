/*
 * Models the data.withAuth.storeTabs part of the response. An outer TabsWithAuth holds a nested
 * class of the same name, and that nested class carries the tab list. Both levels read and write a
 * Parcel with their own CREATOR, and the outer level hands the inner one to writeParcelable and
 * readParcelable.
 */
package co.valmera.app.data.model.dynamicStore

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TabsWithAuth() : Parcelable {

    constructor(parcel: Parcel) : this() {
        withAuth = parcel.readParcelable(TabsWithAuth::class.java.classLoader)
    }

    // Inside this class, TabsWithAuth refers to the nested class below
    @Expose
    @SerializedName("withAuth")
    var withAuth: TabsWithAuth? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(withAuth, flags)

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fully qualified names point this creator at the outer class, because inside this body the
     * bare name means the nested class.
     */
    companion object CREATOR : Parcelable.Creator<co.valmera.app.data.model.dynamicStore.TabsWithAuth> {
        override fun createFromParcel(parcel: Parcel): co.valmera.app.data.model.dynamicStore.TabsWithAuth {
            return co.valmera.app.data.model.dynamicStore.TabsWithAuth(parcel)
        }

        override fun newArray(size: Int): Array<co.valmera.app.data.model.dynamicStore.TabsWithAuth?> {
            return arrayOfNulls(size)
        }
    }

    class TabsWithAuth() : Parcelable {

        constructor(parcel: Parcel) : this() {
            // Replaces the default empty list with the list read from the Parcel, using
            // DynamicStoreTabsModel's CREATOR for each element. If a null list was written, this
            // gives null.
            storeTabs = parcel.createTypedArrayList(DynamicStoreTabsModel)
        }

        @Expose
        @SerializedName("storeTabs")
        var storeTabs: ArrayList<DynamicStoreTabsModel>? = ArrayList()

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Writes the element count and then each tab through its own writeToParcel, which is
            // the layout createTypedArrayList expects.
            parcel.writeTypedList(storeTabs)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<TabsWithAuth> {
            override fun createFromParcel(parcel: Parcel): TabsWithAuth {
                return TabsWithAuth(parcel)
            }

            override fun newArray(size: Int): Array<TabsWithAuth?> {
                return arrayOfNulls(size)
            }
        }
    }

}
