package co.valmera.app.data.model.login_signup_otp

import com.google.gson.annotations.SerializedName

/** The organisation whose app this is, as the backend describes it. */
class OrganizationDetails {
    @SerializedName("name")
    var orgName: String? = null

    @SerializedName("orgCode")
    var orgCode: String? = null

    @SerializedName("appIconUrl")
    var appIconUrl: String? = null
}
