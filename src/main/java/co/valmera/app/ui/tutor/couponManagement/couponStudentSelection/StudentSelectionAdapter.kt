/*
 * Backs the coupon student picker's list. The screen fills it with setStudents for a first page
 * and addStudents for later ones. Ticks are kept in a set of ids that survives reloads; each user
 * toggle adjusts the running count and tells the listener, passing the id as a string. A tap on
 * the info button records that row's student, so the selectedStudent getters return that student's
 * details once onInfoClick runs.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.mark.R

/**
 * The students a coupon can go to, each with a check box (when selection is on) and an info button that
 * makes the student the selected one and calls [onInfoClick] to show their summary.
 */
class StudentSelectionAdapter(
    private val listener: StudentSelectionListener,
    private val onInfoClick: () -> Unit
) : RecyclerView.Adapter<StudentSelectionAdapter.Holder>() {

    interface StudentSelectionListener {
        fun onStudentChecked(studentId: String)
        fun onStudentUnchecked(studentId: String)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.cb_coupon_student)
        val name: TextView = view.findViewById(R.id.tv_coupon_student)
        val info: View = view.findViewById(R.id.iv_coupon_student_info)
    }

    private val students = ArrayList<CouponSelectionResponse.Student>()
    /**
     * Keyed by student id rather than position, so ticks survive new pages and a fresh
     * setStudents.
     */
    private val checkedIds = HashSet<Int>()
    private var showSelection = true
    /**
     * Kept apart from checkedIds. updateSelectedCount overwrites it, check resets it to the set's
     * size and each toggle moves it by one.
     */
    private var selectedCount = 0
    /**
     * Stays null until an info button is tapped; the three selected getters return null until
     * then.
     */
    private var selected: CouponSelectionResponse.Student? = null

    fun showSelection(show: Boolean) {
        showSelection = show
    }

    /** The number of students picked, as the screen keeps it (it may count students not loaded yet). */
    fun selectedCount() = selectedCount

    fun updateSelectedCount(count: Int) {
        selectedCount = count
    }

    /**
     * Clears the list before adding; a null list leaves the adapter empty.
     */
    fun setStudents(list: List<CouponSelectionResponse.Student>?) {
        students.clear()
        addStudents(list)
    }

    fun addStudents(list: List<CouponSelectionResponse.Student>?) {
        list?.let { students.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * Adds only the students loaded so far and leaves selectedCount for the screen to set.
     */
    fun selectAll() {
        students.forEach { checkedIds.add(it.id) }
        notifyDataSetChanged()
    }

    /** Ticks the students a coupon being edited is for. */
    fun check(ids: List<Int>?) {
        ids?.let { checkedIds.addAll(it) }
        // Editing a coupon with ids [3, 7] on an empty set gives a count of 2; repeated ids count
        // once.
        selectedCount = checkedIds.size
        notifyDataSetChanged()
    }

    fun deselectAll() {
        checkedIds.clear()
        notifyDataSetChanged()
    }

    fun selectedStudentName(): String? = selected?.name

    fun selectedStudentCourses(): ArrayList<String>? = selected?.courses

    fun selectedStudentBatches(): ArrayList<String>? = selected?.batches

    override fun getItemCount() = students.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_student, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val student = students[position]
        holder.name.text = student.name
        holder.info.setOnClickListener {
            selected = student
            onInfoClick()
        }
        // A hidden box still carries its tick state, so the selection survives turning selection
        // off.
        holder.check.visibility = if (showSelection) View.VISIBLE else View.GONE
        // The old listener is removed first; otherwise setting isChecked on a recycled row would
        // fire it and change the tick and count of the row's previous student.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = student.id in checkedIds
        holder.check.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                checkedIds.add(student.id)
                selectedCount++
                listener.onStudentChecked(student.id.toString())
            } else {
                checkedIds.remove(student.id)
                selectedCount--
                listener.onStudentUnchecked(student.id.toString())
            }
        }
    }
}
