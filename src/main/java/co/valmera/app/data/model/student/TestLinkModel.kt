package co.valmera.app.data.model.student

import com.google.gson.annotations.SerializedName

/** How a student opens a test (GET v1/tests/{id}/link). */
class TestLinkModel {
    /** The test's page, its kind (OnlineTestType), whether it runs in the app (ChatOption) and its CMS ids. */
    class TestLink(
        @SerializedName("onlineTestType") val onlineTestType: Int = 0,
        @SerializedName("url") val url: String? = null,
        @get:JvmName("getIsNative") @SerializedName("isNative") val isNative: Int? = null,
        @SerializedName("testId") val testId: Int = 0,
        @SerializedName("cmsAccessToken") val cmsAccessToken: String? = null,
    )
}
