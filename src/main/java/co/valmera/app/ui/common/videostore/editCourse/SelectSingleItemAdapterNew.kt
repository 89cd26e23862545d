/*
 * Shows categories as tappable text rows and passes a tapped row's itemId to the listener. When
 * showSelected is set, items marked isSelected get a check mark at the right. The adapter never
 * changes isSelected itself, so the marks change only when the caller updates items and notifies
 * the adapter.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.mark.R

/**
 * A one-tap list of categories: tapping a row hands its id to the listener. With [showSelected] the
 * items marked selected carry a check mark.
 */
class SelectSingleItemAdapterNew(
    private val context: Context,
    private val items: ArrayList<CategoryResponseModel.CategoryResponse>,
    private val showSelected: Boolean,
    private val listener: OnItemSelectListener
) : RecyclerView.Adapter<SelectSingleItemAdapterNew.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_select_single, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // 0 means no drawable, which clears a check left by a recycled row.
        val check = if (showSelected && item.isSelected) R.drawable.ic_check_circle else 0
        holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, check, 0)
        // The item is captured at bind time.
        holder.name.setOnClickListener { listener.onItemSelected(item.itemId) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_item_name)
    }

    interface OnItemSelectListener {
        /**
         * The id may be null, as the item's itemId is passed on unchecked.
         */
        fun onItemSelected(id: String?)
    }
}
