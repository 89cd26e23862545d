package co.valmera.app.data.model.batch.settings

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.UserBaseModel
import com.google.gson.annotations.SerializedName

/** A batch's settings (GET v1/batches/{id}/settings): who owns and co-owns it, and its subjects. */
class BatchSettingsModel {
    class BatchSettings(
        @SerializedName("owner") val owner: List<UserBaseModel> = emptyList(),
        @SerializedName("batchCoownerSettings") val batchCoownerSettings: List<Coowner> = emptyList(),
        @SerializedName("subjects") val subjects: ArrayList<NameId> = ArrayList(),
        /** Whether the organisation's plan has online tests (ChatOption value). */
        @SerializedName("isOnlineTestAllowed") val isOnlineTestAllowed: Int = 0,
    )

    /** A co-owner of the batch; [type] says what they co-own (e.g. "BATCH"). */
    class Coowner(
        @SerializedName("userId") val userId: Int = 0,
        @SerializedName("type") val type: String = "",
    )
}
