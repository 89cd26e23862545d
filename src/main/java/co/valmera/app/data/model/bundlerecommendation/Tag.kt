/*
 * Holds one tag read from JSON by Gson, which matches each key to the SerializedName on the
 * backing field. Every property is nullable, so any absent key leaves that property null.
 */
package co.valmera.app.data.model.bundlerecommendation

import com.google.gson.annotations.SerializedName

data class Tag(

	@field:SerializedName("value")
    val value: Int?,

	@field:SerializedName("text")
    val text: String?,

	@field:SerializedName("bgColor")
    val bgColor: String?,

	@field:SerializedName("iconUrl")
    val iconUrl: String?,

	@field:SerializedName("color")
    val color: String?,

	@field:SerializedName("bgTriangleColor")
    val bgTriangleColor: String?
)
