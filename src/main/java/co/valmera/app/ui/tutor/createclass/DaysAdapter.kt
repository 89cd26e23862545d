package co.valmera.app.ui.tutor.createclass

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.date.DateUtils2
import co.valmera.app.data.model.days.DayV2
import co.valmera.mark.R

/**
 * The selected weekdays of new classes, each with its start and end time. A tap on a time asks for a
 * new one; the cross takes the day off.
 */
class DaysAdapter(private val days: ArrayList<DayV2>, private val listener: Listener) :
    RecyclerView.Adapter<DaysAdapter.DayViewHolder>() {

    interface Listener {
        /** The day (its number, 0 Sunday .. 6 Saturday) is to be selected or unselected. */
        fun onDaySelectionChanged(position: Int, dayString: String?)

        fun showTimePicker(day: DayV2, timingIndex: Int, position: Int, isStart: Boolean)
    }

    class DayViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_day_name)
        val start: TextView = view.findViewById(R.id.tv_day_start)
        val end: TextView = view.findViewById(R.id.tv_day_end)
        val remove: View = view.findViewById(R.id.iv_day_remove)
    }

    fun getSelectedDays(): ArrayList<DayV2> = ArrayList(days)

    /** Shows these days in weekday order; a day without a timing gets the default one. */
    fun setDays(selected: Collection<DayV2>) {
        days.clear()
        days.addAll(selected.sortedBy { it.dayNumber })
        days.forEach { if (it.timingList.isEmpty()) it.timingList.add(DayV2.Timing()) }
        notifyDataSetChanged()
    }

    fun updateDay(day: DayV2, position: Int) {
        days[position] = day
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DayViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_class_day, parent, false))

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        val day = days[position]
        val timing = day.timingList[0]
        holder.name.text = day.dayText
        holder.start.text = DateUtils2.formatTime(timing.dayStartTime)
        holder.end.text = DateUtils2.formatTime(timing.dayEndTime)
        holder.start.setOnClickListener { listener.showTimePicker(day, 0, holder.adapterPosition, true) }
        holder.end.setOnClickListener { listener.showTimePicker(day, 0, holder.adapterPosition, false) }
        holder.remove.setOnClickListener { listener.onDaySelectionChanged(day.dayNumber, day.dayText) }
    }

    override fun getItemCount() = days.size
}
