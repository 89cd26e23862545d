/*
 * Edits one existing class timing of a batch. The launching intent supplies the batch code, ids,
 * owner details and a Timing, which seed the presenter and the subject, faculty and start/end
 * labels. Subject and faculty are chosen in SelectActivity, and its results write the chosen item
 * and the returned option list back into the presenter. The time pickers store "HH:mm:00" strings
 * in the presenter, which holds all edit state; the activity reads that state back for display and
 * validation, then asks the presenter to save and closes with RESULT_OK once onClassUploaded
 * arrives.
 */
package co.valmera.app.ui.tutor.createclass

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.mark.R

import co.valmera.app.ui.base.ActivityComponent
import app.core.main.ui.common.dialogs.datetime.TimePickerFragment
import co.valmera.app.ui.tutor.updateclass.UpdateClassPresenter
import co.valmera.app.ui.tutor.updateclass.UpdateClassView
import app.ui.date.DateUtils2
import app.ui.date.AppConstants
import kotlinx.android.synthetic.main.activity_update_class.*

import javax.inject.Inject

/**
 * Serves as the UpdateClassView the presenter calls back into; the presenter is attached in
 * injectDependencies and detached in onDestroy.
 */
class UpdateClassActivity :
    BaseActivity(),
    UpdateClassView {

    companion object

    @Inject
    lateinit var presenter: UpdateClassPresenter<UpdateClassView>

    /**
     * batchCode and timing are assigned only when the launching intent passes the check in
     * onCreate.
     */
    private lateinit var batchCode: String
    private lateinit var timing: Timing
    /**
     * -1 marks an id that was not supplied; the owner ids keep it when their extras are absent,
     * since onCreate does not check them.
     */
    private var batchId: Int = -1
    private var courseId: Int = -1
    private var batchOwnerId: Int = -1
    private var batchOwnerUid: Int = -1
    private var batchOwnerName = ""
    private var daysAdapter: DaysAdapter? = null
    val days = ArrayList<Day>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_class)
        setSupportActionBar(toolbar)
        // Must run before the intent branch, because the presenter is an injected lateinit field
        // used there.
        injectDependencies()
        // Only the batch code, timing, batch id and course id are required here; the owner extras
        // are read without being checked.
        if (intent != null && intent.getStringExtra("PARAM_BATCH_CODE") != null
            && intent.getParcelableExtra<Parcelable>("PARAM_TIMING") != null
            && intent.getIntExtra("PARAM_BATCH_ID", -1) != -1
            && intent.getIntExtra("PARAM_COURSE_ID", -1) != -1
        ) {

            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")!!
            batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            timing = intent.getParcelableExtra<Timing>("PARAM_TIMING")!!
            batchOwnerId = intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
            batchOwnerUid = intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
            batchOwnerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME")!!
            // The presenter is seeded before populateViews, which reads the subject, faculty and
            // times back from it.
            presenter.setBatchId(batchId)
            presenter.setBatchDetails(batchCode, batchOwnerUid, batchOwnerName)
            setClickListeners()
            populateViews()
        } else {
            // On a bad intent the activity closes without setting up listeners or views.
            showToast(R.string.error_while_updating_batch)
            finish()
        }
    }

    override fun onDestroy() {
        // Detach before super so the presenter stops calling into a view that is being destroyed.
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow closes without calling setResult, so the caller receives the
        // default RESULT_CANCELED.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSubjectsLoaded() {
        // no op
    }

    override fun onClassUploaded() {
        showToast(R.string.class_uploaded_successfully)
        // The result intent carries no extras; the caller only learns that the update succeeded.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }

    // End time must differ from the start time and must not come before it
    private fun isTimeRangeValid(daysArbList: ArrayList<DayV2>?): Boolean {
        // Plain string equality catches identical times before any parsing, e.g. "10:00:00"
        // against "10:00:00".
        if (presenter.getStartTime() == presenter.getEndTime())
            return false
        // Both strings are parsed and compared as times, so start "10:00:00" with end "09:30:00"
        // is rejected while end "10:30:00" passes.
        if (DateUtils2.parseTime(presenter.getEndTime()).before(DateUtils2.parseTime(presenter.getStartTime())))
            return false

        return true
    }

    private fun injectDependencies() {
        // Injection has to fill the presenter field before onAttach can be called on it.
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun populateViews() {
        val nameIdSubject = NameId()
        // A missing name falls back to "TEMP" for display, but the id is copied as it is, so
        // validateInputs still judges the selection by its id.
        nameIdSubject.name = timing.subjectName ?: "TEMP"
        nameIdSubject.id = timing.subjectId
        presenter.setSelectedSubject(nameIdSubject)

        val nameIdFaculty = NameId()
        nameIdFaculty.name = timing.facultyName ?: "TEMP"
        nameIdFaculty.id = timing.facultyId
        presenter.setSelectedFaculty(nameIdFaculty)

        // Raw times go into the presenter; only the labels get the formatted form.
        presenter.setStartTime(timing.start)
        presenter.setEndTime(timing.end)

        tv_select_subject.text = presenter.getSelectedSubject()?.name
        tv_select_subject.setTextColor(resources.getColor(R.color.color_DE000000))

        tv_select_faculty.text = presenter.getSelectedFaculty()?.name
        tv_select_faculty.setTextColor(resources.getColor(R.color.color_DE000000))

        // TextUtils.isEmpty is true for both null and "", so an unset time leaves the label's
        // layout text in place.
        if (!TextUtils.isEmpty(timing.start)) tv_start_date.text = DateUtils2.formatTime(presenter.getStartTime())
        if (!TextUtils.isEmpty(timing.end)) tv_end_date.text = DateUtils2.formatTime(presenter.getEndTime())

    }

    private fun setClickListeners() {
        ll_select_subject.setOnClickListener { onSubjectClick(it) }
        ll_select_faculty.setOnClickListener { onFacultyClick(it) }
        b_done.setOnClickListener { onDoneButtonClick(it) }
        ll_start_date.setOnClickListener { onStartDateClick(it) }
        ll_end_date.setOnClickListener { onEndDateClick(it) }
    }

    /** CLICK LISTENERS START*/

    private fun onSubjectClick(view: View) {
        // Subject and faculty pickers share request code 1234; onActivityResult tells them apart
        // by the option type the picker sends back.
        val intent = Intent(this, SelectActivity::class.java)
        intent.putParcelableArrayListExtra("param_selectable_list", presenter.getSubjects())
        intent.putExtra("param_selected_item", presenter.getSelectedSubject())
        intent.putExtra("param_add_option_type", AppConstants.ADD_OPTION_TYPE.Subject)
        // The subject picker gets the batch id and course id, while the faculty picker gets the
        // batch code instead.
        intent.putExtra("param_add_option_id", batchId)
        intent.putExtra("PARAM_ADD_SUBJECT_KEY", "batchId")
        intent.putExtra("PARAM_COURSE_KEY", courseId)
        startActivityForResult(intent, 1234)
    }

    private fun onFacultyClick(view: View) {
        val intent = Intent(this, SelectActivity::class.java)
        intent.putParcelableArrayListExtra("param_selectable_list", presenter.getFaculties())
        intent.putExtra("param_selected_item", presenter.getSelectedFaculty())
        intent.putExtra("param_add_option_type", AppConstants.ADD_OPTION_TYPE.Faculty)
        intent.putExtra("param_add_option_id", batchCode)
        startActivityForResult(intent, 1234)
    }

    private fun onDoneButtonClick(view: View) {
        onDoneClicked()
    }

    private fun onStartDateClick(view: View) {
        showStartTimePicker()
    }

    private fun onEndDateClick(view: View) {
        showEndTimePicker()
    }

    /** CLICK LISTENERS END*/

    private fun showEndTimePicker() {
        hideKeyboard()
        val timePicker = TimePickerFragment()
        // The picker opens on the hour and minute that Day extracts from the presenter's current
        // end time.
        timePicker.setInitialTime(
            Day.getHour(presenter.getEndTime()),
            Day.getMinute(presenter.getEndTime()),
            false
        )

        timePicker.setTimeSetListener { hour: Int, minute: Int ->
            onEndTimeSet(hour, minute)
        }
        timePicker.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    private fun showStartTimePicker() {
        hideKeyboard()
        val timePicker = TimePickerFragment()
        timePicker.setInitialTime(
            Day.getHour(presenter.getStartTime()),
            Day.getMinute(presenter.getStartTime()),
            false
        )

        timePicker.setTimeSetListener { hour: Int, minute: Int -> onStartTimeSet(hour, minute) }

        timePicker.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    private fun onStartTimeSet(hour: Int, minute: Int) {
        // Builds the presenter's time format with seconds fixed at zero, e.g. hour 14 and minute
        // 30 give "14:30:00".
        val startTime =
            DateUtils2.padWithZero(
                hour.toString()
            ) + ":" + DateUtils2.padWithZero(
                minute.toString()
            ) + ":00"
        // The presenter keeps the unformatted string that isTimeRangeValid later parses; the label
        // shows formatTime's version.
        presenter.setStartTime(startTime)
        val formattedTime = DateUtils2.formatTime(startTime)
        tv_start_date.text = formattedTime
    }

    private fun onEndTimeSet(hour: Int, minute: Int) {
        // Same format as the start time, so both values compare the same way in isTimeRangeValid.
        val endTime =
            DateUtils2.padWithZero(
                hour.toString()
            ) + ":" + DateUtils2.padWithZero(minute.toString()) + ":00"
        presenter.setEndTime(endTime)
        val formattedTime = DateUtils2.formatTime(endTime)
        tv_end_date.text = formattedTime
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1234 covers both pickers, so the returned option type decides which presenter fields are
        // updated.
        if (requestCode == 1234) {
            val type = data?.getSerializableExtra("param_add_option_type") as AppConstants.ADD_OPTION_TYPE
            when (resultCode) {
                // On OK the returned list (or an empty list when absent) replaces the stored
                // options, and the returned item becomes the selection and refreshes its label.
                Activity.RESULT_OK -> if (type == AppConstants.ADD_OPTION_TYPE.Subject) {
                    presenter.setSubjects(
                        data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
                    )
                    presenter.setSelectedSubject(data.getParcelableExtra("param_selected_item"))
                    tv_select_subject.text = presenter.getSelectedSubject()?.name
                    tv_select_subject.setTextColor(resources.getColor(R.color.color_DE000000))
                } else if (type == AppConstants.ADD_OPTION_TYPE.Faculty) {
                    presenter.setFaculties(
                        data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
                    )
                    presenter.setSelectedFaculty(data.getParcelableExtra("param_selected_item"))
                    tv_select_faculty.text = presenter.getSelectedFaculty()?.name
                    tv_select_faculty.setTextColor(resources.getColor(R.color.color_DE000000))
                }
                // On cancel the returned list is still stored, keeping any options changed inside
                // the picker, while the current selection and label stay as they were.
                Activity.RESULT_CANCELED -> if (type == AppConstants.ADD_OPTION_TYPE.Subject) {
                    presenter.setSubjects(
                        data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
                    )
                } else if (type == AppConstants.ADD_OPTION_TYPE.Faculty) {
                    presenter.setFaculties(
                        data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
                    )
                }
            }
        }
    }

    private fun validateInputs(): Boolean {
        // Checks run in order (time range, subject, faculty) and stop at the first failure, which
        // shows a message about that field.
        if (!isTimeRangeValid(daysAdapter?.getSelectedDays())) {
            showMessage(getString(R.string.batch_time_invalid))
            return false
        }

        // A null selection, a null id or an id below 0 all count as missing; id 0 passes.
        if (presenter.getSelectedSubject()?.id?.let { it > -1 } != true) {
            showToast(R.string.select_subject)
            return false
        }
        if (presenter.getSelectedFaculty()?.id?.let { it > -1 } != true) {
            showToast(R.string.select_faculty)
            return false
        }
        return true
    }

    fun onDoneClicked() {
        // The update uses the Timing's own id and batchId, not the batchId field read from the
        // intent.
        if (validateInputs()) presenter.updateClass(timing.id, timing.batchId)
    }

    /**
     * A failed update leaves the screen open with its current inputs, so Done can be pressed
     * again.
     */
    override fun onBatchUpdateFailed() {
        // no op
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

}
