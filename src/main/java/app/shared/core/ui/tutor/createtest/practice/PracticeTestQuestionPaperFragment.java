/*
 * Collects a practice test's question paper and marks in one of three layouts chosen from its
 * arguments: assign marks, edit marks, or files only when the paper can't be edited. The
 * attachment list from the arguments is handed to the hosting activity once in onViewCreated and
 * then changed in place, as picked files are appended and upload results replace them, so the
 * activity sees each change without another call. showFiles rebuilds the file rows after each
 * change, and submit checks the fields and pushes their values to the activity, ending with
 * onUploadClicked.
 */
package app.shared.core.ui.tutor.createtest.practice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import app.ui.date.AppConstants;
import app.ui.date.FileUtils;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.mark.R;
import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.FilePickerConst;
import shared.app.core.ui.base.BaseFragment;

/**
 * A practice test's question paper (files picked on the device or already uploaded) and marking. To
 * assign one: total, negative and passing marks and the duration. To edit one: marks for a right, a
 * wrong and an unanswered question and the number of questions; a paper that can no longer be edited
 * shows its files only. Submit hands the values to the screen, which uploads the new files.
 */
public class PracticeTestQuestionPaperFragment extends BaseFragment {

    /** The screen the question-paper step reports to. */
    public interface QuestionPaperListener {
        /** The paper's files: uploaded ones have a URL, picked ones a local path and a blank URL. */
        void setAttachments(ArrayList<Attachment> attachments);

        /** Marks taken off for a wrong answer. */
        void setNegativeMarks(double negativeMarks);

        /** Uploads the picked files and saves the test. */
        void onUploadClicked();

        /**
         * The defaults let an activity implement only the values its mode uses.
         */
        default void setTotalMarks(double marks) {
        }

        default void setPassingMarks(double passingPercent) {
        }

        /** Minutes. */
        default void setDuration(int duration) {
        }

        default void setCorrectMarks(double correctMarks) {
        }

        /** Marks for an unanswered question. */
        default void setPartialMarks(double partialMarks) {
        }

        default void setTotalQuestions(int totalQuestions) {
        }
    }

    private ArrayList<Attachment> attachments;
    private LinearLayout files;
    private boolean isEdit;

    /**
     * Assign mode: editable, no files yet and zero marks, which are not prefilled outside edit
     * mode.
     */
    public static PracticeTestQuestionPaperFragment newInstance(BatchBaseModel batch) {
        return newInstance(batch, null, false, AppConstants.YesNo.YES.getValue(), null, 0, 0, 0);
    }

    public static PracticeTestQuestionPaperFragment newInstance(BatchBaseModel batch, TestBaseModel test, boolean isEdit, int isEditable,
                                                                ArrayList<Attachment> attachments, double correctMarks,
                                                                double incorrectMarks, int totalQuestions) {
        // Only these values go into the arguments, which survive the fragment being recreated; a
        // null attachment list is replaced by an empty one in onViewCreated.
        Bundle args = new Bundle();
        args.putBoolean("isEdit", isEdit);
        args.putInt("isEditable", isEditable);
        args.putParcelableArrayList("attachments", attachments);
        args.putDouble("correct", correctMarks);
        args.putDouble("incorrect", incorrectMarks);
        args.putInt("questions", totalQuestions);
        PracticeTestQuestionPaperFragment fragment = new PracticeTestQuestionPaperFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The hosting activity must implement QuestionPaperListener; otherwise this cast throws
     * ClassCastException.
     */
    private QuestionPaperListener listener() {
        return (QuestionPaperListener) requireActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_practice_question_paper, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        isEdit = args.getBoolean("isEdit");
        boolean editable = args.getInt("isEditable") == AppConstants.YesNo.YES.getValue();
        attachments = args.getParcelableArrayList("attachments");
        if (attachments == null) attachments = new ArrayList<>();
        listener().setAttachments(attachments);
        files = view.findViewById(R.id.ll_paper_files);
        showFiles();
        // The assign block shows only when adding an editable paper, the edit block only when
        // editing an editable one; a paper that can't be edited shows neither, nor the add and
        // submit buttons.
        view.findViewById(R.id.ll_paper_assign_marks).setVisibility(isEdit || !editable ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.ll_paper_edit_marks).setVisibility(isEdit && editable ? View.VISIBLE : View.GONE);
        if (isEdit) {
            // Each stored value is prefilled unless it is negative.
            setNumber(view, R.id.et_paper_correct_marks, args.getDouble("correct"));
            setNumber(view, R.id.et_paper_negative_marks, args.getDouble("incorrect"));
            setNumber(view, R.id.et_paper_total_questions, args.getInt("questions"));
        }
        view.findViewById(R.id.btn_paper_add_file).setVisibility(editable ? View.VISIBLE : View.GONE);
        // The picker allows at most 5 files per pick and is started from the activity rather than
        // this fragment.
        view.findViewById(R.id.btn_paper_add_file).setOnClickListener(v ->
                FilePickerBuilder.getInstance().setMaxCount(5).pickFile(requireActivity()));
        view.findViewById(R.id.btn_paper_submit).setVisibility(editable ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_paper_submit).setOnClickListener(v -> submit(view));
    }

    private void submit(View view) {
        // A paper must have at least one file, picked or uploaded, before any mark is checked.
        if (attachments.isEmpty()) {
            showError(R.string.tests_add_question_paper);
            return;
        }
        // Negative marks are optional in both modes: a blank or unreadable field becomes 0.
        Double negative = number(view, R.id.et_paper_negative_marks);
        if (isEdit) {
            Double correct = number(view, R.id.et_paper_correct_marks);
            Double questions = number(view, R.id.et_paper_total_questions);
            if (correct == null || questions == null) {
                showError(R.string.tests_fill_marks);
                return;
            }
            listener().setCorrectMarks(correct);
            // The count is read as a number and truncated, so "12.7" becomes 12.
            listener().setTotalQuestions(questions.intValue());
            Double partial = number(view, R.id.et_paper_partial_marks);
            // Marks for unanswered questions are optional and default to 0.
            listener().setPartialMarks(partial == null ? 0 : partial);
        } else {
            Double total = number(view, R.id.et_paper_total_marks);
            Double passing = number(view, R.id.et_paper_passing_marks);
            Double duration = number(view, R.id.et_paper_duration);
            if (total == null || passing == null || duration == null) {
                showError(R.string.tests_fill_marks);
                return;
            }
            listener().setTotalMarks(total);
            listener().setPassingMarks(passing);
            // Duration is truncated the same way, so "45.5" sends 45.
            listener().setDuration(duration.intValue());
        }
        listener().setNegativeMarks(negative == null ? 0 : negative);
        // Upload comes last, after every value has been handed over, so the activity has the full
        // set when it saves.
        listener().onUploadClicked();
    }

    /** The upload's result for one picked file: it takes the place of the file with the same local path. */
    public void updateAttachment(Attachment attachment) {
        // Every file whose local path matches is replaced; files without a local path are never
        // matched, and a result that matches none leaves the list unchanged.
        for (int i = 0; i < attachments.size(); i++) {
            String path = attachments.get(i).getLocalPath();
            if (path != null && path.equals(attachment.getLocalPath())) attachments.set(i, attachment);
        }
        showFiles();
    }

    /** The files picked on the device (the screen hands the picker's result on). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than a successful document pick with data is ignored.
        if (requestCode != FilePickerConst.REQUEST_CODE_DOC || resultCode != Activity.RESULT_OK || data == null) return;
        ArrayList<Uri> uris = data.getParcelableArrayListExtra(FilePickerConst.KEY_SELECTED_DOCS);
        if (uris == null) return;
        for (Uri uri : uris) {
            // Each picked URI becomes an appended attachment, and earlier files stay.
            Attachment attachment = FileUtils.createAttachment(uri.toString(), requireContext());
            attachments.add(attachment);
        }
        showFiles();
    }

    private void showFiles() {
        // The rows are rebuilt from scratch each time, so the attachment list is their only state.
        files.removeAllViews();
        for (Attachment attachment : attachments) {
            TextView row = new TextView(requireContext());
            // A failed upload shows as failed whatever its URL; otherwise a null or blank URL
            // means still to upload, and any other URL means uploaded.
            int status = attachment.getIsUploaded() == AppConstants.UploadStatus.UPLOAD_FAILED.getValue() ? R.string.tests_file_failed
                    : attachment.getUrl() == null || attachment.getUrl().trim().isEmpty() ? R.string.tests_file_to_upload : R.string.tests_file_uploaded;
            row.setText(getString(status, attachment.getFileName()));
            files.addView(row);
        }
    }

    private static void setNumber(View view, int id, double value) {
        // Whole values drop their decimal part, so 2.0 shows as "2" and 0.25 as "0.25"; a negative
        // value leaves the field as it is.
        if (value >= 0) ((EditText) view.findViewById(id)).setText(value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
    }

    /**
     * A blank or non-numeric field makes parseDouble throw, and that becomes null; required fields
     * then show an error and optional ones fall back to 0.
     */
    private static Double number(View view, int id) {
        try {
            return Double.parseDouble(((EditText) view.findViewById(id)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
