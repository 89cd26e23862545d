/*
 * Wraps the store-tabs GraphQL response as a Parcelable. The payload sits under data, and the
 * Parcel round trip carries only that one field.
 */
package co.valmera.app.data.model.dynamicStore

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.GraphQLBaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FetchStoreTabsResponseModel() : GraphQLBaseResponseModel() , Parcelable {

    constructor(parcel: Parcel) : this() {
        // Here TabsWithAuth means the top-level class, whose withAuth holds the list of tabs. Its
        // class loader lets the Parcel find that class's CREATOR.
        data = parcel.readParcelable(TabsWithAuth::class.java.classLoader)
    }

    @Expose
    @SerializedName("data")
    var data: TabsWithAuth? = null

    /**
     * Writes the single field that the Parcel constructor reads back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(data, flags)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FetchStoreTabsResponseModel> {
        override fun createFromParcel(parcel: Parcel): FetchStoreTabsResponseModel {
            return FetchStoreTabsResponseModel(parcel)
        }

        override fun newArray(size: Int): Array<FetchStoreTabsResponseModel?> {
            return arrayOfNulls(size)
        }
    }

}
