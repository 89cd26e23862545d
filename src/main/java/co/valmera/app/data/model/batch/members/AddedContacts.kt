package co.valmera.app.data.model.batch.members

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.StudentBaseModel
import com.google.gson.annotations.SerializedName

/** The backend's answer to added contacts: those already there, as students, and those it added. */
class AddedContacts(
    @SerializedName("existing") var existing: ArrayList<StudentBaseModel>? = null,
    @SerializedName("added") var added: ArrayList<NameId>? = null,
)
