/*
 * Lets the user choose weekdays, time ranges for each day, a subject and a faculty for one batch,
 * then saves them and returns the chosen days to the caller. onCreate reads the batch extras,
 * attaches the presenter, creates an empty DaysAdapter and wires the click listeners. Tapping a
 * day circle adds or removes a DayV2 in the adapter. The time picker writes time strings straight
 * into that DayV2's timing list. Subject and faculty come back from SelectActivity under request
 * code 1234 and are stored in the presenter. Done validates the inputs and calls
 * presenter.saveBatchTiming; when onBatchTimingSaved is called back, the activity finishes with
 * the selected days as its result.
 */
package co.valmera.app.ui.tutor.createclass

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import shared.app.core.utils.AnalyticsTracker
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.ui.base.BaseActivity
import app.core.main.ui.common.dialogs.datetime.TimePickerFragment
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import app.ui.date.AppConstants
import app.ui.date.DateUtils2
import app.ui.date.ErrorLogger
import co.valmera.mark.R
import kotlinx.android.synthetic.main.activity_create_class.*
import java.util.ArrayList
import java.util.HashMap
import javax.inject.Inject

/**
 * Acts as the presenter's view and as the adapter's day listener; the chosen subject and faculty
 * live in the presenter, while the selected days live in the adapter.
 */
class CreateClassActivity : BaseActivity(), CreateClassView, DaysAdapter.Listener {

    companion object

    /**
     * Assigned only when onCreate's required-extras check passes; otherwise the activity finishes
     * without reading it.
     */
    private lateinit var batchCode: String

    /**
     * -1 is the default used when the intent lacks the extra.
     */
    private var batchId: Int = -1
    private var batchOwnerId: Int = -1
    private var batchOwnerUid: Int = -1
    private var batchOwnerName: String = ""

    private var courseId: Int = -1

    /**
     * Injected and attached in injectDependencies, which onCreate runs before any presenter call.
     */
    @Inject
    lateinit var presenter: CreateClassPresenter<CreateClassView>

    /**
     * Holds the selected DayV2 list that toggleDay, validation, saving and the returned result all
     * read from.
     */
    var adapter: DaysAdapter? = null

    /**
     * A null day string is ignored, so no toggle happens.
     */
    override fun onDaySelectionChanged(position: Int, dayString: String?) {
        dayString?.let { toggleDay(position, dayString) }
    }

    override fun getBaseViewModel(): ActivityComponent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_class)
        setSupportActionBar(toolbar)
        injectDependencies()
        // Only the batch code, batch id and course id are required here; the owner extras fall
        // back to their defaults.
        if (intent != null && intent.getStringExtra("PARAM_BATCH_CODE") != null
                && intent.getIntExtra("PARAM_BATCH_ID", -1) != -1
                && intent.getIntExtra("PARAM_COURSE_ID", -1) != -1) {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")!!
            batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            batchOwnerId = intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
            batchOwnerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME")!!
            batchOwnerUid = intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
            presenter.fetchBatchDetails(batchId)
            presenter.initBatchData(batchCode, batchOwnerUid, batchOwnerName)
            // The adapter must exist before bindClickListeners runs, because a day preselected
            // from the intent is toggled through the adapter.
            initDaysAdapter()
        } else {
            // If a required extra is missing, the screen shows an error and closes.
            showError(getString(R.string.error_in_displaying_batch))
            finish()
        }
    }

    override fun onDestroy() {
        // Detached before super.onDestroy so the presenter stops calling back into a view that is
        // being destroyed.
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Does nothing when the presenter has no subject; otherwise shows its name in the normal text
     * colour in place of the hint.
     */
    override fun updateSubjectView() {
        presenter?.getSelectedSubject()?.let {
            tv_select_subject?.text = presenter?.getSelectedSubject()?.name
            tv_select_subject?.setTextColor(resources.getColor(R.color.color_DE000000))
        }
    }

    /**
     * Left empty, so presenter loading calls show nothing on this screen.
     */
    override fun hideLoading() {
    }

    override fun showLoading() {
    }

    /**
     * timingIndex picks one range in day.timingList, position is the adapter row to refresh, and
     * isStart decides whether the start or end string seeds the picker.
     */
    override fun showTimePicker(day: DayV2, timingIndex: Int, position: Int, isStart: Boolean) {
        val timePicker = TimePickerFragment()
        val selectedTime = if (isStart) day.timingList[timingIndex].dayStartTime else day.timingList[timingIndex].dayEndTime
        timePicker.setInitialTime(Day.getHour(selectedTime), Day.getMinute(selectedTime), false)
        timePicker.setTimeSetListener { hour, minute ->
            onTimePicked(isStart, day, timingIndex, position, hour, minute)
        }
        timePicker.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    override fun updateFacultyView() {
        presenter?.getSelectedFaculty()?.let {
            tv_select_faculty?.text = presenter?.getSelectedFaculty()?.name
            tv_select_faculty?.setTextColor(resources.getColor(R.color.color_DE000000))
        }
    }

    override fun onBatchTimingSaved() {

        // Analytics errors are only logged, so a tracking failure cannot stop the success toast or
        // the result.
        try {
            val data = HashMap<String, Any>()
            data["ACTION"] = "Batch timing saved"
            data["batchId"] = batchId
            data["batchCode"] = batchCode
            AnalyticsTracker.trackEvent(data, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

        Toast.makeText(this@CreateClassActivity, getString(R.string.class_created_successfully), Toast.LENGTH_SHORT).show()
        val intent = Intent()
        // The caller receives the adapter's selected days under PARAM_DAYS together with
        // RESULT_OK.
        intent.putExtra("PARAM_DAYS", adapter?.getSelectedDays())
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Subject and faculty pickers share request code 1234; the returned option type extra
        // tells them apart.
        if (requestCode == 1234) {
            val addOptionType = data?.getSerializableExtra("param_add_option_type") as AppConstants.ADD_OPTION_TYPE
            when (resultCode) {
                RESULT_OK -> {
                    if (addOptionType == AppConstants.ADD_OPTION_TYPE.Subject) {
                        val selectableList: ArrayList<NameId> = data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
                        presenter?.setSubjectList(selectableList)
                        val selItem: NameId? = data.getParcelableExtra("param_selected_item")
                        presenter?.setSelectedSubject(selItem)
                        tv_select_subject?.text = presenter?.getSelectedSubject()?.name
                        tv_select_subject?.setTextColor(resources.getColor(R.color.color_DE000000))
                    } else if (addOptionType == AppConstants.ADD_OPTION_TYPE.Faculty) {
                        val selectableList: ArrayList<NameId> = data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
                        presenter?.setFacultyList(selectableList)
                        val selItem: NameId? = data.getParcelableExtra("param_selected_item")
                        presenter?.setSelectedFaculty(selItem)
                        tv_select_faculty?.text = presenter?.getSelectedFaculty()?.name
                        tv_select_faculty?.setTextColor(resources.getColor(R.color.color_DE000000))
                    }
                }
                // On cancel, only the list is copied back into the presenter; the current
                // selection and its label stay unchanged.
                RESULT_CANCELED -> {
                    if (addOptionType == AppConstants.ADD_OPTION_TYPE.Subject) {
                        val selectableList: ArrayList<NameId> = data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
                        presenter?.setSubjectList(selectableList)
                    } else if (addOptionType == AppConstants.ADD_OPTION_TYPE.Faculty) {
                        val selectableList: ArrayList<NameId> = data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
                        presenter?.setFacultyList(selectableList)
                    }
                }
            }
        }
    }


    /**
     * Starts with no days; days are added only by toggleDay.
     */
    private fun initDaysAdapter() {
        adapter = DaysAdapter(ArrayList<DayV2>(), this)
        rv_days.adapter = adapter
        bindClickListeners()
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * Rebuilds the selection as a map keyed by dayNumber, so each weekday appears at most once,
     * then flips the tapped day. For example, with Monday (1) selected, tapping Monday removes it
     * and restores the white circle, while tapping Wednesday (3) adds a new selected DayV2 and
     * turns its circle blue. A dayNumber outside 0 to 6 leaves the map as it was, but setDays is
     * still called.
     */
    private fun toggleDay(dayNumber: Int, dayString: String) {
        val selectedDays: ArrayList<DayV2>? = adapter?.getSelectedDays()
        var textView: TextView? = null
        when (dayNumber) {
            0 -> textView = sunText
            1 -> textView = monText
            2 -> textView = tueText
            3 -> textView = wedText
            4 -> textView = thusText
            5 -> textView = friText
            6 -> textView = satText
        }
        val daysNumberMap = HashMap<Int, DayV2>()
        selectedDays?.forEach {
            daysNumberMap[it.dayNumber] = it
        }
        if (textView != null) {
            ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white, this)
            if (daysNumberMap.containsKey(dayNumber)) {
                daysNumberMap.remove(dayNumber)
                textView.setTextColor(ContextCompat.getColor(this, R.color.color_DE000000))
                textView.setBackgroundDrawable(ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white, this))
            } else {
                daysNumberMap[dayNumber] = DayV2(dayString, dayNumber, true)
                textView.setTextColor(ContextCompat.getColor(this, R.color.white))
                textView.setBackgroundDrawable(ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white_blue, this))
            }
        }
        // Replaces the adapter's days with the map values, so a removed day's timings are dropped.
        adapter?.setDays(daysNumberMap.values)
    }


    /**
     * Checks in this order: at least one day, valid timings, then subject and faculty; a selection
     * counts only when it exists and its id is above -1.
     */
    private fun validateInputs(): Boolean {
        val selectedDays = adapter?.getSelectedDays() ?: ArrayList()
        if (selectedDays.size < 1) {
            showError(getString(R.string.select_atleast_one_day_for_class))
            return false
        } else {
            if (!isTimingValid(selectedDays)) {
                showError(getString(R.string.batch_time_invalid))
                return false
            }
            // Both chosen passes. Only a subject asks for a faculty, only a faculty asks for a
            // subject, and neither shows a combined error.
            if (presenter?.getSelectedSubject() != null && presenter.getSelectedSubject()!!.id > -1) {
                if (presenter?.getSelectedFaculty() != null && presenter.getSelectedFaculty()!!.id > -1) {
                    return true
                } else {
                    showToast(R.string.select_faculty)
                    return false
                }
            } else if (presenter?.getSelectedFaculty() != null && presenter.getSelectedFaculty()!!.id > -1) {
                showToast(R.string.select_subject)
                return false
            } else {
                showError(getString(R.string.please_select_subject_faculty))
                return false
            }
        }
    }

    /**
     * Every timing of every selected day must have different start and end strings, with the end
     * not before the start. For example, 09:00:00 to 10:30:00 passes, while 10:00:00 to 10:00:00
     * and 18:00:00 to 09:00:00 both fail. Unselected days are skipped, and an empty list fails.
     */
    private fun isTimingValid(days: ArrayList<DayV2>): Boolean {
        if (days.size > 0) {
            days.forEach { day ->
                day.timingList.forEach { timing ->
                    if (day.isSelected) {
                        if (timing.dayStartTime != timing.dayEndTime) {
                            if (DateUtils2.parseTime(timing.dayEndTime).before(DateUtils2.parseTime(timing.dayStartTime))) {
                                return false
                            }
                        } else {
                            return false
                        }
                    }
                }
            }
            return true
        } else {
            return false
        }
    }

    private fun bindClickListeners() {
        // Indices 0 to 6 run from Sunday to Saturday and must match the TextView mapping in
        // toggleDay.
        sunText.setOnClickListener {
            toggleDay(0, AppConstants.WeekDay.SUNDAY.getDayString())
        }

        monText.setOnClickListener {
            toggleDay(1, AppConstants.WeekDay.MONDAY.getDayString())
        }

        tueText.setOnClickListener {
            toggleDay(2, AppConstants.WeekDay.TUESDAY.getDayString())
        }

        wedText.setOnClickListener {
            toggleDay(3, AppConstants.WeekDay.WEDNESDAY.getDayString())
        }

        thusText.setOnClickListener {
            toggleDay(4, AppConstants.WeekDay.THURSDAY.getDayString())
        }

        friText.setOnClickListener {
            toggleDay(5, AppConstants.WeekDay.FRIDAY.getDayString())
        }

        satText.setOnClickListener {
            toggleDay(6, AppConstants.WeekDay.SATURDAY.getDayString())
        }

        // The subject picker is given the batch id and course id, while the faculty picker below
        // is given the batch code as its option id.
        ll_select_subject.setOnClickListener {
            val intent = Intent(this, SelectActivity::class.java)
            intent.putParcelableArrayListExtra("param_selectable_list", presenter.getSubjectList())
            intent.putExtra("param_selected_item", presenter.getSelectedSubject())
            intent.putExtra("param_add_option_type", AppConstants.ADD_OPTION_TYPE.Subject)
            intent.putExtra("param_add_option_id", batchId)
            intent.putExtra("PARAM_ADD_SUBJECT_KEY", "batchId")
            intent.putExtra("PARAM_COURSE_KEY", courseId)
            startActivityForResult(intent, 1234)
        }

        ll_select_faculty.setOnClickListener {
            val intent = Intent(this, SelectActivity::class.java)
            intent.putParcelableArrayListExtra("param_selectable_list", presenter.getFacultyList())
            intent.putExtra("param_selected_item", presenter.getSelectedFaculty())
            intent.putExtra("param_add_option_type", AppConstants.ADD_OPTION_TYPE.Faculty)
            intent.putExtra("param_add_option_id", batchCode)
            startActivityForResult(intent, 1234)
        }

        b_done.setOnClickListener {
            onDoneClicked()
        }

        // Preselects a day passed by the caller, but only when both extras are present, the number
        // is not -1 and the string is not empty.
        if (intent.hasExtra("PARAM_DAY_SELECTED") && intent.hasExtra("PARAM_DAY_SELECTED_STR")) {
            val dayNumber = intent.getIntExtra("PARAM_DAY_SELECTED", -1)
            val dayString = intent.getStringExtra("PARAM_DAY_SELECTED_STR") ?: ""
            if (dayNumber != -1 && !TextUtils.isEmpty(dayString)) {
                toggleDay(dayNumber, dayString)
            }
        }
    }

    /**
     * Saves only after validation passes; success comes back through onBatchTimingSaved.
     */
    fun onDoneClicked() {
        if (validateInputs()) {
            adapter?.getSelectedDays()?.let {
                presenter.saveBatchTiming(it, batchId)
            }
        }
    }

    /**
     * Writes the new time into the shared DayV2 object in place, then asks the adapter to redraw
     * that row so the list shows the change.
     */
    private fun onTimePicked(isStartTime: Boolean, day: DayV2, timingIndex: Int, position: Int, hour: Int, minute: Int) {
        // Stored as HH:mm:ss
        val selectedTime = "${DateUtils2.padWithZero(hour.toString())}:${DateUtils2.padWithZero(minute.toString())}:00"
        if (isStartTime) {
            day.timingList[timingIndex].dayStartTime = selectedTime
        } else {
            day.timingList[timingIndex].dayEndTime = selectedTime
        }
        adapter?.updateDay(day, position)
    }
}
