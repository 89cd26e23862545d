package co.valmera.app.data.model.studentprofile

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** A profile: its user, its tabs in order, and whether the viewer may edit it (YesNo value). */
class TabsResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: TabsResponse? = null

    class TabsResponse {
        @SerializedName("metaData")
        var metaData: MetaData = MetaData()

        @SerializedName("tabs")
        var tabs: List<Tab> = ArrayList()

        @SerializedName("canEdit")
        var canEdit: Int = 0
    }
}
