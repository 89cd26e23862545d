/*
 * Shows one marks field per student for an offline test, using the BatchStats in the arguments,
 * and writes the typed values back into those StudentMarks objects before handing them to the
 * host. A test without sections edits stats.students and submits them with the count of students
 * who have marks and the ids whose marks were cleared. A test with sections shows a radio button
 * per section. Switching sections saves the shown fields first, and upload saves the current
 * section and asks the host to upload it. fields and index track which list the fields belong to.
 */
package co.valmera.app.ui.tutor.testdetails.editmarks

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.mark.R
import shared.app.core.ui.base.BaseFragment
import java.util.Locale

/**
 * Entering an offline test's marks: per student, or, for a test in sections, per student in the section
 * picked. A blank field is no marks (a student who had some loses them).
 */
class EditTestMarksFragment : BaseFragment() {

    /** The screen that uploads the marks. */
    interface OnMarksEditListener {
        /** Upload the marks of the section at [index] of [testSections]. */
        fun onMarksUploadRequested(index: Int, testSections: ArrayList<TestSections>, courseId: Int)

        /** Upload [marksList] ([studentNumber] of [totalStudent] have marks), remove [deletedIds]'s, SMS the results when [result]. */
        fun onMarksSubmitted(studentNumber: Int, totalStudent: Int, marksList: ArrayList<StudentMarks>, result: Boolean, deletedIds: HashSet<Int>)
    }

    /**
     * Casts the host activity, so the host must implement OnMarksEditListener.
     */
    private val listener get() = requireActivity() as OnMarksEditListener
    /**
     * Index of the section whose rows are shown; it stays 0 for a test without sections.
     */
    private var index = 0
    /**
     * The marks fields, in the order of the list last passed to showRows; read relies on that
     * order.
     */
    private val fields = ArrayList<EditText>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_edit_test_marks, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The stats argument is required; a missing one throws here.
        val stats = requireArguments().getParcelable<BatchStats>(ARG_STATS)!!
        val rows = view.findViewById<LinearLayout>(R.id.ll_marks_students)
        val title = view.findViewById<TextView>(R.id.tv_marks_title)
        val sections = view.findViewById<RadioGroup>(R.id.rg_marks_sections)
        val sendResult = view.findViewById<CheckBox>(R.id.cb_marks_send_result)
        if (stats.sections.isEmpty()) {
            sections.visibility = View.GONE
            // A missing maximum is shown as 0.0.
            title.text = getString(R.string.tests_marks_out_of_x, stats.maxMarks ?: 0.0)
            showRows(rows, stats.students)
        } else {
            // Only the whole-test submit can send results, so the checkbox is hidden when the test
            // has sections.
            sendResult.visibility = View.GONE
            // Button ids are the section index plus 1, so id - 1 maps back; for example, the third
            // section gets id 3 and index 2.
            stats.sections.forEachIndexed { i, section ->
                sections.addView(RadioButton(requireContext()).apply { id = i + 1; text = section.name })
            }
            // On a switch, the shown fields still belong to the old index, so they are saved into
            // that section first (skipped on the first check, when there are none). Then index
            // moves to the new section.
            sections.setOnCheckedChangeListener { _, id ->
                if (fields.isNotEmpty()) read(stats.sections[index].marks)
                index = id - 1
                title.text = getString(R.string.tests_marks_out_of_x, stats.sections[index].maxMarks ?: 0.0)
                showRows(rows, stats.sections[index].marks)
            }
            // Checking the first section fires the listener above, which shows its rows.
            sections.check(1)
        }
        view.findViewById<View>(R.id.btn_marks_upload).setOnClickListener {
            if (stats.sections.isEmpty()) {
                // Ids of the students who had marks before this edit.
                val before = stats.students.filter { it.marks != null }.map { it.studentId }
                read(stats.students)
                // Students who had marks and now read as null were cleared; for example, before
                // [4, 7] with 7 left blank gives {7}.
                val deleted = HashSet(before.filter { id -> stats.students.first { it.studentId == id }.marks == null })
                // Sends the count of students now holding marks, the class size, the edited list
                // itself and whether to send results.
                listener.onMarksSubmitted(stats.students.count { it.marks != null }, stats.students.size, stats.students,
                    sendResult.isChecked, deleted)
            } else {
                // Only the shown section is read here; the others were saved when the user
                // switched away from them.
                read(stats.sections[index].marks)
                listener.onMarksUploadRequested(index, stats.sections, stats.courseId)
            }
        }
    }

    private fun showRows(rows: LinearLayout, students: List<StudentMarks>) {
        rows.removeAllViews()
        fields.clear()
        students.forEach { student ->
            rows.addView(LinearLayout(requireContext()).apply {
                addView(TextView(context).apply {
                    text = student.studentName
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(EditText(context).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    hint = getString(R.string.tests_marks)
                    setText(student.marks?.let { String.format(Locale.US, "%.2f", it) })
                    fields.add(this)
                })
            })
        }
    }

    /**
     * Writes each field's trimmed text into the student at the same position; blank or non-numeric
     * text sets marks to null.
     */
    private fun read(students: List<StudentMarks>) =
        students.forEachIndexed { i, student -> student.marks = fields[i].text.toString().trim().toDoubleOrNull() }

    companion object {
        const val TAG = "EditTestMarksFragment"
        private const val ARG_STATS = "stats"

        @JvmStatic
        fun newInstance(test: TestBaseModel, stats: BatchStats) = EditTestMarksFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_STATS, stats)
            }
        }
    }
}
