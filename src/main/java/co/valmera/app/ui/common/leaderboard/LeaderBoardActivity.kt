/*
 * Requests the leaderboard for one test and adds one text row per ranked student to a list. The
 * request runs off the main thread and is disposed along with the screen.
 */
package co.valmera.app.ui.common.leaderboard

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.data.network.api.TestsApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * A test's ranked students: of a batch test (PARAM_BATCH_TEST_ID, up to PARAM_LIMIT), or of a course's
 * subjective test (PARAM_TYPE "TYPE_SUBJECTIVE" with PARAM_COURSE_ID and PARAM_CONTENT_ID).
 */
class LeaderBoardActivity : BaseActivity() {

    private var call: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)
        val rows = findViewById<LinearLayout>(R.id.ll_leaderboard)
        val subjective = intent.getStringExtra("PARAM_TYPE") == "TYPE_SUBJECTIVE"
        // Only one set of ids is sent. A subjective test sends the course and content ids, with
        // nulls for the test id and the limit. Otherwise the batch test id and the limit are sent,
        // with nulls for the others. Missing extras become -1, or 0 for the limit.
        val request = if (subjective) api().leaderboard(null, intent.getIntExtra("PARAM_COURSE_ID", -1), intent.getIntExtra("PARAM_CONTENT_ID", -1), null)
        else api().leaderboard(intent.getIntExtra("PARAM_BATCH_TEST_ID", -1), null, null, intent.getIntExtra("PARAM_LIMIT", 0))
        call = request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                response.data.orEmpty().forEach {
                    rows.addView(TextView(this).apply {
                        // Missing marks show as 0.00. Locale.US keeps a dot as the decimal
                        // separator, e.g. 87.456 becomes 87.46.
                        text = getString(R.string.tests_student_rank_marks, it.rank, it.studentName, String.format(Locale.US, "%.2f", it.marks ?: 0.0))
                    })
                }
            }, { showError(it.localizedMessage) })
    }

    private fun api() = activityComponent.dataManager().api(TestsApi::class.java)

    override fun onDestroy() {
        call?.dispose()
        super.onDestroy()
    }
}
