/*
 * Shows each recommended course as a checkbox labelled with its name and price. The ticked ids
 * live in one set that survives rebinding and setBundleModel; only clearSelection empties it.
 */
package app.core.main.ui.common.bundle.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.mark.R

/** The recommended courses, each ticked on or off; the ticked set goes to the listener at each change. */
class BundleCourseAdapter(
    private val listener: CourseSelectionListener,
    @Suppress("UNUSED_PARAMETER") overviewCourse: GetOverviewModel.OverViewCourseModel?
) : RecyclerView.Adapter<BundleCourseAdapter.Holder>() {

    interface CourseSelectionListener {
        fun onCoursesSelected(selectedCourses: HashSet<Int?>)
    }

    class Holder(val check: CheckBox) : RecyclerView.ViewHolder(check)

    private val courses = ArrayList<BaseBundleModel.Course>()
    private val selected = HashSet<Int?>()

    fun setBundleModel(model: BaseBundleModel?) {
        courses.clear()
        model?.courses?.let { courses.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * Returns the live set, not a copy, so a caller's changes alter the ticks at the next bind.
     */
    fun getSelectedCourseIds(): HashSet<Int?> = selected

    fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_bundle_course, parent, false) as CheckBox)

    override fun getItemCount() = courses.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = courses[position]
        // Detached before isChecked is set, so restoring a recycled row's state does not fire the
        // previous course's listener and change the set.
        holder.check.setOnCheckedChangeListener(null)
        // amount is divided by 100, so 49900 is passed to the label as 499.0.
        holder.check.text = holder.check.context.getString(R.string.store_bundle_course, course.name, course.amount / 100.0)
        holder.check.isChecked = course.id in selected
        holder.check.setOnCheckedChangeListener { _, checked ->
            if (checked) selected.add(course.id) else selected.remove(course.id)
            // A copy, so the listener cannot change the adapter's own set.
            listener.onCoursesSelected(HashSet(selected))
        }
    }
}
