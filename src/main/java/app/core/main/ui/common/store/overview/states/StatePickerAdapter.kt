/*
 * Lists the shown states as radio buttons and keeps one picked state in selected, which starts as
 * the caller's choice. States are matched by key, and nothing is checked while the selected key is
 * null. A tap replaces selected, rebinds every row so the old check clears, and then reports the
 * state to the listener.
 */
package app.core.main.ui.common.store.overview.states

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.mark.R

/**
 * The billing states to pick from (the shown ones of all); the [selected] one is checked, and a tap
 * checks the tapped one and tells the listener.
 */
class StatePickerAdapter(
    allStates: ArrayList<GetOverviewModel.States>,
    private val shownStates: ArrayList<GetOverviewModel.States>,
    private var selected: GetOverviewModel.States?,
    private val listener: OnStateClickListener
) : RecyclerView.Adapter<StatePickerAdapter.Holder>() {

    interface OnStateClickListener {
        fun onStateClick(countryResponse: GetOverviewModel.States)
    }

    /**
     * The root of item_state must be a RadioButton, because onCreateViewHolder casts it directly.
     */
    class Holder(val radio: RadioButton) : RecyclerView.ViewHolder(radio)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_state, parent, false) as RadioButton)

    override fun getItemCount() = shownStates.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val state = shownStates[position]
        holder.radio.text = state.name
        // Keys are compared, not objects, so a selected state taken from another list still checks
        // its match in shownStates.
        holder.radio.isChecked = selected?.key != null && selected?.key == state.key
        holder.radio.setOnClickListener {
            selected = state
            // Every row is rebound because the previously checked position is not tracked.
            notifyItemRangeChanged(0, itemCount)
            listener.onStateClick(state)
        }
    }
}
