/*
 * Loads a tutor's batch through the presenter and lays out its classes and students as rows. Every
 * add or edit action goes through open, which passes the loaded batch's identifiers to the target
 * screen and waits for its result. An OK result from any of those screens marks this screen's own
 * result as changed and reloads both the details and the students. onCreate must set batchCode and
 * attach the presenter before load runs, and onDestroy detaches the presenter.
 */
package co.valmera.app.ui.tutor.batchdetails

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
import co.valmera.app.ui.tutor.studentDetails.studentattendance.StudentAttendanceActivity
import co.valmera.mark.R
import core.app.main.ui.batch.details.BatchDetailsPresenter
import core.app.main.ui.batch.details.BatchDetailsView
import core.app.main.ui.tutor.batch.overview.BatchOverviewFragment
import javax.inject.Inject

/**
 * A tutor's batch (extra PARAM_BATCH_CODE): its weekly classes and students, with the screens that add or
 * change them. Once something changed, it answers [RESULT_BATCHES_CHANGED].
 */
class BatchDetailsActivity : BaseActivity(), BatchDetailsView {

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
        /**
         * This is a custom result code, separate from RESULT_OK, so callers compare resultCode
         * against it.
         */
        const val RESULT_BATCHES_CHANGED = 12322
        /**
         * All child screens share this one request code, so an OK result from any of them triggers
         * the reload.
         */
        private const val REQUEST_CHANGE = 1
    }

    @Inject
    lateinit var presenter: BatchDetailsPresenter<BatchDetailsView>

    private lateinit var batchCode: String
    /**
     * Stays null until onBatchDetailLoaded. Until then open returns at once, so buttons tapped
     * before the details arrive do nothing.
     */
    private var batch: BatchList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutor_batch_details)
        // A missing code finishes the screen before injection, which is why onDestroy checks
        // isInitialized.
        batchCode = intent.getStringExtra(PARAM_BATCH_CODE) ?: return finish()
        activityComponent.inject(this)
        presenter.attachView(this)
        findViewById<View>(R.id.btn_add_class).setOnClickListener { open(CreateClassActivity::class.java) }
        findViewById<View>(R.id.btn_add_from_contacts).setOnClickListener { open(AddStudentFromContactsActivity::class.java) }
        findViewById<View>(R.id.btn_add_faculty).setOnClickListener {
            // Opens the same contacts screen as the student button, with a faculty flag added.
            open(AddStudentFromContactsActivity::class.java) { putExtra("PARAM_ADD_FACULTY", true) }
        }
        findViewById<View>(R.id.btn_add_student).setOnClickListener {
            open(AddContactManuallyActivity::class.java) { putExtra("param_add_type", 4) }
        }
        load()
    }

    private fun load() {
        // These are two independent requests. Their answers arrive through onBatchDetailLoaded and
        // onStudentsLoaded, in either order.
        presenter.fetchBatchDetails(batchCode)
        presenter.fetchStudents(batchCode)
    }

    /** Opens a screen that changes the batch, with the batch's extras. */
    private fun open(screen: Class<*>, extras: Intent.() -> Unit = {}) {
        val batch = batch ?: return
        val intent = Intent(this, screen)
            .putExtra("PARAM_BATCH_CODE", batch.batchCode)
            .putExtra("PARAM_BATCH_ID", batch.batchId)
            .putExtra("PARAM_COURSE_ID", batch.courseId)
            .putExtra("PARAM_BATCH_OWNER_NAME", batch.ownerName.orEmpty())
            .putExtra("PARAM_BATCH_OWNER_ID", batch.ownerId)
            .putExtra("PARAM_BATCH_OWNER_UID", batch.ownerId)
            .putExtra("PARAM_BATCH_CREATED_DATE", batch.createdDate)
        // The caller's extras are applied after the batch extras, so they can add to them or
        // overwrite them.
        startActivityForResult(intent.apply(extras), REQUEST_CHANGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CHANGE && resultCode == RESULT_OK) {
            // The result set here stays in place until this screen finishes, even if a later child
            // screen is cancelled.
            setResult(RESULT_BATCHES_CHANGED)
            load()
        }
    }

    override fun onBatchDetailLoaded(batchDetail: BatchList) {
        // Kept so that open can read the batch's identifiers.
        batch = batchDetail
        title = batchDetail.name
        findViewById<TextView>(R.id.tv_batch_info).text =
            getString(R.string.batch_overview_x, batchDetail.name.orEmpty(), batchDetail.batchCode.orEmpty(), batchDetail.ownerName.orEmpty())
        val list = findViewById<LinearLayout>(R.id.ll_batch_timings)
        // Rows are rebuilt from scratch on each load, including the reload after a change.
        list.removeAllViews()
        batchDetail.timings.orEmpty().forEach { timing ->
            list.addView(row(BatchOverviewFragment.describe(timing)) {
                // Each class row opens the update screen with its own timing.
                open(UpdateClassActivity::class.java) { putExtra("PARAM_TIMING", timing) }
            })
        }
    }

    override fun onStudentsLoaded(students: ArrayList<StudentBaseModel>) {
        val list = findViewById<LinearLayout>(R.id.ll_batch_students)
        // The list is cleared before the students are added, so a reload does not duplicate them.
        list.removeAllViews()
        students.forEach { student ->
            val item = layoutInflater.inflate(R.layout.item_batch_student, list, false)
            item.findViewById<TextView>(R.id.tv_student_name).apply {
                text = getString(R.string.contact_name_mobile, student.name, student.mobile)
                setOnClickListener { open(StudentAttendanceActivity::class.java) { putExtra("PARAM_STUDENT", student) } }
            }
            item.findViewById<View>(R.id.btn_student_add_parent).setOnClickListener {
                open(AddContactManuallyActivity::class.java) {
                    // The parent button reuses the manual add screen with a different add type and
                    // the student's id, which is 0 when the student has none.
                    putExtra("param_add_type", 5)
                    putExtra("param_student_id", student.id ?: 0)
                }
            }
            list.addView(item)
        }
    }

    private fun row(text: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        // Padding is in pixels: 16 above and 16 below each row.
        setPadding(0, 16, 0, 16)
        setOnClickListener { onClick() }
    }

    override fun onTabsOrderLoaded(batchTabsOrder: BatchTabsOrderSettings) {
    }

    override fun onProgressChanged(show: Boolean) = if (show) showLoading() else hideLoading()

    override fun onOpenOfflineDailog() = showError(getString(R.string.batch_offline))

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.detachView()
        super.onDestroy()
    }
}
