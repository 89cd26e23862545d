/*
 * Binds course rows into single TextViews, adding a state label to the name when one applies, and
 * forwards row taps to the listener. The item list is the one passed in and getItems returns it,
 * so clearItems and addItems change the caller's list too.
 */
package app.shared.core.ui.common.store.course

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.mark.R

/** The store's courses, one row each with its state for the user (bought; for a tutor, own or resold). */
class CourseAdapter(
    private val context: Context,
    private val items: ArrayList<CourseBaseModel>,
    private val listener: CourseClickListener
) : RecyclerView.Adapter<CourseAdapter.Holder>() {

    interface CourseClickListener {
        fun onCourseClicked(course: CourseBaseModel)
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var tutorMode = false

    fun setTutorMode(tutorMode: Boolean) {
        this.tutorMode = tutorMode
    }

    fun getItems(): ArrayList<CourseBaseModel> = items

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * A null list adds nothing but still refreshes the rows.
     */
    fun addItems(courses: ArrayList<CourseBaseModel>?) {
        courses?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_batch_tab_row, parent, false) as TextView)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = items[position]
        // The first matching case wins: a tutor's own course shows as own even when it is also
        // resold or bought, and outside tutor mode only a purchase counts. 0 means no label, since
        // 0 is never a valid resource id.
        val state = when {
            tutorMode && course.isOwn == 1 -> R.string.store_course_own
            tutorMode && course.isReselling == 1 -> R.string.store_course_reselling
            course.isPurchased == 1 -> R.string.store_course_purchased
            else -> 0
        }
        holder.text.text = if (state == 0) course.name else context.getString(R.string.store_course_row, course.name, context.getString(state))
        holder.text.setOnClickListener { listener.onCourseClicked(course) }
    }
}
