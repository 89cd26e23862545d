package co.valmera.app.ui.tests.sections

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.tests.student.SectionStats
import co.valmera.mark.R
import java.util.Locale

/**
 * The sections of a test attempt: each section's name and marks ([showMarks]) and rank ([showRank]).
 * Sets a vertical layout on the list it is given to, when the list has none.
 */
class SectionsAdapter(
    private val context: Context,
    private val sections: List<SectionStats>,
    private val showRank: Boolean,
    private val showMarks: Boolean,
    @Suppress("unused") private val listener: SectionClickListener,
) : RecyclerView.Adapter<SectionsAdapter.SectionHolder>() {

    /** A screen that shows a sections list (the rows are not clickable). */
    interface SectionClickListener

    class SectionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_section_name)
        val marks: TextView = view.findViewById(R.id.tv_section_marks)
        val rank: TextView = view.findViewById(R.id.tv_section_rank)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (recyclerView.layoutManager == null) recyclerView.layoutManager = LinearLayoutManager(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SectionHolder(LayoutInflater.from(context).inflate(R.layout.item_test_section, parent, false))

    override fun onBindViewHolder(holder: SectionHolder, position: Int) {
        val section = sections[position]
        holder.name.text = section.name
        holder.marks.visibility = if (showMarks) View.VISIBLE else View.GONE
        holder.marks.text = if (section.scoredMarks == null) context.getString(R.string.absent)
        else String.format(Locale.US, "%.2f / %.2f", section.scoredMarks, section.maxMarks ?: 0.0)
        holder.rank.visibility = if (showRank && section.rank != 0) View.VISIBLE else View.GONE
        holder.rank.text = context.getString(R.string.tests_rank_x, section.rank)
    }

    override fun getItemCount() = sections.size
}
