/*
 * Pairs a message text with a recharge CTA, read from the "text" and "cta" keys.
 */
package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.dynamiccards.CTAModel
import com.google.gson.annotations.SerializedName

data class CreditsExhaustedMessage(
    @SerializedName("text")
    val text: String?,

    @SerializedName("cta")
    val rechargeCta: CTAModel?
)
