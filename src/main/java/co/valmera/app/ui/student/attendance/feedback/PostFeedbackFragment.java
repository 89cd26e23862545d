/*
 * Shows an attendance topic in a dialog and, for a student marked present, collects a star rating
 * and typed feedback for a caller-supplied listener. newInstance stores the attendance record and
 * presence flag in the arguments, and onAttach reads them back. onCreateView inflates and binds
 * the views, and onViewCreated fills the topic, hides the rating area for absent students and
 * expands the bottom sheet once shown. The rating bar restyles the submit button through
 * updateSubmitState, and onSubmitClicked refuses a zero rating. The listener lives only in a
 * field, so setFeedbackListener must be called on each instance that should report.
 */
package co.valmera.app.ui.student.attendance.feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import co.valmera.app.R;
import co.valmera.app.data.model.attendance.StudentAttendance;

import androidx.core.content.ContextCompat;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import core.ui.base.dialog.fragment.BaseDialogFragment;

public class PostFeedbackFragment extends BaseDialogFragment {

    public static final String TAG = PostFeedbackFragment.class.getSimpleName();

    @BindView(R.id.et_feedback)
    public EditText et_feedback;
    @BindView(R.id.rating_bar)
    public RatingBar rating_bar;
    @BindView(co.valmera.mark.R.id.b_done)
    public Button b_done;
    @BindView(R.id.tv_topic)
    public TextView tv_topic;
    /**
     * Shown only while the rating is non-zero; updateSubmitState toggles it on every rating
     * change.
     */
    @BindView(R.id.ll_feedback_doubt)
    public View ll_feedback_doubt;
    /**
     * Hidden together with b_done when the student was not present, which leaves only the topic
     * line and the close icon.
     */
    @BindView(R.id.ll_main)
    public LinearLayout ll_main;
    public Unbinder unbinder;

    public Boolean isPresent = false;
    /**
     * Filled in onAttach; onViewCreated calls getTopicName on it without a null check, so
     * newInstance must receive a non-null record.
     */
    public StudentAttendance attendance;

    public PostFeedbackFragment.FeedbackListener feedbackListener;

    public static PostFeedbackFragment newInstance(StudentAttendance attendance, boolean isPresent) {
        PostFeedbackFragment postFeedbackFragment = new PostFeedbackFragment();
        Bundle args = new Bundle();
        // Both keys must match the ones read back in onAttach character for character, or the
        // lookups there return null and false.
        args.putParcelable("PARAM_STUDENT_ATTEDANCE", attendance);
        args.putBoolean("PARAM_IS_PRESENT", isPresent);
        postFeedbackFragment.setArguments(args);
        return postFeedbackFragment;
    }

    public interface FeedbackListener {
        void onFeedbackSubmitted(int rating, String feedback);
    }

    public void setFeedbackListener(PostFeedbackFragment.FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getArguments is only populated when the instance came from newInstance.
        attendance = getArguments().getParcelable("PARAM_STUDENT_ATTEDANCE");
        isPresent = getArguments().getBoolean("PARAM_IS_PRESENT", false);
    }

    @OnClick(co.valmera.mark.R.id.iv_close)
    public void onCloseClicked() {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_student_feedback, container);
        // A window feature can only be requested before content is added to the window, so this
        // runs while the view is still being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroy() {
        if (unbinder != null)
            unbinder.unbind();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Widens the dialog to the full screen width while height follows the content; it runs
            // on every start, after super.onStart has set up the dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @OnClick(co.valmera.mark.R.id.b_done)
    public void onSubmitClicked() {
        // The cast truncates, so 3.5 stars submits 3 and 0.5 counts as no rating and triggers the
        // toast.
        int rating = (int) rating_bar.getRating();
        if (rating == 0) {
            Toast.makeText(requireContext(), R.string.label_select_rating, Toast.LENGTH_LONG).show();
            return;
        }
        // With no listener set, the click does nothing further; the dialog is not dismissed here
        // in either case.
        if (feedbackListener != null) {
            String feedback = String.valueOf(et_feedback.getText());
            feedbackListener.onFeedbackSubmitted(rating, feedback);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String topicName = attendance.getTopicName() == null ? getString(R.string.label_not_available) : attendance.getTopicName();
        tv_topic.setText(getString(R.string.label_topic, topicName));
        if (!isPresent) {
            ll_main.setVisibility(View.GONE);
            b_done.setVisibility(View.GONE);
        } else {
            ll_main.setVisibility(View.VISIBLE);
            b_done.setVisibility(View.VISIBLE);
        }
        // The listener is attached before the reset, so any change the reset causes also goes
        // through updateSubmitState and styles the button and doubt section.
        rating_bar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> updateSubmitState(ratingBar, rating, fromUser));
        rating_bar.setRating(0);
        // Runs expandBottomSheet once the dialog is shown, replacing any show listener set earlier
        // on the same dialog.
        getDialog().setOnShowListener(dialog -> {
            expandBottomSheet(dialog);
        });
    }

    private void updateSubmitState(RatingBar ratingBar, float rating, boolean fromUser) {
        if ((int) rating == 0) {
            // A zero rating gets the faded primary background, but the button stays clickable;
            // onSubmitClicked performs the actual zero check.
            b_done.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_button_click_color_primary_alpha));
            ll_feedback_doubt.setVisibility(View.GONE);
        } else {
            b_done.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_button_click_color_primary));
            ll_feedback_doubt.setVisibility(View.VISIBLE);
        }
    }

    private void expandBottomSheet(DialogInterface dialog) {
        // Relies on the dialog holding the Material design_bottom_sheet frame; its behavior is set
        // to expanded so the whole form shows instead of a partial peek height.
        FrameLayout bottomSheet = (FrameLayout) getDialog().findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
