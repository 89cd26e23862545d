/*
 * Connects StudentTestPerformanceActivity's view fields to the views in its layout and lets them
 * go again. The two-argument constructor looks up each field's ID under source. It fails with an
 * error naming the field when a view is absent or, where a class is given, of another type. The
 * one-argument form searches the window's decor view, so the content view must already be set.
 * unbind sets each bound field back to null and can run only once.
 */
package co.valmera.app.ui.student.testdetails;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;
import co.valmera.mark.R;

/** Binds StudentTestPerformanceActivity's @BindView fields to its layout (ButterKnife's generated form). */
public class StudentTestPerformanceActivity_ViewBinding implements Unbinder {
    /**
     * Null after unbind; this state is what makes a second unbind throw.
     */
    private StudentTestPerformanceActivity target;

    /**
     * Uses the whole window's decor view as the search root, so views anywhere in the activity's
     * window are found.
     */
    public StudentTestPerformanceActivity_ViewBinding(StudentTestPerformanceActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public StudentTestPerformanceActivity_ViewBinding(StudentTestPerformanceActivity target, View source) {
        // Kept only so unbind can reach the activity's fields later.
        this.target = target;
        // Each lookup searches source by ID and casts to the class given. The quoted text names
        // the field in the error raised when either step fails.
        target.tv_test_name = Utils.findRequiredViewAsType(source, R.id.tv_student_test_performance_test_name, "field 'tv_test_name'", TextView.class);
        target.tv_assignee_name = Utils.findRequiredViewAsType(source, R.id.tv_student_test_performance_assignee_name, "field 'tv_assignee_name'", TextView.class);
        // button_container takes the view with ID rv_student_done_completed, which must be a
        // RelativeLayout.
        target.button_container = Utils.findRequiredViewAsType(source, R.id.rv_student_done_completed, "field 'button_container'", RelativeLayout.class);
        // rl_button_text takes rl_button_text_container, also as a RelativeLayout.
        target.rl_button_text = Utils.findRequiredViewAsType(source, R.id.rl_button_text_container, "field 'rl_button_text'", RelativeLayout.class);
        // These eight card fields use findRequiredView with no class, so any view type is accepted
        // for them.
        target.cv_first_attempt_done = Utils.findRequiredView(source, R.id.cv_first_attempt_done, "field 'cv_first_attempt_done'");
        target.cv_last_attempt_done = Utils.findRequiredView(source, R.id.cv_last_attempt_done, "field 'cv_last_attempt_done'");
        target.cv_first_attempt_ongoing = Utils.findRequiredView(source, R.id.cv_first_attempt_ongoing, "field 'cv_first_attempt_ongoing'");
        target.cv_last_attempt_ongoing = Utils.findRequiredView(source, R.id.cv_last_attempt_ongoing, "field 'cv_last_attempt_ongoing'");
        target.cv_sections_done_first_attempt = Utils.findRequiredView(source, R.id.cv_sections_done_first_attempt, "field 'cv_sections_done_first_attempt'");
        target.cv_sections_done_last_attempt = Utils.findRequiredView(source, R.id.cv_sections_done_last_attempt, "field 'cv_sections_done_last_attempt'");
        target.cv_sections_ongoing_first_attempt = Utils.findRequiredView(source, R.id.cv_sections_ongoing_first_attempt, "field 'cv_sections_ongoing_first_attempt'");
        target.cv_sections_ongoing_last_attempt = Utils.findRequiredView(source, R.id.cv_sections_ongoing_last_attempt, "field 'cv_sections_ongoing_last_attempt'");
        // The four attempt labels are all TextViews: done and ongoing, each for the first and the
        // last attempt.
        target.tv_label_first_done = Utils.findRequiredViewAsType(source, R.id.tv_student_test_performance_first_attempt_label, "field 'tv_label_first_done'", TextView.class);
        target.tv_label_last_done = Utils.findRequiredViewAsType(source, R.id.tv_student_test_performance_last_attempt_label, "field 'tv_label_last_done'", TextView.class);
        target.tv_label_first_ongoing = Utils.findRequiredViewAsType(source, R.id.tv_student_test_performance_first_attempt_label_ongoing, "field 'tv_label_first_ongoing'", TextView.class);
        target.tv_label_last_ongoing = Utils.findRequiredViewAsType(source, R.id.tv_student_test_performance_last_attempt_label_ongoing, "field 'tv_label_last_ongoing'", TextView.class);
        // tv_test_time takes the ID ending in test_to.
        target.tv_test_time = Utils.findRequiredViewAsType(source, R.id.tv_student_test_performance_test_to, "field 'tv_test_time'", TextView.class);
        target.tv_test_date = Utils.findRequiredViewAsType(source, R.id.tv_student_test_performance_test_date, "field 'tv_test_date'", TextView.class);
        // ll_done_test and ll_ongoing_test take ll_student_done_test and ll_student_ongoing_test.
        target.ll_done_test = Utils.findRequiredViewAsType(source, R.id.ll_student_done_test, "field 'll_done_test'", LinearLayout.class);
        target.ll_ongoing_test = Utils.findRequiredViewAsType(source, R.id.ll_student_ongoing_test, "field 'll_ongoing_test'", LinearLayout.class);
        // The three label containers take the camel-case IDs llOnlineLabel, llOfflineLabel and
        // llPracticeLabel.
        target.ll_online_label = Utils.findRequiredViewAsType(source, R.id.llOnlineLabel, "field 'll_online_label'", LinearLayout.class);
        target.ll_offline_label = Utils.findRequiredViewAsType(source, R.id.llOfflineLabel, "field 'll_offline_label'", LinearLayout.class);
        target.ll_practice_label = Utils.findRequiredViewAsType(source, R.id.llPracticeLabel, "field 'll_practice_label'", LinearLayout.class);
        // The reattempt controls are a Button, its count TextView and the LinearLayout
        // llAttemptsLeft.
        target.btnReattemptTest = Utils.findRequiredViewAsType(source, R.id.btnReattemptTest, "field 'btnReattemptTest'", Button.class);
        target.tvReattemptsLeft = Utils.findRequiredViewAsType(source, R.id.tvReattemptsLeft, "field 'tvReattemptsLeft'", TextView.class);
        target.llAttemptsLeft = Utils.findRequiredViewAsType(source, R.id.llAttemptsLeft, "field 'llAttemptsLeft'", LinearLayout.class);
        // tv_label_result takes tv_student_test_performance_result_label.
        target.tv_label_result = Utils.findRequiredViewAsType(source, R.id.tv_student_test_performance_result_label, "field 'tv_label_result'", TextView.class);
        target.tv_challenges = Utils.findRequiredViewAsType(source, R.id.tv_challenges, "field 'tv_challenges'", TextView.class);
        // rlBackgroundImage and bgImage take the snake-case IDs rl_background_image and bg_image.
        target.rlBackgroundImage = Utils.findRequiredViewAsType(source, R.id.rl_background_image, "field 'rlBackgroundImage'", RelativeLayout.class);
        target.bgImage = Utils.findRequiredViewAsType(source, R.id.bg_image, "field 'bgImage'", ImageView.class);
        // rlWinPoints takes rl_win_points. The rank and points groups that follow each bind a
        // LinearLayout, an ImageView and two TextViews under matching IDs.
        target.rlWinPoints = Utils.findRequiredViewAsType(source, R.id.rl_win_points, "field 'rlWinPoints'", RelativeLayout.class);
        target.llRank = Utils.findRequiredViewAsType(source, R.id.llRank, "field 'llRank'", LinearLayout.class);
        target.ivRank = Utils.findRequiredViewAsType(source, R.id.ivRank, "field 'ivRank'", ImageView.class);
        target.tvRank = Utils.findRequiredViewAsType(source, R.id.tvRank, "field 'tvRank'", TextView.class);
        target.textRank = Utils.findRequiredViewAsType(source, R.id.textRank, "field 'textRank'", TextView.class);
        target.llPoints = Utils.findRequiredViewAsType(source, R.id.llPoints, "field 'llPoints'", LinearLayout.class);
        target.ivPoints = Utils.findRequiredViewAsType(source, R.id.ivPoints, "field 'ivPoints'", ImageView.class);
        target.tvPoints = Utils.findRequiredViewAsType(source, R.id.tvPoints, "field 'tvPoints'", TextView.class);
        target.textPoints = Utils.findRequiredViewAsType(source, R.id.textPoints, "field 'textPoints'", TextView.class);
        // ivBottomPoints, ivNext and the later ivWinPoints are ImageViews; tvWinPoints,
        // tvMissingOut and tvScoreboard are TextViews.
        target.ivBottomPoints = Utils.findRequiredViewAsType(source, R.id.ivBottomPoints, "field 'ivBottomPoints'", ImageView.class);
        target.ivNext = Utils.findRequiredViewAsType(source, R.id.ivNext, "field 'ivNext'", ImageView.class);
        target.tvWinPoints = Utils.findRequiredViewAsType(source, R.id.tvWinPoints, "field 'tvWinPoints'", TextView.class);
        target.tvMissingOut = Utils.findRequiredViewAsType(source, R.id.tvMissingOut, "field 'tvMissingOut'", TextView.class);
        target.tvScoreboard = Utils.findRequiredViewAsType(source, R.id.tvScoreboard, "field 'tvScoreboard'", TextView.class);
        // ll_challenges_card is cast to CardView, so the view with that ID must be a CardView or a
        // subclass of it.
        target.ll_challenges_card = Utils.findRequiredViewAsType(source, R.id.ll_challenges_card, "field 'll_challenges_card'", CardView.class);
        // button takes the view whose ID is simply button, as a Button.
        target.button = Utils.findRequiredViewAsType(source, R.id.button, "field 'button'", Button.class);
        target.ivWinPoints = Utils.findRequiredViewAsType(source, R.id.ivWinPoints, "field 'ivWinPoints'", ImageView.class);
        target.tvButtonPointsText = Utils.findRequiredViewAsType(source, R.id.tvButtonPointsText, "field 'tvButtonPointsText'", TextView.class);
        target.tvHow = Utils.findRequiredViewAsType(source, R.id.tvHow, "field 'tvHow'", TextView.class);
        // llShareWhatsAppButton takes the ID llShareWhatsapp as a LinearLayout, and cvShareContent
        // takes a CardView.
        target.llShareWhatsAppButton = Utils.findRequiredViewAsType(source, R.id.llShareWhatsapp, "field 'llShareWhatsAppButton'", LinearLayout.class);
        target.cvShareContent = Utils.findRequiredViewAsType(source, R.id.cvShareContent, "field 'cvShareContent'", CardView.class);
        // ivLogo takes the view with ID ivHeader.
        target.ivLogo = Utils.findRequiredViewAsType(source, R.id.ivHeader, "field 'ivLogo'", ImageView.class);
        // The six title TextViews take tvTitle1 to tvTitle6, with tvMaxMarks bound between the
        // fourth and the fifth.
        target.tvTitle1 = Utils.findRequiredViewAsType(source, R.id.tvTitle1, "field 'tvTitle1'", TextView.class);
        target.tvTitle2 = Utils.findRequiredViewAsType(source, R.id.tvTitle2, "field 'tvTitle2'", TextView.class);
        target.tvTitle3 = Utils.findRequiredViewAsType(source, R.id.tvTitle3, "field 'tvTitle3'", TextView.class);
        target.tvTitle4 = Utils.findRequiredViewAsType(source, R.id.tvTitle4, "field 'tvTitle4'", TextView.class);
        target.tvMaxMarks = Utils.findRequiredViewAsType(source, R.id.tvMaxMarks, "field 'tvMaxMarks'", TextView.class);
        target.tvTitle5 = Utils.findRequiredViewAsType(source, R.id.tvTitle5, "field 'tvTitle5'", TextView.class);
        target.tvTitle6 = Utils.findRequiredViewAsType(source, R.id.tvTitle6, "field 'tvTitle6'", TextView.class);
        // Footer texts come next; clShareWhatsapp below must be a ConstraintLayout.
        target.tvOrgName = Utils.findRequiredViewAsType(source, R.id.tvOrgName, "field 'tvOrgName'", TextView.class);
        target.tvFooterSubtitle = Utils.findRequiredViewAsType(source, R.id.tvFooterSubtitle, "field 'tvFooterSubtitle'", TextView.class);
        target.clShareWhatsapp = Utils.findRequiredViewAsType(source, R.id.clShareWhatsapp, "field 'clShareWhatsapp'", ConstraintLayout.class);
        // The four RecyclerViews take rvSections, rvSections2, rvSections3 and rvSections4, in
        // that order: done first, done last, ongoing first and ongoing last attempt.
        target.rv_sections_done_first_attempt = Utils.findRequiredViewAsType(source, R.id.rvSections, "field 'rv_sections_done_first_attempt'", RecyclerView.class);
        target.rv_sections_done_last_attempt = Utils.findRequiredViewAsType(source, R.id.rvSections2, "field 'rv_sections_done_last_attempt'", RecyclerView.class);
        target.rv_sections_ongoing_first_attempt = Utils.findRequiredViewAsType(source, R.id.rvSections3, "field 'rv_sections_ongoing_first_attempt'", RecyclerView.class);
        target.rv_sections_ongoing_last_attempt = Utils.findRequiredViewAsType(source, R.id.rvSections4, "field 'rv_sections_ongoing_last_attempt'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        // Read into a local first so the field can be cleared before the views are released.
        StudentTestPerformanceActivity target = this.target;
        // A second unbind fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first, so any later call hits the check above.
        this.target = null;
        // Each field bound in the constructor is set back to null, in the same order. After
        // unbind, the activity keeps no references to these views through its fields.
        target.tv_test_name = null;
        target.tv_assignee_name = null;
        target.button_container = null;
        target.rl_button_text = null;
        // The eight untyped card fields.
        target.cv_first_attempt_done = null;
        target.cv_last_attempt_done = null;
        target.cv_first_attempt_ongoing = null;
        target.cv_last_attempt_ongoing = null;
        target.cv_sections_done_first_attempt = null;
        target.cv_sections_done_last_attempt = null;
        target.cv_sections_ongoing_first_attempt = null;
        target.cv_sections_ongoing_last_attempt = null;
        // The attempt labels, then the time, date and test containers.
        target.tv_label_first_done = null;
        target.tv_label_last_done = null;
        target.tv_label_first_ongoing = null;
        target.tv_label_last_ongoing = null;
        target.tv_test_time = null;
        target.tv_test_date = null;
        target.ll_done_test = null;
        target.ll_ongoing_test = null;
        target.ll_online_label = null;
        target.ll_offline_label = null;
        target.ll_practice_label = null;
        // The reattempt controls, the result label and the challenges text.
        target.btnReattemptTest = null;
        target.tvReattemptsLeft = null;
        target.llAttemptsLeft = null;
        target.tv_label_result = null;
        target.tv_challenges = null;
        // The background image and the win-points, rank and points groups.
        target.rlBackgroundImage = null;
        target.bgImage = null;
        target.rlWinPoints = null;
        target.llRank = null;
        target.ivRank = null;
        target.tvRank = null;
        target.textRank = null;
        target.llPoints = null;
        target.ivPoints = null;
        target.tvPoints = null;
        target.textPoints = null;
        target.ivBottomPoints = null;
        target.ivNext = null;
        target.tvWinPoints = null;
        target.tvMissingOut = null;
        target.tvScoreboard = null;
        // The challenges card, the buttons and the share-related views.
        target.ll_challenges_card = null;
        target.button = null;
        target.ivWinPoints = null;
        target.tvButtonPointsText = null;
        target.tvHow = null;
        target.llShareWhatsAppButton = null;
        target.cvShareContent = null;
        // The logo, titles, max marks, footer and share layout.
        target.ivLogo = null;
        target.tvTitle1 = null;
        target.tvTitle2 = null;
        target.tvTitle3 = null;
        target.tvTitle4 = null;
        target.tvMaxMarks = null;
        target.tvTitle5 = null;
        target.tvTitle6 = null;
        target.tvOrgName = null;
        target.tvFooterSubtitle = null;
        target.clShareWhatsapp = null;
        // The four section lists come last in both the binding and the release.
        target.rv_sections_done_first_attempt = null;
        target.rv_sections_done_last_attempt = null;
        target.rv_sections_ongoing_first_attempt = null;
        target.rv_sections_ongoing_last_attempt = null;
    }
}
