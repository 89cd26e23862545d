/*
 * Binds each batch in the shared items list to a row showing its name and a pluralised
 * subject-and-students line, and forwards taps to OnBatchClickListener. updateBatches changes that
 * same list in place and redraws all rows.
 */
package co.valmera.app.ui.tutor.home.batches.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.mark.R

/** The rows of the tutor's batches list: name, subject and number of students; a tap opens the batch. */
class BatchesAdapter(
    private val items: ArrayList<BatchesListingModel.BatchNew>,
    private val listener: OnBatchClickListener,
) : RecyclerView.Adapter<BatchesAdapter.BatchViewHolder>() {

    interface OnBatchClickListener {
        fun onBatchClicked(batch: BatchesListingModel.BatchNew)
    }

    class BatchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_batch_name)
        val details: TextView = view.findViewById(R.id.tv_batch_details)
    }

    /** A refresh replaces the rows, a next page adds to them. */
    fun updateBatches(list: List<BatchesListingModel.BatchNew>?, isRefresh: Boolean) {
        // A refresh empties the list first; a null list adds nothing.
        if (isRefresh) items.clear()
        items.addAll(list.orEmpty())
        // Redraws every row, since the change may be a full replacement.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BatchViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_batch, parent, false))

    override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
        val batch = items[position]
        holder.name.text = batch.name
        // The student count both picks the plural form and fills in the text; for example, in
        // English 1 selects the singular form and 5 the plural. A null subject shows as empty.
        holder.details.text = holder.itemView.resources.getQuantityString(
            R.plurals.batch_subject_x_students, batch.studentsCount, batch.subjectName.orEmpty(), batch.studentsCount
        )
        // The listener is set on each bind with the batch now at this position, so recycled rows
        // report the right batch.
        holder.itemView.setOnClickListener { listener.onBatchClicked(batch) }
    }

    override fun getItemCount() = items.size
}
