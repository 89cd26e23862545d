/*
 * Binds one checkbox per Selectable and writes each tick back into the item. Without multiSelect,
 * a tick also unticks the other selected items and rebinds their rows. Every change is reported to
 * the listener: deselections first, then the selection, then onItemChecked.
 */
package co.valmera.app.ui.common.utils.multiitemselector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.base.Selectable
import co.valmera.mark.R

/** A checkbox per item, ticked as the item is selected; ticks are told to the [SelectionListener]. */
class SelectMultiItemAdapter(
    private val items: List<Selectable>,
    private val multiSelect: Boolean
) : RecyclerView.Adapter<SelectMultiItemAdapter.ViewHolder>() {

    var listener: SelectionListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_select_multi, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The listener is removed before isChecked is set. Otherwise a recycled checkbox's old
        // listener would fire for the new item's state.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.text = item.itemName
        holder.check.isChecked = item.isSelected
        holder.check.setOnCheckedChangeListener { _, checked -> onChecked(item, checked) }
    }

    /** Without [multiSelect], ticking an item unticks the others. */
    private fun onChecked(item: Selectable, checked: Boolean) {
        item.setIsSelected(checked)
        if (checked && !multiSelect) {
            // Items are compared by identity, so only the ticked item itself is kept. Each other
            // item that was selected is cleared, reported, and its row rebound.
            items.filter { it !== item && it.isSelected }.forEach {
                it.setIsSelected(false)
                listener?.onItemDeselected(it)
                // The rebind goes through onBindViewHolder, which detaches the listener first, so
                // the untick does not call onChecked again.
                notifyItemChanged(items.indexOf(it))
            }
        }
        // An untick reports only onItemDeselected and onItemChecked, with no change to other
        // items.
        if (checked) listener?.onItemSelected(item) else listener?.onItemDeselected(item)
        listener?.onItemChecked(item, checked)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.cb_select_item)
    }

    interface SelectionListener {
        fun onItemSelected(item: Selectable)
        fun onItemDeselected(item: Selectable)
        fun onItemChecked(item: Selectable, delta: Boolean)
    }
}
