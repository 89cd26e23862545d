/*
 * Shows one student's results for a single test and offers follow-up actions: solutions, the
 * leaderboard, a reattempt, peer challenges and a score card shared to WhatsApp. onCreate reads
 * the test, the batch and the ongoing flag from the launching intent, injects and binds views,
 * fills the header, then asks the presenter to fetch stats. The presenter's showTestStats callback
 * picks either the ongoing layout or the done layout, fills the first-attempt and last-attempt
 * cards and section lists, and then sets up the challenge cards and the shareable score card.
 * testModel, batchModel and isOngoingTest are set once in onCreate and read by almost every later
 * method. The presenter must be attached before any fetch so its results can reach this view.
 */
package co.valmera.app.ui.student.testdetails;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import androidx.core.content.ContextCompat;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent;
import co.valmera.app.data.model.peerchallenge.FooterCard;
import co.valmera.app.data.model.peerchallenge.ScoreBoardCard;
import co.valmera.app.data.model.peerchallenge.ScoreBoardSummary;
import co.valmera.app.data.model.student.TestLinkModel;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.student.StudentTestStats;
import co.valmera.app.data.model.tests.student.StudentTestStatsv2;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.appSharability.data.AppSharingData;
import co.valmera.app.ui.common.appSharability.data.TemplateData;
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity;
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;
import co.valmera.app.ui.student.peerchallenge.PeerChallengeWebViewActivity;
import co.valmera.app.ui.student.testdetails.givetest.WebTestActivity;
import co.valmera.mark.R;

import shared.app.core.data.AppPreferences;
import shared.app.core.utils.AnalyticsTracker;
import co.valmera.app.ui.base.ActivityComponent;
import app.shared.core.ui.common.utils.ViewUtils;
import co.valmera.app.ui.tests.sections.SectionsAdapter;
import app.core.common.ui.student.tests.performance.MvpPresenter;
import app.core.common.ui.student.tests.performance.MvpView;
import app.ui.date.AppConstants;
import app.ui.date.DateUtils2;
import shared.app.core.utils.DeeplinkNavigator;
import app.ui.date.ErrorLogger;
import app.ui.date.ImageLoader;
import app.ui.date.ShareUtils;

import java.util.HashMap;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Activity for the test-performance screen. It is the presenter's MvpView and receives section
 * taps from every SectionsAdapter it creates.
 */
public class StudentTestPerformanceActivity extends BaseActivity implements MvpView, SectionsAdapter.SectionClickListener {

    /**
     * Intent extra key for the boolean that lets showTestStats choose the ongoing layout. A
     * missing extra reads as false, which selects the done layout.
     */
    public static String EXTRA_IS_ONGOING = "PARAM_IS_ONGOING";
    /**
     * Injected in initInjection. It fetches stats, formats times, starts tests and supplies
     * organization data for the share card. It is attached to this view before the first fetch.
     */
    @Inject
    public MvpPresenter<MvpView> presenter;
    /**
     * Injected store, used only to supply the user hash substituted into the challenge-a-friend
     * link.
     */
    @Inject
    public AppPreferences dataManager;
    @BindView(R.id.tv_student_test_performance_test_name)
    public TextView tv_test_name;
    @BindView(R.id.tv_student_test_performance_assignee_name)
    public TextView tv_assignee_name;
    @BindView(R.id.rv_student_done_completed)
    public RelativeLayout button_container;
    @BindView(R.id.rl_button_text_container)
    public RelativeLayout rl_button_text;

    /**
     * Views inside the first "done" attempt card. They are looked up in bindAttemptViews rather
     * than by ButterKnife because the same ids repeat in several cards, so each lookup is scoped
     * to its parent card.
     */
    public TextView firstDoneMaxMarks;
    public TextView firstDoneObtainedMarks;
    public TextView firstDoneRank;
    public TextView firstDoneHighestObtained;
    public TextView firstDoneHighestMax;
    public TextView firstDoneTimeTaken;
    public TextView firstDoneAvgTime;
    public TextView firstDoneGrade;
    public TextView firstDoneAvgGrade;
    public Button firstDoneSolutionButton;
    public RelativeLayout firstDoneTimeLayout;
    public LinearLayout firstDoneRankLayout;

    /**
     * Views inside the last "done" card. They also carry the projected-rank widgets, which are
     * filled only when both attempts exist.
     */
    public TextView lastDoneMaxMarks;
    public TextView lastDoneObtainedMarks;
    public TextView lastDoneProjectedRank;
    public TextView lastDoneRank;
    public TextView lastDoneTimeTaken;
    public TextView lastDoneGrade;
    public TextView lastDoneAvgGrade;
    public Button lastDoneSolutionButton;
    public TextView lastDoneRankLabel;
    public LinearLayout lastDoneRankLayout;

    /**
     * Views inside the first "ongoing" card, which uses its own *_ongoing ids and has no rank or
     * average fields.
     */
    public TextView firstOngoingObtainedMarks;
    public TextView firstOngoingMaxMarks;
    public TextView firstOngoingTimeTaken;
    public TextView firstOngoingGrade;
    public Button firstOngoingSolutionButton;

    /**
     * Views inside the last "ongoing" card. They come from the same ids as the first ongoing card,
     * scoped to a different parent.
     */
    public TextView lastOngoingObtainedMarks;
    public TextView lastOngoingMaxMarks;
    public TextView lastOngoingTimeTaken;
    public TextView lastOngoingGrade;
    public Button lastOngoingSolutionButton;

    /**
     * Attempt and section cards. showTestStats toggles these so that only the cards for attempts
     * that exist are visible.
     */
    @BindView(R.id.cv_first_attempt_done) public View cv_first_attempt_done;
    @BindView(R.id.cv_last_attempt_done) public View cv_last_attempt_done;
    @BindView(R.id.cv_first_attempt_ongoing) public View cv_first_attempt_ongoing;
    @BindView(R.id.cv_last_attempt_ongoing) public View cv_last_attempt_ongoing;
    @BindView(R.id.cv_sections_done_first_attempt) public View cv_sections_done_first_attempt;
    @BindView(R.id.cv_sections_done_last_attempt) public View cv_sections_done_last_attempt;
    @BindView(R.id.cv_sections_ongoing_first_attempt) public View cv_sections_ongoing_first_attempt;
    @BindView(R.id.cv_sections_ongoing_last_attempt) public View cv_sections_ongoing_last_attempt;


    @BindView(R.id.tv_student_test_performance_first_attempt_label) public TextView tv_label_first_done;
    @BindView(R.id.tv_student_test_performance_last_attempt_label) public TextView tv_label_last_done;
    @BindView(R.id.tv_student_test_performance_first_attempt_label_ongoing) public TextView tv_label_first_ongoing;
    @BindView(R.id.tv_student_test_performance_last_attempt_label_ongoing) public TextView tv_label_last_ongoing;
    @BindView(R.id.tv_student_test_performance_test_to) public TextView tv_test_time;
    @BindView(R.id.tv_student_test_performance_test_date) public TextView tv_test_date;
    @BindView(R.id.ll_student_done_test) public LinearLayout ll_done_test;
    @BindView(R.id.ll_student_ongoing_test) public LinearLayout ll_ongoing_test;
    @BindView(R.id.llOnlineLabel) public LinearLayout ll_online_label;
    @BindView(R.id.llOfflineLabel) public LinearLayout ll_offline_label;
    @BindView(R.id.llPracticeLabel) public LinearLayout ll_practice_label;
    @BindView(R.id.btnReattemptTest) public Button btnReattemptTest;
    @BindView(R.id.tvReattemptsLeft) public TextView tvReattemptsLeft;
    @BindView(R.id.llAttemptsLeft) public LinearLayout llAttemptsLeft;
    @BindView(R.id.tv_student_test_performance_result_label) public TextView tv_label_result;
    @BindView(R.id.tv_challenges) public TextView tv_challenges;
    @BindView(R.id.rl_background_image) public RelativeLayout rlBackgroundImage;
    @BindView(R.id.bg_image) public ImageView bgImage;
    @BindView(R.id.rl_win_points) public RelativeLayout rlWinPoints;
    @BindView(R.id.llRank) public LinearLayout llRank;
    @BindView(R.id.ivRank) public ImageView ivRank;
    @BindView(R.id.tvRank) public TextView tvRank;
    @BindView(R.id.textRank) public TextView textRank;
    @BindView(R.id.llPoints) public LinearLayout llPoints;
    @BindView(R.id.ivPoints) public ImageView ivPoints;
    @BindView(R.id.tvPoints) public TextView tvPoints;
    @BindView(R.id.textPoints) public TextView textPoints;
    @BindView(R.id.ivBottomPoints) public ImageView ivBottomPoints;
    @BindView(R.id.ivNext) public ImageView ivNext;
    @BindView(R.id.tvWinPoints) public TextView tvWinPoints;
    @BindView(R.id.tvMissingOut) public TextView tvMissingOut;
    @BindView(R.id.tvScoreboard) public TextView tvScoreboard;
    @BindView(R.id.ll_challenges_card) public CardView ll_challenges_card;
    @BindView(R.id.button) public Button button;
    @BindView(R.id.ivWinPoints) public ImageView ivWinPoints;
    @BindView(R.id.tvButtonPointsText) public TextView tvButtonPointsText;
    @BindView(R.id.tvHow) public TextView tvHow;
    @BindView(R.id.llShareWhatsapp) public LinearLayout llShareWhatsAppButton;
    @BindView(R.id.cvShareContent) public CardView cvShareContent;
    @BindView(R.id.ivHeader) public ImageView ivLogo;
    @BindView(R.id.tvTitle1) public TextView tvTitle1;
    @BindView(R.id.tvTitle2) public TextView tvTitle2;
    @BindView(R.id.tvTitle3) public TextView tvTitle3;
    @BindView(R.id.tvTitle4) public TextView tvTitle4;
    @BindView(R.id.tvMaxMarks) public TextView tvMaxMarks;
    @BindView(R.id.tvTitle5) public TextView tvTitle5;
    @BindView(R.id.tvTitle6) public TextView tvTitle6;
    @BindView(R.id.tvOrgName) public TextView tvOrgName;
    @BindView(R.id.tvFooterSubtitle) public TextView tvFooterSubtitle;
    @BindView(R.id.clShareWhatsapp) public ConstraintLayout clShareWhatsapp;
    /**
     * Four section lists, one per attempt card. Each gets a new SectionsAdapter whenever its
     * attempt has a non-empty section list.
     */
    @BindView(R.id.rvSections)
    public RecyclerView rv_sections_done_first_attempt;
    @BindView(R.id.rvSections2)
    public RecyclerView rv_sections_done_last_attempt;
    @BindView(R.id.rvSections3)
    public RecyclerView rv_sections_ongoing_first_attempt;
    @BindView(R.id.rvSections4)
    public RecyclerView rv_sections_ongoing_last_attempt;
    /**
     * Read from the intent in onCreate and never null after it, because onCreate finishes the
     * activity when either extra is missing.
     */
    public BatchBaseModel batchModel;
    public TestBaseModel testModel;
    /**
     * Chosen by the caller. showTestStats uses the ongoing layout only if this is true and the
     * test also passes its attempted and type checks.
     */
    public boolean isOngoingTest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initUi, because ButterKnife binding and the findViewById
        // calls need the inflated views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_test_performance);
        // Both parcelable extras are required. Without either one the screen has nothing to show,
        // so it toasts and closes before any injection or binding happens.
        if (getIntent() != null && getIntent().getParcelableExtra("param_test") != null && getIntent().getParcelableExtra("param_batch_details") != null) {
            testModel = getIntent().getParcelableExtra("param_test");
            batchModel = getIntent().getParcelableExtra("param_batch_details");
            isOngoingTest = getIntent().getBooleanExtra(EXTRA_IS_ONGOING,false);
            // Injection has to come first: initUi reads presenter and the bound views, and both
            // are null until initInjection runs.
            initInjection();
            initUi();
        } else {
            showToast(R.string.error_showing_stats_exclamation_try_again);
            finish();
        }
    }

    /**
     * Sends one analytics event with the action title plus the batch's id, code, name, category,
     * subject and course, tagged with a fixed screen name. Any exception, such as a null batch
     * argument, is logged and not thrown, so analytics can never break a click handler.
     */
    public final void trackBatchEvent(String title,BatchBaseModel batchBaseModel) {
        try {
            HashMap<String, Object> props = new HashMap<>();
            props.put("ACTION",title);
            props.put("batchId",batchBaseModel.getBatchId());
            props.put("batchCode",batchBaseModel.getBatchCode());
            props.put("batchName",batchBaseModel.getName());
            props.put("batchCategory",batchBaseModel.getCategoryName());
            props.put("batchSubject",batchBaseModel.getSubjectName());
            props.put("batchCourse",batchBaseModel.getCourseName());
            props.put("Screen name","test_tab");
            AnalyticsTracker.INSTANCE.trackEvent(props, this);
        }catch (Exception e){
            ErrorLogger.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in setupToolbar. Tapping it closes the screen and
        // consumes the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs an analytics action for the current test's batch test id. Failures are logged, not
     * thrown.
     */
    public final void trackTestEvent(String title) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("ACTION", title);
            params.put("test ID", testModel.getBatchTestId());
            AnalyticsTracker.INSTANCE.trackEvent(params, this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Renders the off-screen share card, cvShareContent, at its current measured size and hands
     * the bitmap and the server's sharing text to the WhatsApp share helper. The clicked view
     * argument is not used for the image.
     */
    private void shareScoreCard(AppSharingData appSharingData, View view) {
        trackTestEvent("Share on whatsapp score card click");
        // Passing 0 for both sizes makes captureViewBitmap reuse the card's existing measurement,
        // so the card must already have been laid out with a nonzero size.
        Bitmap bitmap = captureViewBitmap(cvShareContent, 0, 0);
        ShareUtils.INSTANCE.shareOnWhatsApp(StudentTestPerformanceActivity.this, new WhatsAppSharingContent(bitmap, appSharingData.getSharingText()));
    }

    /**
     * Reattempt handler. It records an analytics event with batch and test identifiers and the
     * current attempt count, then always asks the presenter to start the test, even if the
     * tracking step threw.
     */
    private void onAttemptTestClick(View v) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("ACTION", "Online test attempt click");
            params.put("batchId", batchModel.getBatchId());
            params.put("batchCode", batchModel.getBatchCode());
            params.put("batchTestId", testModel.getBatchTestId());
            // This is the value after any reset in showTestStats. When the presenter reported that
            // attempts should reset, it reads 0 here.
            params.put("noOfAttemptsLeft", testModel.getNumberOfAttempts());
            AnalyticsTracker.INSTANCE.trackEvent(params,this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        presenter.startTest(testModel);
    }

    /**
     * Opens the leaderboard limited to this batch for the current test. The test id and row limit
     * come from the stats response, and the batch test id comes from the intent model.
     */
    private void openLeaderboard(StudentTestStatsv2 it, View v) {
        Intent intent = new Intent(this, LeaderBoardActivity.class);
        intent.putExtra("PARAM_BATCH_TEST_ID", testModel.getBatchTestId());
        intent.putExtra("PARAM_TYPE", "TYPE_BATCH_ONLY");
        intent.putExtra("PARAM_TEST_ID", it.getTestId());
        intent.putExtra("PARAM_LIMIT", it.getLimit());
        startActivity(intent);
    }

    /**
     * The four solution openers below behave identically: each opens the attempt's solution URL in
     * the CMS web view. They are wired only to buttons whose attempt exists.
     */
    private void openDoneFirstSolution(StudentTestStats attempt, View v) {
        startActivity(new Intent(this, CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", attempt.getSolutionUrl()));
    }

    private void openDoneLastSolution(StudentTestStats attempt, View v) {
        startActivity(new Intent(this, CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", attempt.getSolutionUrl()));
    }

    private void openOngoingFirstSolution(StudentTestStats attempt, View v) {
        startActivity(new Intent(this, CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", attempt.getSolutionUrl()));
    }

    private void openOngoingLastSolution(StudentTestStats attempt, View v) {
        startActivity(new Intent(this, CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", attempt.getSolutionUrl()));
    }

    @Override
    public void openTest(TestLinkModel.TestLink requestedTestLink, TestBaseModel model) {
        //check the online test type
        if (requestedTestLink.getOnlineTestType() == AppConstants.OnlineTestType.PRO_PROFS.getValue()) {
            // This branch launches the external web-test screen with the test model and the link
            // URL, then closes this screen.
            startActivityForResult(new Intent(this, WebTestActivity.class).putExtra("PARAM_TEST", model).putExtra("PARAM_URL", requestedTestLink.getUrl()), 1324);
            finish();
        } else {
            // A non-null isNative that differs from YES opens the URL in the CMS web view. A null
            // value or YES goes to the instructions screen with the test id and CMS access token.
            // Both paths close this screen afterwards.
            if (requestedTestLink.getIsNative() != null && requestedTestLink.getIsNative() != AppConstants.ChatOption.YES.getValue())
                startActivity(new Intent(this, CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", requestedTestLink.getUrl()));
            else
                startActivity(new Intent(this, InstructionsActivity.class).putExtra("PARAM_TEST_ID", requestedTestLink.getTestId()).putExtra("PARAM_CMS_ACT", requestedTestLink.getCmsAccessToken()));
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first. Only the peer-challenge request code then
        // triggers a refetch.
        super.onActivityResult(requestCode, resultCode, data);
        // refresh the stats after returning from the peer challenge screen
        if (requestCode == 1231) {
            // 1231 matches the request code used when the challenge-a-friend button starts
            // PeerChallengeWebViewActivity. On return the stats are fetched again, whatever result
            // code came back.
            presenter.fetchTestStats(testModel.getBatchTestId(), batchModel.getBatchCode());
        }
    }

    /**
     * The order matters: inject so presenter and dataManager exist, bind so the annotated views
     * are filled, then attach so the presenter can call this view back.
     */
    public final void initInjection() {
        getActivityComponent().inject(this);
        setUnBinder(ButterKnife.bind(this));
        presenter.attachView(this);
    }

    @Override
    public void onNavigateBack() {
        onBackPressed();
    }


    /**
     * Lint flags repeated ids such as tv_max_marks. Here each id is looked up inside a different
     * parent card, so every field receives that card's own child view.
     */
    @SuppressLint("CutPasteId")
    public final void bindAttemptViews() {
        firstDoneMaxMarks = cv_first_attempt_done.findViewById(R.id.tv_max_marks);
        firstDoneHighestObtained =cv_first_attempt_done.findViewById(R.id.tv_highest_obtained_marks);
        firstDoneHighestMax = cv_first_attempt_done.findViewById(R.id.tv_highest_max_marks);
        firstDoneTimeTaken = cv_first_attempt_done.findViewById(R.id.tv_time_taken);
        firstDoneAvgTime =  cv_first_attempt_done.findViewById(R.id.tv_avg_time_taken);
        firstDoneGrade =  cv_first_attempt_done.findViewById(R.id.tv_obtained_grade);
        firstDoneAvgGrade = cv_first_attempt_done.findViewById(R.id.tv_avg_grade);
        firstDoneSolutionButton = cv_first_attempt_done.findViewById(R.id.btn_view_sol);
        firstDoneObtainedMarks = cv_first_attempt_done.findViewById(R.id.tv_obtained_marks);
        firstDoneTimeLayout =  cv_first_attempt_done.findViewById(R.id.rl_student_test_time);
        firstDoneRankLayout = cv_first_attempt_done.findViewById(R.id.ll_done_rank);
        firstDoneRank =  cv_first_attempt_done.findViewById(R.id.tv_obtained_rank);

        lastDoneMaxMarks = cv_last_attempt_done.findViewById(R.id.tv_max_marks);
        lastDoneTimeTaken =  cv_last_attempt_done.findViewById(R.id.tv_time_taken);
        lastDoneGrade =  cv_last_attempt_done.findViewById(R.id.tv_obtained_grade);
        lastDoneAvgGrade =  cv_last_attempt_done.findViewById(R.id.tv_avg_grade);
        lastDoneSolutionButton =  cv_last_attempt_done.findViewById(R.id.btn_view_sol);
        lastDoneObtainedMarks =  cv_last_attempt_done.findViewById(R.id.tv_obtained_marks);
        lastDoneProjectedRank =  cv_last_attempt_done.findViewById(R.id.tv_obtained_rank_projected);
        // The rank label and projected rank exist only on the last done card. showTestStats sets
        // them when both attempts are present.
        lastDoneRankLabel =  cv_last_attempt_done.findViewById(R.id.tv_rank_label);
        lastDoneRankLayout = cv_last_attempt_done.findViewById(R.id.ll_done_rank);
        lastDoneRank =  cv_last_attempt_done.findViewById(R.id.tv_obtained_rank);

        firstOngoingObtainedMarks = cv_first_attempt_ongoing.findViewById(R.id.tv_obtained_marks_ongoing);
        firstOngoingMaxMarks = cv_first_attempt_ongoing.findViewById(R.id.tv_max_marks_ongoing);
        firstOngoingTimeTaken = cv_first_attempt_ongoing.findViewById(R.id.tv_time_taken_ongoing);
        firstOngoingGrade = cv_first_attempt_ongoing.findViewById(R.id.tv_obtained_grade_ongoing);
        firstOngoingSolutionButton = cv_first_attempt_ongoing.findViewById(R.id.btn_view_sol_ongoing);

        lastOngoingObtainedMarks = cv_last_attempt_ongoing.findViewById(R.id.tv_obtained_marks_ongoing);
        lastOngoingMaxMarks = cv_last_attempt_ongoing.findViewById(R.id.tv_max_marks_ongoing);
        lastOngoingTimeTaken = cv_last_attempt_ongoing.findViewById(R.id.tv_time_taken_ongoing);
        lastOngoingGrade = cv_last_attempt_ongoing.findViewById(R.id.tv_obtained_grade_ongoing);
        lastOngoingSolutionButton = cv_last_attempt_ongoing.findViewById(R.id.btn_view_sol_ongoing);
    }

    /**
     * Uses the layout's toolbar as the action bar with a back arrow. getSupportActionBar is
     * non-null here because setSupportActionBar has just been called.
     */
    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.test_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Bottom sheet showing three counts for the "how it works" link. The counts come from the
     * footer card's how-block, and both the apply button and the close icon only dismiss it.
     */
    public final void showChallengeResultSheet(int won, int lost, int notAttempted) {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.layout_challenge_work_bottom_sheet, null);
        Button apply = view.findViewById(R.id.tv_apply);
        ImageView close = view.findViewById(R.id.ivClose);
        TextView tvWon = view.findViewById(R.id.tvWon);
        TextView tvLost = view.findViewById(R.id.tvLost);
        TextView tvNotAttempted = view.findViewById(R.id.tvNotAttempted);

        // The counts are plain ints, so 0 shows as "0" rather than a dash.
        tvWon.setText(String.valueOf(won));
        tvLost.setText(String.valueOf(lost));
        tvNotAttempted.setText(String.valueOf(notAttempted));

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                dialog.dismiss();

            }
        });
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void showTestStats(StudentTestStatsv2 testStats) {
        bindChallengeCards(testStats.getChallengesCard(), testStats.getCanWinCard(), testStats.getChallengeFriendCTA());
        StudentTestStats firstAttemptStats = testStats.getFirstAttempt();
        StudentTestStats lastAttemptStats = testStats.getLastAttempt();
        // The result label is shown only when the response carries non-empty text. Otherwise it is
        // removed from the layout.
        if (DateUtils2.isTextNotEmpty(testStats.getResultLabel())){
            tv_label_result.setText(testStats.getResultLabel());
            tv_label_result.setVisibility(View.VISIBLE);
        }else
            tv_label_result.setVisibility(View.GONE);

        // The ongoing layout needs all three conditions: the caller flagged the test as ongoing,
        // the test is marked attempted, and its type is Online or Practice. Anything else,
        // including every Offline test, falls through to the done layout.
        if (isOngoingTest && testModel != null && testModel.getIsAttempted() == AppConstants.ChatOption.YES.getValue() && (testModel.getTestType() == AppConstants.TestType.Online.getValue()
                || testModel.getTestType() == AppConstants.TestType.Practice.getValue())) {
            ll_ongoing_test.setVisibility(View.VISIBLE);
            ll_done_test.setVisibility(View.GONE);
            // Done-layout labels are hidden so they cannot show over the ongoing cards.
            tv_label_first_done.setVisibility(View.GONE);
            tv_label_last_done.setVisibility(View.GONE);
            if (firstAttemptStats != null) {
                cv_first_attempt_ongoing.setVisibility(View.VISIBLE);// show first attempt
                // A null scored mark means the student was absent: "absent" is shown, the
                // max-marks suffix is hidden and the grade becomes a dash.
                if (firstAttemptStats.getScoredMarks() == null) {
                    firstOngoingObtainedMarks.setText(R.string.absent);
                    firstOngoingMaxMarks.setVisibility(View.GONE);
                    firstOngoingGrade.setText("-");
                } else {
                    // Locale.US keeps the decimal point a dot on every device and always prints
                    // two places, so 45.5 becomes "45.50" and a max of 60 becomes " /60.00".
                    firstOngoingObtainedMarks.setText(String.format(Locale.US, "%.2f", firstAttemptStats.getScoredMarks()));
                    if (firstAttemptStats.getMaxMarks() != null)
                        firstOngoingMaxMarks.setText(String.format(Locale.US, " /%.2f", firstAttemptStats.getMaxMarks()));
                    else
                        firstOngoingMaxMarks.setText(" / -");

                    // Grades are shown in upper case, so "b+" becomes "B+". An empty or missing
                    // grade shows "-".
                    if (DateUtils2.isTextNotEmpty(firstAttemptStats.getStudentObtainedGrade())) {
                        firstOngoingGrade.setText(firstAttemptStats.getStudentObtainedGrade().toUpperCase());
                    } else {
                        firstOngoingGrade.setText("-");
                    }
                }
                // Time taken is formatted by DateUtils2 only when the string is non-empty;
                // otherwise a dash is shown.
                if (DateUtils2.isTextNotEmpty(firstAttemptStats.getStudentTimeTaken()))
                    firstOngoingTimeTaken.setText(String.valueOf(DateUtils2.formatDuration(firstAttemptStats.getStudentTimeTaken(), this)));
                else
                    firstOngoingTimeTaken.setText("-");
                // The button is visible only when there is a solution URL. The listener is
                // attached either way, but a hidden button cannot be tapped.
                if (TextUtils.isEmpty(firstAttemptStats.getSolutionUrl())) {
                    firstOngoingSolutionButton.setVisibility(View.GONE);
                } else {
                    firstOngoingSolutionButton.setVisibility(View.VISIBLE);
                }

                firstOngoingSolutionButton.setOnClickListener(v -> openOngoingFirstSolution(firstAttemptStats, v));

                // The section card is shown only for a non-null, non-empty list. A new adapter is
                // created each time, so a refetch replaces the previous rows.
                if (!(firstAttemptStats.getSectionsList() == null || firstAttemptStats.getSectionsList().size() <= 0)) {
                    cv_sections_ongoing_first_attempt.setVisibility(View.VISIBLE);
                    SectionsAdapter firstOngoingSectionsAdapter = new SectionsAdapter(this, firstAttemptStats.getSectionsList(), false, true, this);
                    rv_sections_ongoing_first_attempt.setAdapter(firstOngoingSectionsAdapter);
                } else {
                    cv_sections_ongoing_first_attempt.setVisibility(View.GONE);
                }

            } else {
                // With no first attempt, both its card and its section card are hidden.
                cv_first_attempt_ongoing.setVisibility(View.GONE);
                cv_sections_ongoing_first_attempt.setVisibility(View.GONE);
            }
            // show last attempt
            if (lastAttemptStats != null) {
                // The first and last labels appear only when a last attempt exists. A single
                // attempt is shown without labels, since nothing needs telling apart.
                tv_label_first_ongoing.setVisibility(View.VISIBLE);
                tv_label_last_ongoing.setVisibility(View.VISIBLE);
                cv_last_attempt_ongoing.setVisibility(View.VISIBLE);// show last attempt
                if (lastAttemptStats.getScoredMarks() == null) {
                    lastOngoingObtainedMarks.setText(R.string.absent);
                    lastOngoingMaxMarks.setVisibility(View.GONE);
                    lastOngoingGrade.setText("-");
                } else {
                    lastOngoingObtainedMarks.setText(String.format(Locale.US, "%.2f", lastAttemptStats.getScoredMarks()));
                    if (lastAttemptStats.getMaxMarks() != null)
                        lastOngoingMaxMarks.setText(String.format(Locale.US, " /%.2f", lastAttemptStats.getMaxMarks()));
                    else
                        lastOngoingMaxMarks.setText(" / -");

                    if (DateUtils2.isTextNotEmpty(lastAttemptStats.getStudentObtainedGrade())) {
                        lastOngoingGrade.setText(lastAttemptStats.getStudentObtainedGrade().toUpperCase());
                    } else {
                        lastOngoingGrade.setText("-");
                    }
                }
                if (DateUtils2.isTextNotEmpty(lastAttemptStats.getStudentTimeTaken()))
                    lastOngoingTimeTaken.setText(String.valueOf(DateUtils2.formatDuration(lastAttemptStats.getStudentTimeTaken(), this)));
                else
                    lastOngoingTimeTaken.setText("-");
                if (TextUtils.isEmpty(lastAttemptStats.getSolutionUrl())) {
                    lastOngoingSolutionButton.setVisibility(View.GONE);
                } else {
                    lastOngoingSolutionButton.setVisibility(View.VISIBLE);
                }
                lastOngoingSolutionButton.setOnClickListener(v -> openOngoingLastSolution(lastAttemptStats, v));
                if (!(lastAttemptStats.getSectionsList() == null || lastAttemptStats.getSectionsList().size() <= 0)) {
                    cv_sections_ongoing_last_attempt.setVisibility(View.VISIBLE);
                    SectionsAdapter lastOngoingSectionsAdapter = new SectionsAdapter(this, lastAttemptStats.getSectionsList(), false, true, this);
                    rv_sections_ongoing_last_attempt.setAdapter(lastOngoingSectionsAdapter);
                } else
                    cv_sections_ongoing_last_attempt.setVisibility(View.GONE);
            } else {
                // With no last attempt, its cards and both ongoing labels are hidden.
                cv_last_attempt_ongoing.setVisibility(View.GONE);
                cv_sections_ongoing_last_attempt.setVisibility(View.GONE);
                tv_label_first_ongoing.setVisibility(View.GONE);
                tv_label_last_ongoing.setVisibility(View.GONE);
            }

            // Starts out invisible so it keeps its space, then one of the attempt-count branches
            // below sets the final state.
            btnReattemptTest.setVisibility(View.INVISIBLE);
            // When the presenter reports that attempts should reset, the count is forced to 0 on
            // the shared testModel, which sends the next check to the "no reattempt" branch.
            // onAttemptTestClick then also reports 0.
            if(presenter.shouldResetAttempts()){
                testModel.setNumberOfAttempts(0L);
            }

            // -1 shows the reattempt button with no count message. 0 hides both the button and the
            // message. Any other value, for example 2, shows the button and the "you have 2
            // attempts" message formatted with that count.
            if (testModel.getNumberOfAttempts() == -1) {
                llAttemptsLeft.setVisibility(View.GONE);
                btnReattemptTest.setVisibility(View.VISIBLE);
                btnReattemptTest.setText(R.string.label_reattempt_test);
            } else if (testModel.getNumberOfAttempts() == 0) {
                btnReattemptTest.setVisibility(View.GONE);
                llAttemptsLeft.setVisibility(View.GONE);
            } else {
                llAttemptsLeft.setVisibility(View.VISIBLE);
                tvReattemptsLeft.setVisibility(View.VISIBLE);
                tvReattemptsLeft.setText(getString(R.string.label_msg_you_have_x_attempt_before_deadline, testModel.getNumberOfAttempts()));
                btnReattemptTest.setVisibility(View.VISIBLE);
                btnReattemptTest.setText(R.string.label_reattempt_test);
            }
            // Attached in every branch. When the button is GONE it cannot be tapped.
            btnReattemptTest.setOnClickListener(v -> onAttemptTestClick(v));
        } else {
            // Done layout: this covers every Offline test and any test that did not pass the
            // ongoing checks. Ongoing labels and the attempts-left row are hidden here.
            ll_ongoing_test.setVisibility(View.GONE);
            ll_done_test.setVisibility(View.VISIBLE);
            tv_label_first_ongoing.setVisibility(View.GONE);
            tv_label_last_ongoing.setVisibility(View.GONE);
            llAttemptsLeft.setVisibility(View.GONE);

            // first attempt done
            if (firstAttemptStats != null) {
                cv_first_attempt_done.setVisibility(View.VISIBLE);// show first attempt
                if (firstAttemptStats.getScoredMarks() == null) {
                    firstDoneObtainedMarks.setText(R.string.absent);
                    firstDoneMaxMarks.setVisibility(View.GONE);
                    firstDoneGrade.setText("-");
                } else {
                    firstDoneObtainedMarks.setText(String.format(Locale.US, "%.2f", firstAttemptStats.getScoredMarks()));
                    if (firstAttemptStats.getMaxMarks() != null)
                        firstDoneMaxMarks.setText(String.format(Locale.US, " /%.2f", firstAttemptStats.getMaxMarks()));
                    else
                        firstDoneMaxMarks.setText(" / -");

                    if (DateUtils2.isTextNotEmpty(firstAttemptStats.getStudentObtainedGrade())) {
                        firstDoneGrade.setText(firstAttemptStats.getStudentObtainedGrade().toUpperCase());
                    } else {
                        firstDoneGrade.setText("-");
                    }
                }

                // A rank of 0 means there is no rank, so the rank row is hidden. Otherwise the
                // number is shown, for example "12".
                if (firstAttemptStats.getRank() != 0) {
                    firstDoneRankLayout.setVisibility(View.VISIBLE);
                    firstDoneRank.setText(String.valueOf(firstAttemptStats.getRank()));
                } else {
                    firstDoneRankLayout.setVisibility(View.GONE);
                    firstDoneRank.setText("-");
                }

                // The highest-score block pairs the top scored marks with this attempt's max
                // marks, both with two decimals. A missing value becomes a dash.
                if (firstAttemptStats.getMaxScoredMarks() != null) {
                    firstDoneHighestObtained.setText(String.format(Locale.US, "%.2f", firstAttemptStats.getMaxScoredMarks()));
                } else {
                    firstDoneHighestObtained.setText("-");
                }
                if (firstAttemptStats.getMaxMarks() != null) {
                    firstDoneHighestMax.setText(String.format(Locale.US, " /%.2f", firstAttemptStats.getMaxMarks()));
                } else {
                    firstDoneHighestMax.setText(" /-");
                }

                if (DateUtils2.isTextNotEmpty(firstAttemptStats.getStudentTimeTaken()))
                    firstDoneTimeTaken.setText(String.valueOf(DateUtils2.formatDuration(firstAttemptStats.getStudentTimeTaken(), this)));
                else
                    firstDoneTimeTaken.setText("-");
                // Average time and average grade are shown only on the first done card. Missing
                // values show "-".
                if (DateUtils2.isTextNotEmpty(firstAttemptStats.getAvgTimeTaken()))
                    firstDoneAvgTime.setText(String.valueOf(DateUtils2.formatDuration(firstAttemptStats.getAvgTimeTaken(), this)));
                else
                    firstDoneAvgTime.setText("-");
                if (DateUtils2.isTextNotEmpty(firstAttemptStats.getAvgGrade()))
                    firstDoneAvgGrade.setText(firstAttemptStats.getAvgGrade().toUpperCase());
                else
                    firstDoneAvgGrade.setText("-");

                // For Offline tests the first card's button becomes a leaderboard button. It is
                // hidden when the stats limit is 0, and a click listener is set only when the test
                // id is not -1.
                if (testModel.getTestType() == AppConstants.TestType.Offline.getValue()) {
                    if (testStats.getLimit() == 0)
                        firstDoneSolutionButton.setVisibility(View.GONE);
                    else
                        firstDoneSolutionButton.setVisibility(View.VISIBLE);
                    firstDoneSolutionButton.setText(R.string.label_view_leaderboard);
                    if (testStats.getTestId() != -1) {
                        firstDoneSolutionButton.setOnClickListener(v -> openLeaderboard(testStats, v));
                    }
                } else if (TextUtils.isEmpty(firstAttemptStats.getSolutionUrl())) {
                    firstDoneSolutionButton.setVisibility(View.GONE);
                } else {
                    firstDoneSolutionButton.setVisibility(View.VISIBLE);
                    firstDoneSolutionButton.setOnClickListener(v -> openDoneFirstSolution(firstAttemptStats, v));
                }

                // The done card's section list follows the same rule as the ongoing one: it is
                // shown only for a non-empty list, with a new adapter each time.
                if (!(firstAttemptStats.getSectionsList() == null || firstAttemptStats.getSectionsList().size() <= 0)) {
                    cv_sections_done_first_attempt.setVisibility(View.VISIBLE);
                    SectionsAdapter firstAttemptSectionsAdapter = new SectionsAdapter(this, firstAttemptStats.getSectionsList(), false, true, this);
                    rv_sections_done_first_attempt.setAdapter(firstAttemptSectionsAdapter);
                } else {
                    cv_sections_done_first_attempt.setVisibility(View.GONE);
                }

            } else {
                // With no first attempt, its card and its section card are hidden.
                cv_first_attempt_done.setVisibility(View.GONE);
                cv_sections_done_first_attempt.setVisibility(View.GONE);
            }

            // last attempt done
            if (lastAttemptStats != null) {
                // A last attempt also turns on both done labels so the two cards can be told
                // apart.
                cv_last_attempt_done.setVisibility(View.VISIBLE);
                tv_label_first_done.setVisibility(View.VISIBLE);
                tv_label_last_done.setVisibility(View.VISIBLE);
                if (lastAttemptStats.getScoredMarks() == null) {
                    lastDoneObtainedMarks.setText(R.string.absent);
                    lastDoneMaxMarks.setVisibility(View.GONE);
                    lastDoneGrade.setText("-");
                } else {
                    lastDoneObtainedMarks.setText(String.format(Locale.US, "%.2f", lastAttemptStats.getScoredMarks()));
                    if (lastAttemptStats.getMaxMarks() != null)
                        lastDoneMaxMarks.setText(String.format(Locale.US, " /%.2f", lastAttemptStats.getMaxMarks()));
                    else
                        lastDoneMaxMarks.setText(" / -");

                    if (DateUtils2.isTextNotEmpty(lastAttemptStats.getStudentObtainedGrade())) {
                        lastDoneGrade.setText(lastAttemptStats.getStudentObtainedGrade().toUpperCase());
                    } else {
                        lastDoneGrade.setText("-");
                    }
                }
                if (DateUtils2.isTextNotEmpty(lastAttemptStats.getStudentTimeTaken()))
                    lastDoneTimeTaken.setText(String.valueOf(DateUtils2.formatDuration(lastAttemptStats.getStudentTimeTaken(), this)));
                else
                    lastDoneTimeTaken.setText("-");
                if (DateUtils2.isTextNotEmpty(lastAttemptStats.getAvgGrade()))
                    lastDoneAvgGrade.setText(lastAttemptStats.getAvgGrade().toUpperCase());
                else
                    lastDoneAvgGrade.setText("-");
                // The solution button's visibility depends only on the URL. Unlike the first card,
                // there is no offline leaderboard handling here.
                if (TextUtils.isEmpty(lastAttemptStats.getSolutionUrl())) {
                    lastDoneSolutionButton.setVisibility(View.GONE);
                } else {
                    lastDoneSolutionButton.setVisibility(View.VISIBLE);
                }
                // A rank of 0 hides the rank row, as on the first card.
                if (lastAttemptStats.getRank() != 0) {
                    lastDoneRankLayout.setVisibility(View.VISIBLE);
                    lastDoneRank.setText(String.valueOf(lastAttemptStats.getRank()));
                } else {
                    lastDoneRankLayout.setVisibility(View.GONE);
                    lastDoneRank.setText("-");
                }
                lastDoneSolutionButton.setOnClickListener(v -> openDoneLastSolution(lastAttemptStats, v));

                if (!(lastAttemptStats.getSectionsList() == null || lastAttemptStats.getSectionsList().size() <= 0)) {
                    cv_sections_done_last_attempt.setVisibility(View.VISIBLE);
                    SectionsAdapter lastAttemptSectionsAdapter = new SectionsAdapter(this, lastAttemptStats.getSectionsList(), false, true, this);
                    rv_sections_done_last_attempt.setAdapter(lastAttemptSectionsAdapter);
                } else {
                    cv_sections_done_last_attempt.setVisibility(View.GONE);
                }

            } else {
                // With no last attempt, the last cards and both done labels are hidden.
                cv_last_attempt_done.setVisibility(View.GONE);
                cv_sections_done_last_attempt.setVisibility(View.GONE);
                tv_label_first_done.setVisibility(View.GONE);
                tv_label_last_done.setVisibility(View.GONE);
            }

            // The projected rank compares the two attempts' ranks and is computed only when both
            // attempts are present.
            if (firstAttemptStats != null && lastAttemptStats != null) {
                try {
                    lastDoneRankLabel.setText(R.string.projected_rank);
                    // Both ranks must be nonzero. Otherwise the projected-rank view's visibility
                    // is left as it was.
                    if (firstAttemptStats.getRank() != 0 && lastAttemptStats.getRank() != 0) {
                        lastDoneProjectedRank.setVisibility(View.VISIBLE);
                        // A lower rank number is better, so a positive difference is an
                        // improvement. First 10 and last 4 give 6 with an up arrow. First 3 and
                        // last 7 give -4, shown as 4 with a down arrow. Equal ranks give 0 and
                        // leave the text and icon unchanged.
                        int rank = firstAttemptStats.getRank() - lastAttemptStats.getRank();
                        if (rank > 0) {
                            lastDoneProjectedRank.setText(String.valueOf(rank));
                            lastDoneProjectedRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
                        } else if (rank != 0) {
                            lastDoneProjectedRank.setText(String.valueOf(rank * -1));
                            lastDoneProjectedRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
                        }
                    }
                } catch (Exception e) {
                    lastDoneProjectedRank.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
            // The done layout never offers a reattempt. INVISIBLE keeps the button's space in the
            // layout.
            btnReattemptTest.setVisibility(View.INVISIBLE);
        }
        // Share data is optional. Without it the whole WhatsApp share area is hidden.
        AppSharingData appSharingData = testStats.getShareabilityData();
        if (appSharingData != null) {
            clShareWhatsapp.setVisibility(View.VISIBLE);
            TemplateData templateData = appSharingData.getTemplateType();
            if (templateData != null) {
                // The template's app name and icon are overwritten with the presenter's
                // organization values before use, so the server values for these two fields are
                // never displayed.
                templateData.setAppName(presenter.getOrganization().getOrgName());
                templateData.setAppIcon(presenter.getOrganization().getAppIconUrl());

                if (appSharingData.getFooterTextColor() != null) {
                    // The footer colour is applied to both the organization name and the subtitle.
                    // Color.parseColor expects forms like "#RRGGBB".
                    tvOrgName.setTextColor(Color.parseColor(appSharingData.getFooterTextColor()));
                    tvFooterSubtitle.setTextColor(Color.parseColor(appSharingData.getFooterTextColor()));
                }
                if (templateData.getBgImage() != null) {
                    // Glide loads the image asynchronously into the target view, so the image may
                    // appear after this method returns.
                    com.bumptech.glide.Glide.with(this).load(templateData.getBgImage()).into(bgImage);
                }

                if (templateData.getAppIcon() != null) {
                    com.bumptech.glide.Glide.with(this).load(templateData.getAppIcon()).into(ivLogo);
                }
                // One title colour is applied to all the text on the card, including the max-marks
                // text.
                if (templateData.getTitleColor() != null) {
                    tvTitle1.setTextColor(Color.parseColor(templateData.getTitleColor()));
                    tvTitle2.setTextColor(Color.parseColor(templateData.getTitleColor()));
                    tvTitle3.setTextColor(Color.parseColor(templateData.getTitleColor()));
                    tvTitle4.setTextColor(Color.parseColor(templateData.getTitleColor()));
                    tvMaxMarks.setTextColor(Color.parseColor(templateData.getTitleColor()));
                    tvTitle5.setTextColor(Color.parseColor(templateData.getTitleColor()));
                    tvTitle6.setTextColor(Color.parseColor(templateData.getTitleColor()));
                }
                if (testModel.getTestName() != null) {
                    tvTitle2.setText(testModel.getTestName());
                }
                // The first attempt's value is written first and the last attempt's value
                // overwrites it when present. With a first score of 40 and a last of 55, the card
                // shows 55. Max marks and rank follow the same rule.
                if (firstAttemptStats != null && firstAttemptStats.getScoredMarks() != null) {
                    // Unlike the cards above, this uses the number's toString, so no fixed
                    // two-decimal format is applied.
                    tvTitle4.setText(firstAttemptStats.getScoredMarks().toString());
                }
                if (lastAttemptStats != null && lastAttemptStats.getScoredMarks() != null) {
                    tvTitle4.setText(lastAttemptStats.getScoredMarks().toString());
                }
                if (firstAttemptStats != null && firstAttemptStats.getMaxMarks() != null) {
                    tvMaxMarks.setText(" / " + firstAttemptStats.getMaxMarks().toString());
                }
                if (lastAttemptStats != null && lastAttemptStats.getMaxMarks() != null) {
                    tvMaxMarks.setText(" / " + lastAttemptStats.getMaxMarks().toString());
                }
                // A rank of 0 is skipped, so the card keeps whatever rank text it already has.
                if (firstAttemptStats != null && firstAttemptStats.getRank() != 0) {
                    tvTitle6.setText(String.valueOf(firstAttemptStats.getRank()));
                }
                if (lastAttemptStats != null && lastAttemptStats.getRank() != 0) {
                    tvTitle6.setText(String.valueOf(lastAttemptStats.getRank()));
                }
                if (templateData.getAppName() != null) {
                    tvOrgName.setText(templateData.getAppName());
                }
                if (templateData.getFooterSubtitle() != null) {
                    tvFooterSubtitle.setText(templateData.getFooterSubtitle());
                }
            }
            // The click listener is set even when the template is null. In that case the card is
            // captured with its layout defaults.
            llShareWhatsAppButton.setOnClickListener(v -> shareScoreCard(appSharingData, v));
        } else
            clShareWhatsapp.setVisibility(View.GONE);
    }

    /**
     * Fills the parts of the screen that need no server data, then requests the stats. The result
     * arrives later through showTestStats.
     */
    public final void initUi() {
        // Must run before setupTestInfo, which reads firstDoneTimeLayout from the attempt views.
        bindAttemptViews();
        setupToolbar();
        setupTestInfo();
        presenter.fetchTestStats(testModel.getBatchTestId(), batchModel.getBatchCode());

    }

    /**
     * No loading indicator is shown on this screen.
     */
    @Override
    public void showLoading() {

    }

    /**
     * Batch stats are not shown here, so this callback does nothing.
     */
    @Override
    public void showBatchStats(BatchStats batchStats, boolean isUserEnrolledInBatch) {

    }

    @Override
    public void hideLoading() {

    }

    /**
     * This view supplies no view model object.
     */
    @Override
    public Object getBaseViewModel() {
        return null;
    }

    /**
     * Gives the presenter this activity as its base activity.
     */
    @Override
    public BaseActivity getBaseActivity() {
        return this;
    }

    /**
     * Draws a view into a new bitmap. When both dp sizes are positive, the view is first measured
     * at exactly those sizes converted to pixels. Otherwise the view's existing measured size is
     * used, which must be nonzero for Bitmap.createBitmap to succeed.
     */
    public Bitmap captureViewBitmap(View view, int widthDp, int heightDp) {
        if (widthDp > 0 && heightDp > 0) {
            ShareUtils shareUtils = ShareUtils.INSTANCE;
            view.measure(View.MeasureSpec.makeMeasureSpec(shareUtils.toPixels(widthDp), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(shareUtils.toPixels(heightDp), View.MeasureSpec.EXACTLY));
        }
        // layout places the view at the origin with its measured size, so the draw below covers
        // the whole bitmap.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // ARGB_8888 uses 4 bytes per pixel, so a 1000 by 800 capture takes about 3.2 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background drawable is drawn onto the canvas first, and the view itself is drawn on
        // top of it.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Fills the header from the intent's test model: the time row on the first done card, the
     * name, the tutor, the type badge and the time line. Only the badge matching the test type is
     * visible.
     */
    public final void setupTestInfo() {
        // Offline tests have no time taken, so the first done card's time row is hidden.
        if (testModel.getTestType() == AppConstants.TestType.Offline.getValue()) {
            firstDoneTimeLayout.setVisibility(View.GONE);
        } else {
            firstDoneTimeLayout.setVisibility(View.VISIBLE);
        }
        tv_test_name.setText(testModel.getTestName());
        tv_assignee_name.setText(getString(R.string.by_person, testModel.getTutorName()));
        // The date line is always hidden, and the time line below carries the schedule instead.
        tv_test_date.setVisibility(View.GONE);
        ll_online_label.setVisibility(ViewUtils.toVisibility(testModel.getTestType() == AppConstants.TestType.Online.getValue()));
        ll_offline_label.setVisibility(ViewUtils.toVisibility(testModel.getTestType() == AppConstants.TestType.Offline.getValue()));
        ll_practice_label.setVisibility(ViewUtils.toVisibility(testModel.getTestType() == AppConstants.TestType.Practice.getValue()));
        // Online and Practice tests with the CLP_CMS online type show a start-to-end time range.
        // Other online or practice tests show only the end date and time. Offline tests show the
        // start date and time.
        if (testModel.getTestType() == AppConstants.TestType.Online.getValue() || testModel.getTestType() == AppConstants.TestType.Practice.getValue()) {
            if (testModel.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue()) {
                tv_test_time.setText(getString(R.string.label_xs_to_xs, presenter.formatTimeOnly(testModel.getStartTime()), presenter.formatTimeOnly(testModel.getEndTime())));
            } else {
                tv_test_time.setText(getString(R.string.label_ends_at_xs, presenter.formatDateTime(testModel.getEndTime())));
            }
        } else {
            tv_test_time.setText(getString(R.string.label_starts_at_xs, presenter.formatDateTime(testModel.getStartTime())));
        }
    }

    /**
     * Binds the optional challenge summary, the "challenge a friend" button and the points footer
     * from the stats response. Each of the three blocks is hidden when its argument is null, so a
     * refetch can remove blocks shown earlier.
     */
    public final void bindChallengeCards(ScoreBoardSummary challengesCard, FooterCard footerCard, FooterCard challengeFriendCTA) {
        if (challengesCard != null) {
            tv_challenges.setVisibility(View.VISIBLE);
            ll_challenges_card.setVisibility(View.VISIBLE);
            tv_challenges.setText(challengesCard.getTitle());
            ScoreBoardCard scoreboardCard = challengesCard.getScoreboardCard();
            // With a summary but no scoreboard card, the card stays visible with its title and its
            // inner views unchanged.
            if (scoreboardCard != null) {
                // When both info blocks are absent, only the heading and the scoreboard CTA are
                // shown. Otherwise this branch shows whichever of info and info2 is present.
                if (scoreboardCard.getInfo() == null && scoreboardCard.getInfo2() == null) {
                    rlWinPoints.setVisibility(View.GONE);
                    tvScoreboard.setVisibility(View.VISIBLE);
                    llRank.setVisibility(View.GONE);
                    llPoints.setVisibility(View.GONE);
                    tvMissingOut.setVisibility(View.VISIBLE);
                    tvMissingOut.setText(scoreboardCard.getHeading());
                    // The heading colour comes from the server, and a literal default colour is
                    // passed along with it.
                    ImageLoader.setTextColors(tvMissingOut, scoreboardCard.getHeadingColor(), "#009AE0");
                    ImageLoader.loadBackground(rlBackgroundImage, scoreboardCard.getBackgroundUrl());
                    // This branch assumes the scoreboard card always carries a CTA.
                    tvScoreboard.setText(scoreboardCard.getCta().getText());
                    ImageLoader.setTextColors(tvScoreboard, scoreboardCard.getCta().getTextColor(), "#009AE0");
                    // The CTA click is always tracked, but it navigates only when the CTA has a
                    // deeplink. Without one, the tap only logs.
                    tvScoreboard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trackBatchEvent("Scoreboard click", batchModel);
                            if (scoreboardCard.getCta().getDeeplink() != null) {
                                DeeplinkModel deeplinkModel = scoreboardCard.getCta().getDeeplink();
                                DeeplinkNavigator.INSTANCE.navigate(StudentTestPerformanceActivity.this, deeplinkModel, null);
                            }
                        }
                    });

                } else {
                    tvScoreboard.setVisibility(View.GONE);
                    // Each info block has its own row. Rows for absent blocks are removed, so a
                    // card with only info2 shows just the points row.
                    llRank.setVisibility(scoreboardCard.getInfo() != null ? View.VISIBLE : View.GONE);
                    if (scoreboardCard.getInfo() != null) {
                        // The icon URL is loaded with a bundled drawable passed as the
                        // placeholder.
                        ImageLoader.loadImage(ivRank, scoreboardCard.getInfo().getIcon(), ContextCompat.getDrawable(this, R.drawable.ic_rank));
                        tvRank.setText(scoreboardCard.getInfo().getSubHeading());
                        textRank.setText(scoreboardCard.getInfo().getHeading());
                    }
                    llPoints.setVisibility(scoreboardCard.getInfo2() != null ? View.VISIBLE : View.GONE);
                    if (scoreboardCard.getInfo2() != null) {
                        ImageLoader.loadImage(ivPoints, scoreboardCard.getInfo2().getIcon(), ContextCompat.getDrawable(this, R.drawable.ic_price_cut));
                        tvPoints.setText(scoreboardCard.getInfo2().getSubHeading());
                        textPoints.setText(scoreboardCard.getInfo2().getHeading());
                    }
                    // The footer row appears only when the scoreboard has a footer. Its icons,
                    // text and colour all come from the footer.
                    if (scoreboardCard.getFooter() != null) {
                        rlWinPoints.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(ivBottomPoints, scoreboardCard.getFooter().getLeftIcon(), ContextCompat.getDrawable(this, R.drawable.ic_flag_circle));
                        ImageLoader.loadImage(ivNext, scoreboardCard.getFooter().getRightIcon(), ContextCompat.getDrawable(this, R.drawable.ic_navigate_next_black));
                        tvWinPoints.setText(scoreboardCard.getFooter().getText());
                        ImageLoader.setTextColors(tvWinPoints, scoreboardCard.getFooter().getTextColor(), "#000000");
                        // The footer click is tracked and follows the footer's deeplink only when
                        // one is present.
                        rlWinPoints.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                trackBatchEvent("View all challenges click", batchModel);
                                if (scoreboardCard.getFooter().getDeeplink() != null) {
                                    DeeplinkModel deeplinkModel = scoreboardCard.getFooter().getDeeplink();
                                    DeeplinkNavigator.INSTANCE.navigate(StudentTestPerformanceActivity.this, deeplinkModel, null);
                                }
                            }
                        });
                    } else {
                        rlWinPoints.setVisibility(View.GONE);
                    }
                }

            }

        } else {
            tv_challenges.setVisibility(View.GONE);
            ll_challenges_card.setVisibility(View.GONE);
        }

        // The challenge-a-friend button and its container are shown together, and both are hidden
        // when there is no CTA.
        if (challengeFriendCTA != null) {
            button_container.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            button.setText(challengeFriendCTA.getText());
            // A tap always logs analytics, but it opens the challenge only when the CTA has a
            // deeplink. Its first parameter is used as the page URL.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackBatchEvent("Challenge more friends click", batchModel);
                    if (challengeFriendCTA.getDeeplink() != null) {
                        String url = challengeFriendCTA.getDeeplink().getParamOne();
                        // the link carries a placeholder for the stored user hash
                        if (url != null && url.contains("{hash}")) {
                            url = url.replace("{hash}", dataManager.getHash());
                        }
                        Intent intent = new Intent(StudentTestPerformanceActivity.this, PeerChallengeWebViewActivity.class);
                        intent.putExtra("PARAM_URL", url);
                        intent.putExtra("PARAM_TEST_NAME", testModel.getTestName());
                        intent.putExtra("PARAM_TITLE", batchModel.getName());
                        // This request code is the one onActivityResult watches, so returning from
                        // the challenge triggers a refetch of the stats.
                        startActivityForResult(intent, 1231);
                    }
                }
            });

        } else {
            button_container.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }
        // The points footer shows an icon, text and colour from the server. Its "how" link appears
        // only when the footer has a how-block.
        if (footerCard != null) {
            rl_button_text.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(ivWinPoints, footerCard.getLeftIcon(), ContextCompat.getDrawable(this, R.drawable.ic_win_points));
            tvButtonPointsText.setText(footerCard.getText());
            ImageLoader.setTextColors(tvButtonPointsText, footerCard.getTextColor(), "#000000");
            if (footerCard.getHow() != null) {
                tvHow.setVisibility(View.VISIBLE);
                tvHow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackBatchEvent("How challenge works click", batchModel);
                        // Tapping the link opens the bottom sheet with the won, lost and
                        // not-attempted values from the how-block.
                        showChallengeResultSheet(footerCard.getHow().getIfWon(), footerCard.getHow().getIfLost(), footerCard.getHow().getWhenNotAttempted());
                    }
                });
            } else {
                tvHow.setVisibility(View.GONE);
            }

        } else {
            rl_button_text.setVisibility(View.GONE);
        }
    }
}
