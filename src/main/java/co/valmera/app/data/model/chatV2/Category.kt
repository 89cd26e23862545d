/*
 * Describes a chat category built on NameId, adding a hasSubCategory flag that starts at the NO
 * chat option value until JSON supplies one.
 */
package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.base.NameId
import app.ui.date.AppConstants
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Category : NameId() {
    @Expose
    @SerializedName("hasSubCategory")
    var hasSubCategory = AppConstants.ChatOption.NO.value

    /**
     * Returns only the inherited id as text, so string templates and logging show the id rather
     * than the name.
     */
    override fun toString(): String {
        return id.toString()
    }
}
