/*
 * Connects PostFeedbackFragment's annotated fields and click handlers to its inflated layout and
 * later undoes that. The constructor looks up each view by id and stores it on the fragment. It
 * gives b_done and iv_close debounced listeners that call onSubmitClicked and onCloseClicked.
 * unbind nulls those fields, clears both listeners and may run only once per binding.
 */
package co.valmera.app.ui.student.attendance.feedback;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;

import co.valmera.app.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PostFeedbackFragment_ViewBinding implements Unbinder {
    public PostFeedbackFragment target;

    public View doneView;
    public View closeView;

    public PostFeedbackFragment_ViewBinding(PostFeedbackFragment target, View source) {
        this.target = target;

        target.et_feedback = Utils.findRequiredViewAsType(source, R.id.et_feedback, "field 'et_feedback'", EditText.class);
        target.rating_bar = Utils.findRequiredViewAsType(source, R.id.rating_bar, "field 'rating_bar'", RatingBar.class);
        // One lookup serves both the field and the click handler; the description names both, so a
        // missing id reports them together.
        View view = Utils.findRequiredView(source, co.valmera.mark.R.id.b_done, "field 'b_done' and method 'onSubmitClicked'");
        target.b_done = Utils.castView(view, co.valmera.mark.R.id.b_done, "field 'b_done'", Button.class);
        doneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSubmitClicked();
            }
        });

        target.tv_topic = Utils.findRequiredViewAsType(source, R.id.tv_topic, "field 'tv_topic'", TextView.class);
        target.ll_feedback_doubt = Utils.findRequiredView(source, R.id.ll_feedback_doubt, "field 'll_feedback_doubt'");
        target.ll_main = Utils.findRequiredViewAsType(source, R.id.ll_main, "field 'll_main'", LinearLayout.class);
        // The close icon has no field, only a handler, so its view is held in closeView purely for
        // unbind.
        view = Utils.findRequiredView(source, co.valmera.mark.R.id.iv_close, "method 'onCloseClicked'");
        closeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCloseClicked();
            }
        });

    }

    @Override
    public void unbind() {
        PostFeedbackFragment target = this.target;
        // Calling unbind a second time throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.et_feedback = null;
        target.rating_bar = null;
        target.b_done = null;
        target.tv_topic = null;
        target.ll_feedback_doubt = null;
        target.ll_main = null;

        // Removing each listener drops the anonymous class that still holds the fragment through
        // the captured target.
        doneView.setOnClickListener(null);
        doneView = null;

        closeView.setOnClickListener(null);
        closeView = null;
    }
}
