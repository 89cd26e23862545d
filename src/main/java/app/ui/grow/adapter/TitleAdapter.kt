/*
 * Keeps its own list of items and binds each one to a single TextView row, labelled by the title
 * function given at construction. A tap passes the bound item to onClick, which callers may set or
 * replace at any time.
 */
package app.ui.grow.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.mark.R

/** A list of items shown by their titles; a tap hands the item to [onClick]. */
open class TitleAdapter<T>(private val title: (T) -> String?) : RecyclerView.Adapter<TitleAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private val items = ArrayList<T>()
    var onClick: ((T) -> Unit)? = null

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list show
     * only after the next update, and then every row is rebound.
     */
    fun update(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_grow_title, parent, false))

    /**
     * The row layout's root must be a TextView or the cast fails. onClick is read when the tap
     * happens, so a listener set after binding still works.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).text = title(item)
        holder.itemView.setOnClickListener { onClick?.invoke(item) }
    }

    override fun getItemCount() = items.size
}
