package core.app.base.ui.tutor.coupon.courses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.mark.R

/**
 * The courses a coupon can go to, each with its price and, when selectable, a check box. A course that costs
 * less than the coupon's minimum cart value can't be picked. Tapping a course's name opens it.
 */
class CourseListAdapter(
    private val context: Context,
    private val courses: ArrayList<CourseBaseModel>,
    private val listener: CourseListener
) : RecyclerView.Adapter<CourseListAdapter.Holder>() {

    interface CourseListener {
        fun onCourseChecked(courseId: String)
        fun onCourseUnchecked(courseId: String)
        fun onCourseClick(mCourse: CourseBaseModel)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.cb_coupon_course)
        val name: TextView = view.findViewById(R.id.tv_coupon_course)
    }

    private var selectable = false
    private var minimumCartValue = 0f
    private val checkedIds = HashSet<Int>()

    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
    }

    fun setMinimumCartValue(value: Float?) {
        minimumCartValue = value ?: 0f
    }

    fun setCourses(list: ArrayList<CourseBaseModel>) {
        courses.clear()
        addCourses(list)
    }

    fun addCourses(list: ArrayList<CourseBaseModel>?) {
        list?.let { courses.addAll(it) }
        notifyDataSetChanged()
    }

    /** Ticks every course shown that can be picked. */
    fun selectAll() {
        courses.filter { canPick(it) }.forEach { checkedIds.add(it.id) }
        notifyDataSetChanged()
    }

    /** The number of ticked courses; only none (0) can be set, which clears the ticks. */
    fun setSelectedCount(count: Int) {
        if (count == 0) {
            checkedIds.clear()
            notifyDataSetChanged()
        }
    }

    /** Ticks the courses a coupon being edited is for. */
    fun check(ids: List<Int>?) {
        ids?.let { checkedIds.addAll(it) }
        notifyDataSetChanged()
    }

    fun clearSelection() {
        checkedIds.clear()
        notifyDataSetChanged()
    }

    private fun canPick(course: CourseBaseModel) = (course.price ?: 0f) >= minimumCartValue

    override fun getItemCount() = courses.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_coupon_course, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = courses[position]
        holder.name.text = context.getString(R.string.coupon_course_row, course.name, course.price ?: 0f)
        holder.name.setOnClickListener { listener.onCourseClick(course) }
        holder.check.visibility = if (selectable) View.VISIBLE else View.GONE
        holder.check.isEnabled = canPick(course)
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = course.id in checkedIds
        holder.check.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                checkedIds.add(course.id)
                listener.onCourseChecked(course.id.toString())
            } else {
                checkedIds.remove(course.id)
                listener.onCourseUnchecked(course.id.toString())
            }
        }
    }
}
