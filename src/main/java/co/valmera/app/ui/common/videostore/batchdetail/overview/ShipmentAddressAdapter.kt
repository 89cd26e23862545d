/*
 * Shows saved addresses in rows, each a radio button whose label joins the address fields and
 * whose checked state follows isDefault. Clicks go to AddressListener: the radio button to
 * setSelectedPosition, the edit link to onEditAddress with the bound model, and the delete link to
 * showDeleteDialog with the row's position. updateList changes the constructor's list in place.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.shared.core.ui.common.utils.asBoolean
import co.valmera.mark.R

/** The saved addresses: the default one is checked; a row selects it, its links edit or delete it. */
class ShipmentAddressAdapter(
    private val addresses: ArrayList<ShipmentAddressModel>,
    private val listener: AddressListener
) : RecyclerView.Adapter<ShipmentAddressAdapter.Holder>() {

    interface AddressListener {
        fun onEditAddress(shipmentAddressModel: ShipmentAddressModel)
        fun showDeleteDialog(position: Int)
        fun setSelectedPosition(position: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val rbAddress: RadioButton = view.findViewById(R.id.rb_address)
        val tvEdit: TextView = view.findViewById(R.id.tv_edit_address)
        val tvDelete: TextView = view.findViewById(R.id.tv_delete_address)
    }

    /**
     * Replaces the contents in place, so the list passed to the constructor changes too;
     * notifyDataSetChanged redraws every row.
     */
    fun updateList(list: ArrayList<ShipmentAddressModel>) {
        addresses.clear()
        addresses.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_shipment_address, parent, false))

    override fun getItemCount() = addresses.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val address = addresses[position]
        // listOfNotNull drops null fields and filter drops empty ones. For example, name "A",
        // address1 "", city "X" and pincode 560001 give "A, X, 560001".
        holder.rbAddress.text = listOfNotNull(address.name, address.address1, address.address2, address.landmark,
            address.city, address.state, address.pincode?.toString(), address.mobileNumber)
            .filter { it.isNotEmpty() }.joinToString(", ")
        // Set on every bind, so a recycled row shows the current address's default flag.
        holder.rbAddress.isChecked = address.isDefault.asBoolean()
        // adapterPosition is read at click time, so it reflects moves since binding; it is
        // NO_POSITION (-1) for a row being removed.
        holder.rbAddress.setOnClickListener { listener.setSelectedPosition(holder.adapterPosition) }
        // The model is captured at bind time and handed over as it is.
        holder.tvEdit.setOnClickListener { listener.onEditAddress(address) }
        holder.tvDelete.setOnClickListener { listener.showDeleteDialog(holder.adapterPosition) }
    }
}
