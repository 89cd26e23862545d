/*
 * Binds StudentHomeworkDetailActivity's view fields and click handlers to its layout and releases
 * them again. The constructor resolves each id with a required lookup, which throws an exception
 * quoting the field or method if the id is missing or the view has another type. It assigns each
 * view to the matching activity field, and clickable views also get a debounced listener that
 * forwards to one of the activity's handler methods. Each clickable view is kept in one of the
 * fourteen fields below, so that unbind, which may run only once, can detach its listener after
 * nulling every activity field.
 */
package co.valmera.app.ui.student.batchdetails.homework;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import co.valmera.mark.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class StudentHomeworkDetailActivity_ViewBinding implements Unbinder {
    /**
     * Holds the activity until unbind; null afterwards marks the bindings as cleared.
     */
    public StudentHomeworkDetailActivity target;

    /**
     * These view references exist only so unbind can detach listeners, because the matching
     * activity fields are nulled before these are used.
     */
    public View readMoreView;
    public View readLessView;
    public View remarksReadLessView;
    public View remarksReadMoreView;
    public View attachmentViewLessView;
    public View attachmentViewMoreView;
    public View remarksAttachmentViewLessView;
    public View remarksAttachmentViewMoreView;
    public View answersAddView;
    public View answersEditView;
    public View answersCancelView;
    public View answersViewMoreView;
    public View answersViewLessView;
    /**
     * Holds b_submit, whose handler is the activity's onSubmitClicked.
     */
    public View submitView;

    /**
     * The local view variable is reused for every clickable lookup. Each listener captures target
     * rather than view, so reassigning it leaves earlier handlers pointed at the right activity
     * method.
     */
    public StudentHomeworkDetailActivity_ViewBinding(StudentHomeworkDetailActivity target, View source) {
        this.target = target;

        // The unqualified R here is co.valmera.mark.R, while many ids use co.valmera.app.R.
        // Each id is looked up through the class it is written with.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        // Display-only views resolve and type-check in one call; only views that also get a
        // handler go through findRequiredView followed by castView.
        target.tv_homework_name = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_homework_name, "field 'tv_homework_name'", TextView.class);
        target.tv_submissions = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_submissions, "field 'tv_submissions'", TextView.class);
        target.tv_hw_status = Utils.findRequiredViewAsType(source, R.id.tv_hw_status, "field 'tv_hw_status'", TextView.class);
        target.tv_assignee_name = Utils.findRequiredViewAsType(source, R.id.tv_assignee_name, "field 'tv_assignee_name'", TextView.class);
        target.tv_time = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_time, "field 'tv_time'", TextView.class);
        target.tv_submitted_on = Utils.findRequiredViewAsType(source, R.id.tv_submitted_on, "field 'tv_submitted_on'", TextView.class);
        target.ll_submitted_on = Utils.findRequiredViewAsType(source, R.id.ll_submitted_on, "field 'll_submitted_on'", LinearLayout.class);
        target.ll_notes = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_notes, "field 'll_notes'", LinearLayout.class);
        target.tv_notes = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_notes, "field 'tv_notes'", TextView.class);
        // The notes section's read-more toggle. The same view object becomes both the field and
        // the click source, so the field and the handler can never refer to different views.
        View view = Utils.findRequiredView(source, R.id.tv_read_more, "field 'tv_read_more' and method 'onReadMoreClicked'");
        target.tv_read_more = Utils.castView(view, R.id.tv_read_more, "field 'tv_read_more'", TextView.class);
        readMoreView = view;
        // The debounce flag in these listeners is shared by all of them, so a second tap on any
        // bound view is dropped until the posted re-enable runs on the main thread.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onReadMoreClicked();
            }
        });

        // Read-less pairs with read-more above; each toggle forwards to its own handler, and the
        // activity decides which one is visible.
        view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_read_less, "field 'tv_read_less' and method 'onReadLessClicked'");
        target.tv_read_less = Utils.castView(view, co.valmera.app.R.id.tv_read_less, "field 'tv_read_less'", TextView.class);
        readLessView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onReadLessClicked();
            }
        });

        // The remarks block binds its container and text, then a read-less and read-more pair.
        // Unlike the notes pair, the less toggle is bound first, which has no effect on behaviour.
        target.ll_remarks_text = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_remarks_text, "field 'll_remarks_text'", LinearLayout.class);
        target.tv_remarks = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_remarks, "field 'tv_remarks'", TextView.class);
        view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_remarks_read_less, "field 'tv_remarks_read_less' and method 'onRemarksReadLessClicked'");
        target.tv_remarks_read_less = Utils.castView(view, co.valmera.app.R.id.tv_remarks_read_less, "field 'tv_remarks_read_less'", TextView.class);
        remarksReadLessView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRemarksReadLessClicked();
            }
        });

        view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_remarks_read_more, "field 'tv_remarks_read_more' and method 'onRemarksReadMoreClicked'");
        target.tv_remarks_read_more = Utils.castView(view, co.valmera.app.R.id.tv_remarks_read_more, "field 'tv_remarks_read_more'", TextView.class);
        remarksReadMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRemarksReadMoreClicked();
            }
        });

        // The attachment section binds a container, a heading and a view-less/view-more pair, each
        // toggle forwarding to its own handler.
        target.ll_attachments = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_attachments, "field 'll_attachments'", LinearLayout.class);
        target.tv_attachment_heading = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_attachment_heading, "field 'tv_attachment_heading'", TextView.class);
        view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_attachment_view_less, "field 'tv_attachment_view_less' and method 'onAttachmentViewLessClicked'");
        target.tv_attachment_view_less = Utils.castView(view, co.valmera.app.R.id.tv_attachment_view_less, "field 'tv_attachment_view_less'", TextView.class);
        attachmentViewLessView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAttachmentViewLessClicked();
            }
        });

        view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_attachment_view_more, "field 'tv_attachment_view_more' and method 'onAttachmentViewMoreClicked'");
        target.tv_attachment_view_more = Utils.castView(view, co.valmera.app.R.id.tv_attachment_view_more, "field 'tv_attachment_view_more'", TextView.class);
        attachmentViewMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAttachmentViewMoreClicked();
            }
        });

        // rv_questions gets only a field and no handler, so item clicks inside it are not wired
        // here.
        target.rv_questions = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.rv_questions, "field 'rv_questions'", RecyclerView.class);
        target.ll_remarks_attachments = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_remarks_attachments, "field 'll_remarks_attachments'", LinearLayout.class);
        target.tv_remarks_attachment_heading = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_remarks_attachment_heading, "field 'tv_remarks_attachment_heading'", TextView.class);
        // The remarks-attachment toggles forward to onRemarksViewLessClicked and
        // onRemarksViewMoreClicked. Those names leave out the word attachment, so trace these
        // clicks by the method names, not the view ids.
        view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_remarks_attachment_view_less, "field 'tv_remarks_attachment_view_less' and method 'onRemarksViewLessClicked'");
        target.tv_remarks_attachment_view_less = Utils.castView(view, co.valmera.app.R.id.tv_remarks_attachment_view_less, "field 'tv_remarks_attachment_view_less'", TextView.class);
        remarksAttachmentViewLessView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRemarksViewLessClicked();
            }
        });

        view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_remarks_attachment_view_more, "field 'tv_remarks_attachment_view_more' and method 'onRemarksViewMoreClicked'");
        target.tv_remarks_attachment_view_more = Utils.castView(view, co.valmera.app.R.id.tv_remarks_attachment_view_more, "field 'tv_remarks_attachment_view_more'", TextView.class);
        remarksAttachmentViewMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRemarksViewMoreClicked();
            }
        });

        // Another list bound as a field only.
        target.rv_remarks = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.rv_remarks, "field 'rv_remarks'", RecyclerView.class);
        // Answer add, edit and cancel are LinearLayouts used as buttons. OnAnswerAddClicked keeps
        // its capital O, matching the method on the activity.
        view = Utils.findRequiredView(source, co.valmera.app.R.id.ll_answers_add, "field 'll_answers_add' and method 'OnAnswerAddClicked'");
        target.ll_answers_add = Utils.castView(view, co.valmera.app.R.id.ll_answers_add, "field 'll_answers_add'", LinearLayout.class);
        answersAddView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.OnAnswerAddClicked();
            }
        });

        // The edit and cancel rows each get a separate handler, so the activity can switch between
        // editing and viewing answers.
        view = Utils.findRequiredView(source, co.valmera.app.R.id.ll_answers_edit, "field 'll_answers_edit' and method 'onEditAnswersClicked'");
        target.ll_answers_edit = Utils.castView(view, co.valmera.app.R.id.ll_answers_edit, "field 'll_answers_edit'", LinearLayout.class);
        answersEditView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEditAnswersClicked();
            }
        });

        view = Utils.findRequiredView(source, co.valmera.app.R.id.ll_answers_cancel, "field 'll_answers_cancel' and method 'onCancelEditAnswersClicked'");
        target.ll_answers_cancel = Utils.castView(view, co.valmera.app.R.id.ll_answers_cancel, "field 'll_answers_cancel'", LinearLayout.class);
        answersCancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelEditAnswersClicked();
            }
        });

        // The answers heading and closed notice are display-only.
        target.tv_answers_heading = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_answers_heading, "field 'tv_answers_heading'", TextView.class);
        target.tv_answers_closed = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_answers_closed, "field 'tv_answers_closed'", TextView.class);
        // The answers view-more and view-less toggles follow the same pattern as the other expand
        // and collapse pairs.
        view = Utils.findRequiredView(source, R.id.tv_answers_view_more, "field 'tv_answers_view_more' and method 'onAnswersViewMoreClicked'");
        target.tv_answers_view_more = Utils.castView(view, R.id.tv_answers_view_more, "field 'tv_answers_view_more'", TextView.class);
        answersViewMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAnswersViewMoreClicked();
            }
        });

        view = Utils.findRequiredView(source, R.id.tv_answers_view_less, "field 'tv_answers_view_less' and method 'onAnswersViewLessClicked'");
        target.tv_answers_view_less = Utils.castView(view, R.id.tv_answers_view_less, "field 'tv_answers_view_less'", TextView.class);
        answersViewLessView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAnswersViewLessClicked();
            }
        });

        // Three recycler views for answer photos, answers and audio are bound as fields only,
        // without handlers.
        target.rv_answers_photos = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.rv_answers_photos, "field 'rv_answers_photos'", RecyclerView.class);
        target.rv_answers = Utils.findRequiredViewAsType(source, R.id.rv_answers, "field 'rv_answers'", RecyclerView.class);
        target.rv_answers_audio = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.rv_answers_audio, "field 'rv_answers_audio'", RecyclerView.class);
        // The submit container is bound as a plain field, while b_submit below carries the click
        // handler.
        target.ll_btn_submit = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_btn_submit, "field 'll_btn_submit'", LinearLayout.class);
        // The submit button's description names both its field and onSubmitClicked, so a missing
        // id reports both at once.
        view = Utils.findRequiredView(source, co.valmera.app.R.id.b_submit, "field 'b_submit' and method 'onSubmitClicked'");
        target.b_submit = Utils.castView(view, co.valmera.app.R.id.b_submit, "field 'b_submit'", Button.class);
        submitView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSubmitClicked();
            }
        });

        // The talk row and its text end the bindings, and neither gets a handler.
        target.ll_talk = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_talk, "field 'll_talk'", LinearLayout.class);
        target.tv_talk = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_talk, "field 'tv_talk'", TextView.class);
    }

    @Override
    public void unbind() {
        // Copied to a local first, so the null check and the nulling of each field act on the same
        // reference.
        StudentHomeworkDetailActivity target = this.target;
        // A second unbind throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the reference before the fields are nulled means any later call hits the check
        // above, even if a step below fails.
        this.target = null;

        // Every field the constructor set is nulled, including those that also carry a handler, so
        // the activity keeps no references to views after unbind.
        target.toolbar = null;
        target.tv_homework_name = null;
        target.tv_submissions = null;
        target.tv_hw_status = null;
        target.tv_assignee_name = null;
        target.tv_time = null;
        target.tv_submitted_on = null;
        target.ll_submitted_on = null;
        target.ll_notes = null;
        target.tv_notes = null;
        target.tv_read_more = null;
        target.tv_read_less = null;
        target.ll_remarks_text = null;
        target.tv_remarks = null;
        target.tv_remarks_read_less = null;
        target.tv_remarks_read_more = null;
        target.ll_attachments = null;
        target.tv_attachment_heading = null;
        target.tv_attachment_view_less = null;
        target.tv_attachment_view_more = null;
        target.rv_questions = null;
        target.ll_remarks_attachments = null;
        target.tv_remarks_attachment_heading = null;
        target.tv_remarks_attachment_view_less = null;
        target.tv_remarks_attachment_view_more = null;
        target.rv_remarks = null;
        target.ll_answers_add = null;
        target.ll_answers_edit = null;
        target.ll_answers_cancel = null;
        target.tv_answers_heading = null;
        target.tv_answers_closed = null;
        target.tv_answers_view_more = null;
        target.tv_answers_view_less = null;
        target.rv_answers_photos = null;
        target.rv_answers = null;
        target.rv_answers_audio = null;
        target.ll_btn_submit = null;
        target.b_submit = null;
        target.ll_talk = null;
        target.tv_talk = null;

        // Listeners are detached through the separate view fields because the activity's fields
        // were nulled just above. Each listener holds target, so leaving one attached would keep
        // the activity reachable from its view.
        readMoreView.setOnClickListener(null);
        readMoreView = null;
        readLessView.setOnClickListener(null);
        readLessView = null;
        remarksReadLessView.setOnClickListener(null);
        remarksReadLessView = null;
        remarksReadMoreView.setOnClickListener(null);
        remarksReadMoreView = null;
        attachmentViewLessView.setOnClickListener(null);
        attachmentViewLessView = null;
        attachmentViewMoreView.setOnClickListener(null);
        attachmentViewMoreView = null;
        remarksAttachmentViewLessView.setOnClickListener(null);
        remarksAttachmentViewLessView = null;
        remarksAttachmentViewMoreView.setOnClickListener(null);
        remarksAttachmentViewMoreView = null;
        answersAddView.setOnClickListener(null);
        answersAddView = null;
        answersEditView.setOnClickListener(null);
        answersEditView = null;
        answersCancelView.setOnClickListener(null);
        answersCancelView = null;
        answersViewMoreView.setOnClickListener(null);
        answersViewMoreView = null;
        answersViewLessView.setOnClickListener(null);
        answersViewLessView = null;
        // After this pair the binding holds neither views nor the activity.
        submitView.setOnClickListener(null);
        submitView = null;
    }
}
