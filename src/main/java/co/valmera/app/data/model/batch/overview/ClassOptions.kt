package co.valmera.app.data.model.batch.overview

import co.valmera.app.data.model.base.NameId
import com.google.gson.annotations.SerializedName

/** The subjects and faculties a class of a batch may have. */
class ClassOptions(
    @SerializedName("subjects") var subjects: ArrayList<NameId>? = null,
    @SerializedName("faculties") var faculties: ArrayList<NameId>? = null,
)
