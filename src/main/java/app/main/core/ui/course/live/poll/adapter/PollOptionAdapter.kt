/*
 * Shows poll options through ListAdapter, which diffs each submitted list on a background thread:
 * two options are the same row when their index matches. Each bind takes the text, the percentage
 * and the selected state from the option itself; the adapter keeps no choice of its own. A pick
 * therefore appears only after the caller submits a list with isSelected updated. setVotingEnabled
 * only gates taps.
 */
package app.main.core.ui.course.live.poll.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.openvidu.OptionData
import co.valmera.mark.R
import kotlin.math.roundToInt

/**
 * A live poll's options: each shows its label and text, and its percentage once results are in. Tapping one
 * picks it while voting is on.
 */
class PollOptionAdapter(private val onOptionSelected: (OptionData) -> Unit) :
    ListAdapter<OptionData, PollOptionAdapter.OptionViewHolder>(DIFF) {

    private var isVotingEnabled = true

    /**
     * Read when a row is tapped, so the change takes effect without rebinding.
     */
    fun setVotingEnabled(enabled: Boolean) {
        isVotingEnabled = enabled
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OptionViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_poll_option, parent, false)
    )

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = getItem(position)
        // Null parts are left out; with name "A" and text "Yes", the row reads "A Yes".
        holder.text.text = listOfNotNull(option.name, option.text).joinToString(" ")
        holder.percent.visibility = if (option.percent == null) View.GONE else View.VISIBLE
        // Rounded to the nearest whole number: 66.67 shows as 67%.
        holder.percent.text = option.percent?.let { "${it.roundToInt()}%" }
        holder.itemView.isSelected = option.isSelected
        holder.itemView.setOnClickListener { if (isVotingEnabled) onOptionSelected(option) }
    }

    class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tv_poll_option)
        val percent: TextView = view.findViewById(R.id.tv_poll_percent)
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<OptionData>() {
            override fun areItemsTheSame(old: OptionData, new: OptionData) = old.index == new.index
            // An option with the same index but changed contents is rebound in place rather than
            // removed and added again.
            override fun areContentsTheSame(old: OptionData, new: OptionData) = old == new
        }
    }
}
