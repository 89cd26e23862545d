/*
 * Shows each FacultyPermissionTextModel as a single TextView row with its text and a leading icon:
 * a check circle when isAllowed, a red cross circle when not.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionTextModel
import co.valmera.mark.R

/** A faculty member's permission lines, each marked allowed (tick) or not (cross). */
class PermissionAdapter(private val context: Context, private val items: ArrayList<FacultyPermissionTextModel>) :
    RecyclerView.Adapter<PermissionAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * The root of item_batch_tab_row must be a TextView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_batch_tab_row, parent, false) as TextView)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.text.text = item.text
        // The left drawable is set on every bind, so a recycled row never keeps the icon of a
        // previous item.
        holder.text.setCompoundDrawablesWithIntrinsicBounds(
            if (item.isAllowed) R.drawable.ic_check_circle else R.drawable.ic_close_cross_red_circle, 0, 0, 0)
    }
}
