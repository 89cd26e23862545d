/*
 * Shows a student's report for one test, or for one subjective test, inside a course store.
 * onCreate reads the course, batch-test and content ids from the intent. It then injects and
 * attaches the presenter and asks it to fetch the stats. renderStats lays those stats out:
 * attempt-count and reattempt controls, then a first-attempt panel (or the subjective result
 * panel) and a latest-attempt panel, then the rank change between the two attempts. Solution,
 * answer-sheet and leaderboard buttons open other activities with extras built from the same ids.
 */
package co.valmera.app.ui.common.videostore.teststats

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import co.valmera.app.data.model.tests.student.StudentTestStats
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.data.model.videostore.course.Label
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import app.shared.core.ui.common.utils.toVisibility
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tests.sections.SectionsAdapter
import app.ui.date.AppConstants
import app.ui.date.ImageLoader
import app.ui.date.DateUtils2 as StringUtil
import co.valmera.mark.R
import kotlinx.android.synthetic.main.activity_store_test_stats.*
import java.util.Locale
import javax.inject.Inject

class StoreTestStatsActivity : BaseActivity(), StoreTestStatsView, SectionsAdapter.SectionClickListener {

    /**
     * These ids are filled from intent extras in onCreate, with -1 if an int extra is missing;
     * courseId and contentId are passed on to the leaderboard.
     */
    var courseId: Int? = null
    var batchTestId: String? = null
    var contentId: Int? = null

    @Inject
    lateinit var presenter: Presenter<StoreTestStatsView>
    /**
     * Set once in onCreate and read by renderStats and showSubjectiveResult to choose between the
     * subjective and the scored layout.
     */
    private var isSubjectiveTest: Boolean = false

    /**
     * Fills the whole screen from one stats object, taking the test name, attempt count and emblem
     * from the launching intent rather than from the stats.
     */
    override fun renderStats(studentTestStats: StudentTestStatsv2) {
        tv_oc_test_name.text = intent.getStringExtra("PARAM_TEST_NAME")
        if (StringUtil.isTextNotEmpty(studentTestStats.resultLabel)) {
            tv_label_result.visibility = View.VISIBLE
            tv_label_result.text = studentTestStats.resultLabel
        } else {
            tv_label_result.visibility = View.GONE
        }
        // A missing extra gives -1, which shows the reattempt button without a count; 0 hides
        // both; any other value, for example 2, shows the button and the formatted count.
        val reattemptsLeft = intent.getIntExtra("PARAM_NO_OF_ATTEMPTS", -1)
        if (isSubjectiveTest) {
            tv_label_result.text = studentTestStats.resultLabel
            // The label is visible only when a first attempt exists and is not yet evaluated; a
            // null first attempt makes the comparison false, so the label is hidden.
            tv_label_result.visibility = (studentTestStats.firstAttempt?.isEvaluated == false).toVisibility()
            bt_oc_attempt.visibility = View.GONE
        } else { // check remaining attempts for non-subjective tests
            when {
                reattemptsLeft == -1 -> {
                    llAttemptsLeft.visibility = View.GONE
                    bt_oc_attempt.visibility = View.VISIBLE
                    bt_oc_attempt.setText(R.string.label_reattempt_test)
                }
                reattemptsLeft == 0 -> {
                    bt_oc_attempt.visibility = View.GONE       // no attempts left
                    llAttemptsLeft.visibility = View.GONE
                }
                else -> {                               // some attempts left
                    llAttemptsLeft.visibility = View.VISIBLE
                    tvReattemptsLeft.visibility = View.VISIBLE
                    tvReattemptsLeft.text = String.format(Locale.getDefault(), getString(R.string.you_have_more_attemots_left), reattemptsLeft)
                    bt_oc_attempt.visibility = View.VISIBLE
                    bt_oc_attempt.setText(R.string.label_reattempt_test)
                }
            }
        }

        // A subjective test sends its first attempt to the subjective panel and leaves
        // ll_oc_firstAttempt as onCreate hid it.
        if (studentTestStats.firstAttempt != null) {
            if (isSubjectiveTest) showSubjectiveResult(studentTestStats.firstAttempt)
            else {
                showFirstAttempt(studentTestStats.firstAttempt)
                ll_oc_firstAttempt.visibility = View.VISIBLE
            }
        } else ll_oc_firstAttempt.visibility = View.GONE

        if (studentTestStats.lastAttempt != null) {
            showLatestAttempt(studentTestStats.lastAttempt)
            ll_oc_latestAttempt.visibility = View.VISIBLE
        } else ll_oc_latestAttempt.visibility = View.GONE
        try {
            // The rank comparison runs only when both attempts exist; the label is switched to the
            // projected-rank text before the rank check.
            if (studentTestStats.firstAttempt != null && studentTestStats.lastAttempt != null) {
                last_attempt_tv_rank_label_latest.text = getString(R.string.projected_rank)
                // A rank of 0 on either attempt ends the method here, so the projected-rank view
                // stays in its layout state.
                if (studentTestStats.firstAttempt?.rank == 0 || studentTestStats.lastAttempt?.rank == 0) {
                    return
                }
                tv_obtained_rank_projected.visibility = View.VISIBLE
                // rank change between the first and the latest attempt
                val delta = studentTestStats.firstAttempt!!.rank - studentTestStats.lastAttempt!!.rank
                if (delta > 0) {
                    tv_obtained_rank_projected.text = delta.toString()
                    tv_obtained_rank_projected.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0)
                } else if (delta != 0) {
                    tv_obtained_rank_projected.text = "${delta * -1}"
                    tv_obtained_rank_projected.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
                }
            }
        } catch (e: Exception) {
            tv_obtained_rank_projected.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Does nothing for null stats; otherwise shows marks, average, times, solution button,
     * sections and rank for the first attempt.
     */
    fun showFirstAttempt(stats: StudentTestStats?) {
        stats?.let {
            ll_oc_firstAttempt.visibility = View.VISIBLE
            // Null scored marks mean the student was absent, so the score shows the absent text,
            // max marks are hidden and the grade is "-".
            if (it.scoredMarks == null) {
                tv_scored_marks.text = getString(R.string.absent)
                tv_max_marks.visibility = View.GONE
                tv_obtained_grade.text = "-"
            } else {
                // Locale.US keeps a dot as decimal separator: 7.5 of 20 prints "7.50" and "
                // /20.00".
                tv_scored_marks.text = String.format(Locale.US, "%.2f", it.scoredMarks)
                tv_max_marks.text = String.format(Locale.US, " /%.2f", it.maxMarks)
                // A null grade leaves the grade view with whatever text it already had.
                it.studentObtainedGrade?.let {
                    tv_obtained_grade.text = it.toUpperCase()
                }
            }

            if (it.avgMarks != null) {
                tv_average_marks.text = String.format(Locale.US, "%.2f", it.avgMarks)
                tv_average_max_marks.text = String.format(Locale.US, " /%.2f", it.maxMarks)
            } else {
                tv_average_marks.text = "-"
                tv_average_max_marks.visibility = View.GONE
            }

            if (it.studentTimeTaken != null) tv_time_taken.text = it.studentTimeTaken
            if (it.avgTimeTaken != null) tv_avg_time_taken.text = it.avgTimeTaken

            if (TextUtils.isEmpty(it.solutionUrl)) {
                btn_view_sol.visibility = View.GONE
            } else {
                btn_view_sol.visibility = View.VISIBLE
            }

            // The listener is set even when the button is hidden; the lambda's it is the stats, so
            // it opens that attempt's solution URL.
            btn_view_sol.setOnClickListener { _ -> openCmsUrl(it.solutionUrl) }

            // The activity itself is passed as the section click listener; an empty or null list
            // hides the sections card.
            if (it.sectionsList != null && it.sectionsList.size > 0) {
                cv_sections.visibility = View.VISIBLE
                val sectionsLis = it.sectionsList
                val sectionsAdapter = SectionsAdapter(this, sectionsLis, false, true, this@StoreTestStatsActivity)
                rv_sections.adapter = sectionsAdapter
            } else {
                cv_sections.visibility = View.GONE
            }

            // Rank 0 is treated as no rank: the rank row is hidden and "-" is written.
            if (it.rank != 0) {
                ll_your_rank_first.visibility = View.VISIBLE
                tv_obtained_rank.text = it.rank.toString()
            } else {
                ll_your_rank_first.visibility = View.GONE
                tv_obtained_rank.text = "-"
            }
        }
    }

    /**
     * Same as the first-attempt panel for the latest-attempt views, without average marks, average
     * time or sections.
     */
    fun showLatestAttempt(stats: StudentTestStats?) {
        stats?.let {
            ll_oc_latestAttempt.visibility = View.VISIBLE
            if (it.scoredMarks == null) {
                tv_scored_marks_latest.text = getString(R.string.absent)
                tv_max_marks_latest.visibility = View.GONE
                tv_obtained_grade_latest.text = "-"
            } else {
                tv_scored_marks_latest.text = String.format(Locale.US, "%.2f", it.scoredMarks)
                tv_max_marks_latest.text = String.format(Locale.US, " /%.2f", it.maxMarks)
                it.studentObtainedGrade?.let {
                    tv_obtained_grade_latest.text = it.toUpperCase()
                }
            }

            if (it.studentTimeTaken != null) tv_time_taken_latest.text = it.studentTimeTaken

            if (TextUtils.isEmpty(it.solutionUrl)) {
                btn_view_sol_latest.visibility = View.GONE
            } else {
                btn_view_sol_latest.visibility = View.VISIBLE
            }

            btn_view_sol_latest.setOnClickListener { _ -> openCmsUrl(it.solutionUrl) }

            if (it.rank != 0) {
                ll_last_attempt_tv_rank_label_latest.visibility = View.VISIBLE
                tv_obtained_rank_latest.text = it.rank.toString()
            } else {
                ll_last_attempt_tv_rank_label_latest.visibility = View.GONE
                tv_obtained_rank_latest.text = "-"
            }
        }
    }

    /**
     * Shows either the pre-evaluation group or the post-evaluation group, chosen by isEvaluated,
     * and fills only the visible one.
     */
    fun showSubjectiveResult(stats: StudentTestStats?) {
        if (stats == null) return

        ll_subjective_test_pre_eval.visibility = (!stats.isEvaluated).toVisibility()
        ll_subjective_test_post_eval.visibility = stats.isEvaluated.toVisibility()

        if (stats.isEvaluated) {
            if (stats.scoredMarks == null) {
                tvScoreValue.text = getString(R.string.absent)
                tvScoreMaxValue.visibility = View.GONE
                tvYourGradeValue.text = "-"
            } else {
                tvScoreValue.text = String.format(Locale.US, "%.2f", stats.scoredMarks)
                tvScoreMaxValue.text = String.format(Locale.US, " /%.2f", stats.maxMarks)
                stats.studentObtainedGrade?.let {
                    tvYourGradeValue.text = it.toUpperCase(Locale.getDefault())
                }
            }
            // Highest score uses the same two-decimal format; note its max text has no leading
            // space.
            if (stats.maxScoredMarks == null) {
                tvHighestScoreMaxValue.visibility = View.GONE
                tvHighestScoreValue.text = "-"
            } else {
                tvHighestScoreValue.text = String.format(Locale.US, "%.2f", stats.maxScoredMarks)
                tvHighestScoreMaxValue.text = String.format(Locale.US, "/%.2f", stats.maxMarks)
            }
            rankViewsGroup.visibility = (stats.rank != 0).toVisibility()
            btnViewAnswerSheet.setOnClickListener { openCmsUrl(stats.solutionUrl) }
            // The leaderboard gets the subjective type plus the flag and both ids read in
            // onCreate.
            btnViewLeaderBoard.setOnClickListener {
                startActivity(Intent(this, LeaderBoardActivity::class.java).apply {
                    putExtra("PARAM_TYPE", "TYPE_SUBJECTIVE")
                    putExtra("IS_SUBJECTIVE_TEST", isSubjectiveTest)
                    putExtra("PARAM_COURSE_ID", courseId)
                    putExtra("PARAM_CONTENT_ID", contentId)
                })
            }
        } else {
            // populate holding message
            val label = intent.getParcelableExtra<Label>("PARAM_EMBLEM")
            label?.let {
                if (URLUtil.isValidUrl(it.iconUrl)) ImageLoader.loadImage(ivPreEvalIcon, it.iconUrl)
            }
            tvPreEvalHeader.text = label?.header ?: getString(R.string.answers_submitted)
            tvPreEvalSubHeading.text = label?.subHeader ?: getString(R.string.your_answers_for_this_test_have_been_submitted_successfully)
            tvSubmitTime.text = label?.subText ?: getString(R.string.submitted_on_date, stats.submissionTime)
        }
    }

    /**
     * Injection must come before onAttach, since presenter is lateinit and unset until inject
     * runs.
     */
    fun setupInjection() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Uses the test name extra as the title and shows the back arrow handled in
     * onOptionsItemSelected.
     */
    fun setupToolbar() {

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = intent.getStringExtra("PARAM_TEST_NAME")
    }

    /**
     * Delegates to setupToolbar.
     */
    fun refreshToolbar() {
        setupToolbar()
    }

    /**
     * Opens the given URL in the CMS web view through the PARAM_CMS_URL extra.
     */
    fun openCmsUrl(url: String) {
        startActivity(Intent(this, CMSWebviewActivity::class.java).apply {
            putExtra("PARAM_CMS_URL", url)
        })
    }

    override fun onRetry() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before the extras check and before the subjective views are hidden,
        // since those synthetic view references need the inflated layout.
        setContentView(R.layout.activity_store_test_stats)
        // Without any of the required extras the screen closes at once, before the presenter is
        // injected.
        if (!intent.hasExtra("PARAM_COURSE_ID") || !intent.hasExtra("PARAM_BATCH_TEST_ID")
                || !intent.hasExtra("PARAM_CONTENT_ID")) {
            showToast(R.string.error_loading_try_again)
            finish()
            return

        }
        // hasExtra was checked above, so these reads use the values sent; -1 applies only if the
        // stored type does not match.
        this.courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        this.contentId = intent.getIntExtra("PARAM_CONTENT_ID", -1)
        this.batchTestId = intent.getStringExtra("PARAM_BATCH_TEST_ID")

        // Subjective mode needs the flag both present and true; the scored-only sections are
        // hidden up front.
        isSubjectiveTest = intent.hasExtra("IS_SUBJECTIVE_TEST") && intent.getBooleanExtra("IS_SUBJECTIVE_TEST", false)
        if (isSubjectiveTest) {
            llAttemptsLeft.visibility = View.GONE
            cv_sections.visibility = View.GONE
            ll_oc_firstAttempt.visibility = View.GONE
            ll_oc_latestAttempt.visibility = View.GONE
        }
        AppConstants.trackEvent(this, "View report click OB")
        // The order matters: injection and attach, then the toolbar, then the fetch, which needs
        // the attached presenter.
        setupInjection()
        refreshToolbar()
        presenter.fetchTestStats(intent.getIntExtra("PARAM_COURSE_ID", -1), intent.getStringExtra("PARAM_BATCH_TEST_ID")!!,
                intent.getIntExtra("PARAM_CONTENT_ID", -1))
    }

    /**
     * Returns no view model.
     */
    override fun getBaseViewModel(): Any? {
        return null
    }

    override fun onDestroy() {
        // When onCreate finished early, the presenter was never injected, and touching it would
        // throw; the guard skips onDetach in that case.
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    /**
     * The toolbar home arrow acts like the back button; other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    companion object
}
