package co.valmera.app.data.model.tabs

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.annotations.SerializedName

/** The home screen's data: its tabs and what the server sends with them. */
class BottomTabsResponse : BaseResponseModel() {
    @SerializedName("data")
    val data: Data? = null

    class Data(
        @SerializedName("tabs") val tabs: ArrayList<BottomTabs>? = null,
        @SerializedName("subscription") val subscription: FixedModel? = null,
        @SerializedName("toolbarItems") val toolbarItems: ArrayList<ToolbarItem>? = null,
        /** Apps that may not run while the organisation's videos play. */
        @SerializedName("blockedPackages") val blockedPackages: ArrayList<String>? = null,
        /** ChatOption.YES: the user is still to pick a chat category. */
        @SerializedName("showChatCategory") val showChatCategory: Int? = null,
        /** A milestone the user may share the app for. */
        @SerializedName("appSharing") val appSharing: AppSharingData? = null,
        /** A screen the server asks the app to open. */
        @SerializedName("deeplink") val deeplink: DeeplinkModel? = null,
        @SerializedName("organization") val organization: OrganizationDetails? = null,
        @SerializedName("isTutorPremium") val isTutorPremium: Int? = null,
    )
}
