/*
 * Shows recipient names as chips in a RecyclerView. The adapter keeps its own copy of the list, so
 * changes to the caller's ArrayList show only after setRecipients. It never removes a chip itself:
 * a cross only reports the clicked position through Listener, and the host must push the new list.
 * Each setter rebinds every row.
 */
package shared.app.core.ui.common.recipients.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.mark.R

/** The chosen recipient groups as chips; a removable chip's cross tells the [listener] its position. */
class RecipientsAdapter(
    private val context: Context,
    recipients: ArrayList<String>,
    private var removable: Boolean,
    private val listener: Listener
) : RecyclerView.Adapter<RecipientsAdapter.ChipHolder>() {

    /**
     * A copy, so later changes to the caller's list don't change what is shown.
     */
    private var recipients: List<String> = ArrayList(recipients)

    interface Listener {
        fun onRecipientRemoved(position: Int)
    }

    class ChipHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_recipient_name)
        val remove: ImageView = view.findViewById(R.id.iv_remove_recipient)
    }

    fun setRecipients(recipients: ArrayList<String>) {
        this.recipients = ArrayList(recipients)
        notifyDataSetChanged()
    }

    fun clearRecipients() {
        recipients = emptyList()
        notifyDataSetChanged()
    }

    fun setRemovable(removable: Boolean) {
        this.removable = removable
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = recipients.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipHolder =
        ChipHolder(LayoutInflater.from(context).inflate(R.layout.item_recipient_chip, parent, false))

    override fun onBindViewHolder(holder: ChipHolder, position: Int) {
        holder.name.text = recipients[position]
        // Removable applies to every chip at once.
        holder.remove.visibility = if (removable) View.VISIBLE else View.GONE
        // The position is read at click time, so it stays correct after rows shift; it can be
        // RecyclerView.NO_POSITION (-1) while an update is pending.
        holder.remove.setOnClickListener { listener.onRecipientRemoved(holder.adapterPosition) }
    }
}
