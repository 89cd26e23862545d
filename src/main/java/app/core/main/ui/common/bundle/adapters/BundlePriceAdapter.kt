/*
 * Lists CouponPriceDetail entries as text rows, each formatted from its label and value.
 * setPriceDetails replaces the whole list and redraws every row.
 */
package app.core.main.ui.common.bundle.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.mark.R

/** The price breakup of the picked courses, one "label: value" line each. */
class BundlePriceAdapter : RecyclerView.Adapter<BundlePriceAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val lines = ArrayList<CouponPriceDetail>()

    fun setPriceDetails(details: ArrayList<CouponPriceDetail>) {
        lines.clear()
        /**
         * The entries are copied into the adapter's own list, so later changes to the caller's
         * list do not show until the next setPriceDetails.
         */
        lines.addAll(details)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_batch_tab_row, parent, false) as TextView)

    override fun getItemCount() = lines.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = holder.text.context.getString(R.string.store_price_line, lines[position].label, lines[position].value)
    }
}
