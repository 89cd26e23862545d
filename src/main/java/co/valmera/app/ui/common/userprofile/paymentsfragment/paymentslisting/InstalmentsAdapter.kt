/*
 * Binds fee instalments: a name with its instalment number, an amount with tax in rupees, and a
 * state. The caller fills the list through getItems and must notify the adapter itself. Taps go to
 * the listener.
 */
package co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.date.AppConstants
import app.ui.date.DateUtils2
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.mark.R
import java.util.Locale

/** The instalments of a fee record (the one at [position] of its list): name, amount with tax and state. */
class InstalmentsAdapter(position: Int) : RecyclerView.Adapter<InstalmentsAdapter.Holder>() {

    interface ItemClickListener {
        fun onItemClick(feeTransaction: FeeTransaction)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_instalment_name)
        val amount: TextView = view.findViewById(R.id.tv_instalment_amount)
        val status: TextView = view.findViewById(R.id.tv_instalment_status)
    }

    private val items = ArrayList<FeeTransaction>()
    private var listener: ItemClickListener? = null

    /**
     * Returns the live backing list, not a copy. Changes appear only after the caller notifies the
     * adapter.
     */
    fun getItems(): MutableList<FeeTransaction> = items

    /**
     * The listener is read at tap time, so rows bound earlier also use a listener set later.
     */
    fun setOnItemClickListener(listener: ItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_instalment, parent, false))

    override fun onBindViewHolder(holder: Holder, index: Int) {
        val item = items[index]
        val context = holder.itemView.context
        holder.name.text = context.getString(R.string.installment_name_number, item.transactionName, item.instalmentNumber)
        // Locale.ENGLISH keeps a "." decimal point whatever the device locale. For example, a
        // taxed amount of 1180.5 shows as the rupee_symbol string followed by 1180.50.
        holder.amount.text = String.format(Locale.ENGLISH, "%s%.2f", context.getString(R.string.rupee_symbol),
            DateUtils2.getAmountWithTax(item.discountedAmount, item.taxType, item.taxValue))
        // A paid instalment shows "paid" even when it is inactive. Only an active, unpaid one
        // shows its due date, reformatted from the date_format_Z_gmt pattern to day/month/year.
        holder.status.text = when {
            item.isPaid == AppConstants.ChatOption.YES.value -> context.getString(R.string.paid)
            item.isActive != AppConstants.ChatOption.YES.value -> context.getString(R.string.inactive)
            else -> context.getString(R.string.due_on, DateUtils2.formatDate(item.dueDate, context.getString(R.string.date_format_Z_gmt),
                context.getString(R.string.date_format_day_month_year_slash)))
        }
        // The click hands over the item bound at this moment, and a rebind replaces the listener.
        holder.itemView.setOnClickListener { listener?.onItemClick(item) }
    }

    override fun getItemCount() = items.size
}
