package co.valmera.app.data.model.batch.overview

import com.google.gson.annotations.SerializedName

/** One entry of a batch tab's list (homework, a test, a live video): its title and date. */
class BatchItem(
    @SerializedName("id") var id: Int = 0,
    @SerializedName(value = "title", alternate = ["name"]) var title: String? = null,
    @SerializedName(value = "date", alternate = ["dueDate"]) var date: String? = null,
)
