/*
 * Loads the recipient groups and shows them as one multiple-choice list. It checks the rows the
 * caller had picked, and on Done it returns the new choice in the same extras it read. Row
 * positions follow a fixed order: batches, then courses, then the app-downloads row. Both the
 * restoring of checks and the building of the result read positions by that order.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.network.api.NotificationApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks a notification's recipients: the tutor's batches, courses and the app's users (app downloads). The
 * choice comes in and goes back as PARAM_SELECTED_/PARAM_UNSELECTED_BATCHES_ARRAY and _COURSES_ARRAY,
 * PARAM_ALL_BATCHES_SELECTED / PARAM_ALL_COURSES_SELECTED (1 when every one is picked) and
 * PARAM_APP_DOWNLOADS_OBJECT (only when picked).
 */
class NotificationRecipientsActivity : BaseActivity() {

    /**
     * These fields keep the loaded groups so finishWithChoice can map list positions back to
     * models; they stay empty until the request succeeds.
     */
    private var batches: List<RecipientModel> = emptyList()
    private var courses: List<RecipientModel> = emptyList()
    private var appDownloads: RecipientModel? = null
    private lateinit var list: ListView
    private var recipientsRequest: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_recipients)
        list = findViewById(R.id.lv_recipients)
        findViewById<android.view.View>(R.id.btn_recipients_done).setOnClickListener { finishWithChoice() }
        recipientsRequest = activityComponent.dataManager().api(NotificationApi::class.java).recipients()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it) }, { showError(it.localizedMessage) })
    }

    override fun onDestroy() {
        recipientsRequest?.dispose()
        super.onDestroy()
    }

    private fun show(model: NotificationRecipientsModel) {
        val data = model.data?.responseData
        batches = data?.batchData.orEmpty()
        courses = data?.courseData.orEmpty()
        // Only the first app-downloads entry is used, giving at most one extra row.
        appDownloads = data?.appDownloads?.firstOrNull()
        val rows = batches + courses + listOfNotNull(appDownloads)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, rows.map { "${it.type}: ${it.name}" })
        val batchesChosen = chosen("PARAM_SELECTED_BATCHES_ARRAY", "PARAM_UNSELECTED_BATCHES_ARRAY", "PARAM_ALL_BATCHES_SELECTED")
        val coursesChosen = chosen("PARAM_SELECTED_COURSES_ARRAY", "PARAM_UNSELECTED_COURSES_ARRAY", "PARAM_ALL_COURSES_SELECTED")
        rows.forEachIndexed { position, row ->
            list.setItemChecked(position, when (row) {
                in batches -> batchesChosen(row)
                in courses -> coursesChosen(row)
                else -> intent.hasExtra("PARAM_APP_DOWNLOADS_OBJECT")
            })
        }
    }

    /** Whether a row of one group was picked before: listed as selected, or all picked and not listed as unselected. */
    private fun chosen(selectedKey: String, unselectedKey: String, allKey: String): (RecipientModel) -> Boolean {
        // Rows are matched by value, not by object identity, so models from the caller's intent
        // match the freshly loaded ones.
        val selected = intent.getParcelableArrayListExtra<RecipientModel>(selectedKey).orEmpty().map { it.value }
        val unselected = intent.getParcelableArrayListExtra<RecipientModel>(unselectedKey).orEmpty().map { it.value }
        // A missing all-flag reads -1, which counts as not all picked. For example, with the flag
        // set to 1 and value 7 listed as unselected, every row of that group is checked except the
        // one with value 7.
        val all = intent.getIntExtra(allKey, -1) == 1
        return { it.value in selected || (all && it.value !in unselected) }
    }

    private fun finishWithChoice() {
        val checked = list.checkedItemPositions
        // Positions missing from the checked array read false, so rows never touched count as
        // unpicked. Course rows start after the batches. For example, with 3 batches the first
        // course is position 3, and with 2 courses the app-downloads row is position 5.
        val (pickedBatches, otherBatches) = batches.withIndex().partition { checked[it.index] }
        val (pickedCourses, otherCourses) = courses.withIndex().partition { checked[batches.size + it.index] }
        // Each all-flag is 1 only for a non-empty group with no unpicked rows; an empty group
        // sends 0.
        val result = Intent()
            .putParcelableArrayListExtra("PARAM_SELECTED_BATCHES_ARRAY", picked(pickedBatches))
            .putParcelableArrayListExtra("PARAM_UNSELECTED_BATCHES_ARRAY", ArrayList(otherBatches.map { it.value }))
            .putExtra("PARAM_ALL_BATCHES_SELECTED", if (batches.isNotEmpty() && otherBatches.isEmpty()) 1 else 0)
            .putParcelableArrayListExtra("PARAM_SELECTED_COURSES_ARRAY", picked(pickedCourses))
            .putParcelableArrayListExtra("PARAM_UNSELECTED_COURSES_ARRAY", ArrayList(otherCourses.map { it.value }))
            .putExtra("PARAM_ALL_COURSES_SELECTED", if (courses.isNotEmpty() && otherCourses.isEmpty()) 1 else 0)
        // The app-downloads extra is added only when that row exists and is checked. Its absence
        // means not picked, which matches how show reads it.
        if (appDownloads != null && checked[batches.size + courses.size]) result.putExtra("PARAM_APP_DOWNLOADS_OBJECT", appDownloads)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Marks each picked model as selected in place, so the objects held in batches and courses
     * change too.
     */
    private fun picked(rows: List<IndexedValue<RecipientModel>>): ArrayList<RecipientModel> =
        ArrayList(rows.map { it.value.apply { isSelected = true } })
}
