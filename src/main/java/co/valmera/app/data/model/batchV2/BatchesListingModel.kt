package co.valmera.app.data.model.batchV2

import com.google.gson.annotations.SerializedName

/** A page of a tutor's batches (all or archived) with the counts the batches screen shows. */
class BatchesListingModel {

    class TotalBatchesNew(
        @SerializedName("batchList") var batchList: List<BatchNew>? = null,
        @SerializedName("archivedBatchesCount") var archivedBatchesCount: Int? = null,
        @SerializedName("totalBatchesCount") var totalBatchesCount: Int? = null,
        /** Whether more pages follow this one. */
        @SerializedName("hasMore") var hasMore: Boolean = false,
    )

    class BatchNew(
        @SerializedName("batchId") var batchId: Int = 0,
        @SerializedName("batchCode") var batchCode: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("subjectName") var subjectName: String? = null,
        @SerializedName("studentsCount") var studentsCount: Int = 0,
    )
}
