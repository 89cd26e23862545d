/*
 * Shows one homework assignment and lets a student attach photos, documents and voice notes, then
 * submit or resubmit answers; when the presenter reports a parent login, the editing controls are
 * hidden. onCreate reads the homework and batch ids, builds the attachment lists, injects the
 * presenter and asks it for the detail, which returns through onAssignmentDetailLoaded and sets
 * the screen up by status. New local files collect in the photo, document and audio lists, and
 * refreshAttachmentCounts merges them with submittedAnswers into the answers adapter. Submitting
 * uploads every attachment with a blank URL through AttachmentUploadTask, swaps the returned
 * attachments into the lists and then hands everything to the presenter, while isSubmitting blocks
 * a second tap during the run.
 */
package co.valmera.app.ui.student.batchdetails.homework;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import androidx.core.view.ViewCompat;

import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.homework.AssignmentStudentDetail;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.detail.AttachmentsAdapter;
import co.valmera.mark.R;

import com.airbnb.lottie.LottieAnimationView;
import com.xprep.library.doodling.DoodleActivity;
import com.xprep.library.doodling.models.SelectedFile;

import shared.app.core.data.AppPreferences;
import app.core.main.ui.common.upload.AttachmentUploadTask;
import app.shared.core.ui.common.utils.ViewUtils;
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog;
import co.valmera.app.ui.base.ActivityComponent;
import shared.app.core.ui.screens.homework.detail.HomeworkDetailView;
import shared.app.core.ui.screens.homework.detail.MvpPresenter;
import shared.app.core.utils.AnalyticsTracker;
import app.ui.date.AppConstants;
import app.ui.date.AudioRecorderUtils;
import app.ui.date.DateUtils2;
import app.ui.date.ErrorLogger;
import app.ui.date.FileUtils;
import app.ui.date.ImageLoader;
import app.ui.date.PermissionResult;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.models.sort.SortingTypes;

import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Acts as the presenter's HomeworkDetailView and as the listener for all three AttachmentsAdapter
 * instances, so removals made in the answers list arrive back in onAttachmentRemoved.
 */
public class StudentHomeworkDetailActivity extends BaseActivity implements HomeworkDetailView, AttachmentsAdapter.AttachmentListener {

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    @BindView(R.id.tv_homework_name)
    public TextView tv_homework_name;

    @BindView(R.id.tv_assignee_name)
    public TextView tv_assignee_name;

    @BindView(R.id.tv_attachment_heading)
    public TextView tv_attachment_heading;

    @BindView(R.id.tv_remarks_attachment_heading)
    public TextView tv_remarks_attachment_heading;

    @BindView(R.id.tv_remarks_attachment_view_more)
    public TextView tv_remarks_attachment_view_more;
    @BindView(R.id.tv_remarks_attachment_view_less)
    public TextView tv_remarks_attachment_view_less;

    @BindView(R.id.tv_attachment_view_more)
    public TextView tv_attachment_view_more;
    @BindView(R.id.tv_attachment_view_less)
    public TextView tv_attachment_view_less;

    @BindView(R.id.tv_read_more)
    public TextView tv_read_more;

    @BindView(R.id.tv_read_less)
    public TextView tv_read_less;

    @BindView(R.id.tv_remarks_read_less)
    public TextView tv_remarks_read_less;

    @BindView(R.id.tv_remarks_read_more)
    public TextView tv_remarks_read_more;

    @BindView(R.id.tv_submitted_on)
    public TextView tv_submitted_on;
    @BindView(R.id.ll_submitted_on)
    public LinearLayout ll_submitted_on;

    @BindView(R.id.tv_hw_status)
    public TextView tv_hw_status;

    @BindView(R.id.tv_time)
    public TextView tv_time;
    @BindView(R.id.ll_notes)
    public LinearLayout ll_notes;
    @BindView(R.id.tv_notes)
    public TextView tv_notes;

    @BindView(R.id.tv_answers_heading)
    public TextView tv_answers_heading;

    @BindView(R.id.tv_answers_view_more)
    public TextView tv_answers_view_more;

    @BindView(R.id.tv_answers_view_less)
    public TextView tv_answers_view_less;
    @BindView(R.id.tv_answers_closed)
    public TextView tv_answers_closed;
    @BindView(R.id.tv_remarks)
    public TextView tv_remarks;

    @BindView(R.id.rv_questions)
    public RecyclerView rv_questions;

    @BindView(R.id.rv_remarks)
    public RecyclerView rv_remarks;

    @BindView(R.id.tv_submissions)
    public TextView tv_submissions;

    @BindView(R.id.rv_answers)
    public RecyclerView rv_answers;

    @BindView(R.id.ll_answers_edit)
    public LinearLayout ll_answers_edit;

    @BindView(R.id.ll_answers_cancel)
    public LinearLayout ll_answers_cancel;

    @BindView(R.id.b_submit)
    public Button b_submit;

    @BindView(R.id.ll_answers_add)
    public LinearLayout ll_answers_add;

    @BindView(R.id.ll_btn_submit)
    public LinearLayout ll_btn_submit;

    @BindView(R.id.ll_attachments)
    public LinearLayout ll_attachments;
    @BindView(R.id.ll_remarks_attachments)
    public LinearLayout ll_remarks_attachments;
    @BindView(R.id.ll_remarks_text)
    public LinearLayout ll_remarks_text;

    @BindView(R.id.ll_talk)
    public LinearLayout ll_talk;

    @BindView(R.id.tv_talk)
    public TextView tv_talk;

    @BindView(R.id.rv_answers_photos)
    public RecyclerView rv_answers_photos;

    @BindView(R.id.rv_answers_audio)
    public RecyclerView rv_answers_audio;

    @Inject
    public MvpPresenter<HomeworkDetailView> presenter;
    @Inject
    public AppPreferences uploadHelper;

    /**
     * Read from the launching intent in onCreate and passed to the adapters, the presenter and
     * every analytics event.
     */
    public int homeworkId;
    public int batchId;
    /**
     * Set by the status branch in onAssignmentDetailLoaded: false for pending and true for
     * submitted. It makes submitAnswer call resubmitAssignment with removedAnswers rather than
     * submitAssignment.
     */
    public boolean isResubmit = false;
    public AttachmentsAdapter questionsAdapter, answersAdapter, remarksAdapter;
    /**
     * Cap on new local attachments, so photo, document and audio counts together are compared
     * against it. It starts at 20 and is reset to 20 minus the number of answers already on the
     * server, floored at 0. With 5 submitted answers it becomes 15, and a sixteenth local file is
     * refused.
     */
    public int maxAttachments = 20;
    public AssignmentStudentDetail assignmentDetail;
    /**
     * Guards against double submission. disableSubmitButton sets it and enableSubmitButton clears
     * it, and onSubmitClicked does nothing while it is true.
     */
    public boolean isSubmitting = false;
    public BottomSheetDialog attachSheet;
    /**
     * Local attachments not yet on the server, one list per kind. Uploaded results replace entries
     * in place by local path, and collectAttachments sends all three lists.
     */
    public ArrayList<Attachment> photoAttachments;
    public ArrayList<Attachment> docAttachments;
    public ArrayList<Attachment> audioAttachments;
    /**
     * Answers already on the server, loaded from the assignment detail. They count against
     * maxAttachments but are never uploaded again.
     */
    public ArrayList<Attachment> submittedAnswers;
    /**
     * Copy of submittedAnswers taken when editing starts, so cancelling can restore the list.
     */
    public ArrayList<Attachment> answersBackup;
    /**
     * Server answers the student removed while editing, sent with a resubmission so the presenter
     * can delete them.
     */
    public ArrayList<Attachment> removedAnswers;
    public MediaRecorder mediaRecorder;
    /**
     * Wall-clock start of the current recording, used by stopRecording to drop clips of one second
     * or less.
     */
    public long recordStartTime = 0;
    public boolean isRecording = false;
    /**
     * Bound each time showRecordDialog builds a dialog, so it always points at the animation in
     * the newest recorder dialog.
     */
    public LottieAnimationView recordAnimation;
    /**
     * Created only after the recorder has started, and set to null when a clip is too short, so
     * stopRecording adds it to audioAttachments only for a kept recording.
     */
    public Attachment recordedAttachment;


    // Pressing the button starts recording, releasing it stops and saves the recording
    private boolean onRecordTouch(Dialog dialog , View v, MotionEvent event)
    {
        // Returning true for ACTION_DOWN consumes the gesture, which Android needs in order to
        // deliver the later UP or CANCEL events to this listener.
        int action = event.getAction();
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                startRecording();
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // ACTION_UP and ACTION_CANCEL stop only a recording that really started. startRecording can return
                // early or fail, leaving no recorder to stop.
                if (isRecording) {
                    // The dialog is closed before stopRecording, so the recorder animation stops
                    // in a dialog that is already going away.
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    stopRecording();
                }
                return true;
        }
        // Other actions such as ACTION_MOVE fall through unconsumed.
        return false;
    }

    private void onRecordDismiss(DialogInterface dialog)
    {
        // Also used as the dismiss listener of the submission-success dialog, which puts the
        // submit button back into a usable state.
        enableSubmitButton();
    }

    private void onTalkClicked(AssignmentStudentDetail assignmentDetail, View view)
    {
        // Builds the chat participant from the tutor fields of the loaded assignment, so this
        // handler is attached only after the detail has arrived.
        DbParticipant participantParcel = new DbParticipant();
        participantParcel.setUserId(assignmentDetail.getTutorUserId());
        participantParcel.setName(assignmentDetail.getTutorName());
        participantParcel.setImageUrl(assignmentDetail.getTutorImageUrl());
        participantParcel.setConversationId(assignmentDetail.getConversationId());

        openChat(assignmentDetail.getConversationId(), participantParcel);
    }

    private void onVoiceNoteSelected(View view)
    {
        // Each sheet option closes the sheet before opening its picker or recorder, so the sheet
        // is not left open behind the next screen.
        attachSheet.dismiss();
        openVoiceRecorder();
    }

    private void onDocSelected(View view)
    {
        attachSheet.dismiss();
        openDocPicker();
    }

    private void onImageSelected(View view)
    {
        attachSheet.dismiss();
        openImagePicker();
    }

    private void onCloseSheet(View view)
    {
        attachSheet.dismiss();
    }

    private void onCancelSheet(View view)
    {
        attachSheet.dismiss();
    }

    public final void openVoiceRecorder()
    {
        AnalyticsTracker.getInstance().track(this);

        AppConstants.logEvent("Voice Note Assignment");

        // The limit check comes before the permission check, so a student at the cap sees the
        // limit toast without being asked for microphone access.
        int totalAttachments = photoAttachments.size() + docAttachments.size() + audioAttachments.size();

        if (totalAttachments >= maxAttachments) {
            showToast(R.string.cant_add_more_than_20_file);
        } else if (hasPermission(Manifest.permission.RECORD_AUDIO) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showRecordDialog();
        } else {
            // Both permissions are requested together. The MicrophonePermissionResult type routes
            // the grant back through onPermissionResult to showRecordDialog.
            requestPermission(new PermissionResult.MicrophonePermissionResult(1016,
                    presenter.buildPermissions(Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        }
    }

    public final void openDocPicker()
    {
        hideKeyboard();
        // Without storage permission the request goes out as a StoragePermissionResult, and
        // onPermissionResult calls pickDocuments once it is granted.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pickDocuments();
        } else {
            requestPermission(new PermissionResult.StoragePermissionResult(1015,
                    presenter.buildPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        }
    }

    public final void openImagePicker()
    {
        hideKeyboard();
        // Camera and storage must both be granted. Otherwise a CameraPermissionResult brings the
        // flow back to pickImages.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            pickImages();
        } else {
            requestPermission(new PermissionResult.CameraPermissionResult(1014,
                    presenter.buildPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        }
    }

    /**
     * Looks the button up by id rather than using the bound b_submit field. Both calls set
     * isSubmitting before the view changes, so the guard in onSubmitClicked takes effect at once.
     */
    public final void disableSubmitButton(){
        isSubmitting = true;

        View submitBtn = findViewById(R.id.b_submit);

        submitBtn.setEnabled(false);
    }

    @Override
    public void enableSubmitButton() {

        isSubmitting = false;

        View submitBtn = findViewById(R.id.b_submit);

        submitBtn.setEnabled(true);
    }

    public final void openChat(String conversationId, DbParticipant participantParcel) {

        // The chat screen receives the participant built in onTalkClicked and the batch id as its
        // source id.
        startActivity(new Intent(this, ChatWindowActivity.class)
                .putExtra("Participant_Parcel", participantParcel)
                .putExtra("CONVERSATION_SOURCE", 1)
                .putExtra("CONVERSATION_SOURCE_ID", batchId));
    }

    public void openDoodle(ArrayList<SelectedFile> filesPath) {

        Intent intent = new Intent(this, DoodleActivity.class);
        intent.putParcelableArrayListExtra("image_paths", filesPath);
        // Its result comes back to onActivityResult under the same request code, 12342.
        startActivityForResult(intent, 12342);
    }

    public final void pickDocuments()
    {
        // Already attached photos and documents are passed in as preselected, so the picker's
        // count covers them. The cap therefore leaves out only audio: with maxAttachments 20 and 3
        // voice notes, at most 17 photos and documents can be selected in total.
        int totalAttachments = photoAttachments.size() + docAttachments.size() + audioAttachments.size();

        if (totalAttachments >= maxAttachments) {
            showToast(R.string.cant_add_more_than_20_file);
        } else {

            ArrayList<Uri> mSelected = new ArrayList<>();

            ArrayList<Uri> photoUris = FileUtils.getUris(photoAttachments);
            mSelected.addAll(photoUris);

            ArrayList<Uri> docsUris = FileUtils.getUris(docAttachments);
            mSelected.addAll(docsUris);

            // Because the preselection is passed back in, the returned selection is treated in
            // onActivityResult as the complete set the student wants.
            int maxSelection = maxAttachments - audioAttachments.size();
            FilePickerBuilder.getInstance()
                    .setMaxCount(maxSelection)
                    .setSelectedFiles(mSelected)
                    .enableCameraSupport(true)
                    .sortDocumentsBy(SortingTypes.NAME)
                    .setActivityTheme(R.style.FilePickerTheme)
                    .pickFile(this);
        }
    }

    public final void pickImages()
    {
        // Same cap and preselection as pickDocuments, but opens the photo picker. Its result is
        // filtered to images before it goes on to the doodle editor.
        if (photoAttachments.size() + docAttachments.size() + audioAttachments.size() >= maxAttachments) {
            showToast(R.string.cant_add_more_than_20_file);
        } else {

            ArrayList<Uri> mSelected = new ArrayList<>();

            ArrayList<Uri> photoUris = FileUtils.getUris(photoAttachments);
            mSelected.addAll(photoUris);

            ArrayList<Uri> docsUris = FileUtils.getUris(docAttachments);
            mSelected.addAll(docsUris);

            int maxSelection = maxAttachments - audioAttachments.size();
            FilePickerBuilder.getInstance()
                    .setMaxCount(maxSelection)
                    .setSelectedFiles(mSelected)
                    .enableCameraSupport(true)
                    .sortDocumentsBy(SortingTypes.NAME)
                    .setActivityTheme(R.style.FilePickerTheme)
                    .pickPhoto(this);
        }
    }

    @Override
    public void onPermissionResult(PermissionResult permissionResult)
    {
        // Each result type reopens the action that asked for it once granted, and otherwise shows
        // the matching error. The base class still receives every result afterwards.
        if (permissionResult instanceof PermissionResult.CameraPermissionResult) {
            if (permissionResult.isGranted()) pickImages();
            else showError(getString(R.string.camera_storage_permission_required));

        } else if (permissionResult instanceof PermissionResult.StoragePermissionResult) {
            if (permissionResult.isGranted()) pickDocuments();
            else showError(getString(R.string.storage_permission_required));

        } else if (permissionResult instanceof PermissionResult.MicrophonePermissionResult) {
            if (permissionResult.isGranted())
                showRecordDialog();
            else
                showError(getString(R.string.microphone_storage_permission_required));
        }
        super.onPermissionResult(permissionResult);
    }

    /**
     * Retry path used from the upload-failure dialog. Unlike uploadAndSubmit it skips the
     * file-size check and always reports a partial failure.
     */
    public final synchronized void uploadAttachments()
    {
        // Only attachments whose URL is blank are collected, so files that got a URL on an earlier
        // pass are not uploaded again.
        ArrayList<String> pendingUploads = collectLocalPaths();

        if (pendingUploads.size() > 0) {

            new AttachmentUploadTask(this, pendingUploads, uploadHelper,
                    new AttachmentUploadTask.UploadCallback() {
                        @Override
                        public void onCancelled() {
                            showToast(R.string.attachment_upload_cancelled);
                            enableSubmitButton();
                        }

                        @Override
                        public void onUploadComplete(ArrayList<Attachment> uploadedList) {
                            // Every returned attachment is swapped into the lists, failed or not,
                            // before the outcome is decided.
                            int failureCount = processUploaded(uploadedList);
                            if (failureCount > 0) {
                                showUploadFailureDialog(failureCount, false);
                                // The button is re-enabled on failure and on cancel, so the
                                // student can tap submit again.
                                enableSubmitButton();
                            } else {
                                submitAnswer();
                            }
                        }
                    }).show();
        } else {
            // Nothing is left to upload, so the answers go straight to the presenter.
            submitAnswer();
        }
    }

    public final void setupAttachSheet()
    {
        attachSheet = new BottomSheetDialog(this);

        View view = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_attach_new, null);

        LinearLayout ll_voice_memo = view.findViewById(R.id.ll_voice_memo);
        LinearLayout ll_doc = view.findViewById(R.id.ll_doc);
        LinearLayout ll_image = view.findViewById(R.id.ll_image);
        Button cancelButton = view.findViewById(R.id.tv_cancel);
        ImageView ivClose = view.findViewById(R.id.iv_close);

        // The voice-memo row is made visible only when the presenter's voice-note setting equals
        // the YES option. Otherwise it keeps the visibility the layout gives it and gets no click
        // handler.
        if (presenter.getVoiceNoteSetting() == AppConstants.ChatOption.YES.getValue()) {
            ll_voice_memo.setVisibility(View.VISIBLE);
            ll_voice_memo.setOnClickListener(v -> onVoiceNoteSelected(v));
        }

        ll_doc.setOnClickListener(v -> onDocSelected(v));

        ll_image.setOnClickListener(v -> onImageSelected(v));

        ivClose.setOnClickListener(v -> onCloseSheet(v));

        cancelButton.setOnClickListener(v -> onCancelSheet(v));

        attachSheet.setContentView(view);
    }

    public final void initDependencies()
    {
        // Injection has to come first so that presenter and uploadHelper exist, and binding has to
        // come before setupViews touches any bound view. onAttach then connects the presenter to
        // this view.
        getActivityComponent().inject(this);
        setUnBinder(ButterKnife.bind(this));
        presenter.onAttach(this);
    }

    public final void setupToolbar()
    {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the bar only after setSupportActionBar has installed the
        // toolbar, so this order is needed.
        getSupportActionBar().setTitle(getString(R.string.assignment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupViews()
    {
        setupToolbar();

        tv_submissions.setVisibility(View.GONE);
        // Nested scrolling is turned off on the three lists so they scroll together with the
        // enclosing page rather than on their own.
        ViewCompat.setNestedScrollingEnabled(rv_questions, false);
        ViewCompat.setNestedScrollingEnabled(rv_answers, false);
        ViewCompat.setNestedScrollingEnabled(rv_remarks, false);

        // All three adapters start empty and are filled when the detail arrives. Only the answers
        // adapter gets an explicit setListener call as well.
        questionsAdapter = new AttachmentsAdapter(this, new ArrayList<>(), String.valueOf(batchId), this);
        questionsAdapter.setAssignmentInfo(String.valueOf(homeworkId), null);
        rv_questions.setLayoutManager(new LinearLayoutManager(this));
        rv_questions.setAdapter(questionsAdapter);

        remarksAdapter = new AttachmentsAdapter(this, new ArrayList<>(), String.valueOf(batchId), this);
        remarksAdapter.setAssignmentInfo(String.valueOf(homeworkId), null);
        rv_remarks.setLayoutManager(new LinearLayoutManager(this));
        rv_remarks.setAdapter(remarksAdapter);

        answersAdapter = new AttachmentsAdapter(this, new ArrayList<>(), String.valueOf(batchId), this);
        answersAdapter.setAssignmentInfo(String.valueOf(homeworkId), null);
        answersAdapter.setListener(this);
        rv_answers.setLayoutManager(new LinearLayoutManager(this));
        rv_answers.setAdapter(answersAdapter);

        setupAttachSheet();

        // Called with an empty status so the parent-login hiding applies before any data has
        // loaded. It runs again with the real status at the end of onAttachmentDetailLoaded.
        updateStatusUi("");

        // The result comes back through onAssignmentDetailLoaded, which needs the adapters and the
        // attach sheet built above.
        presenter.fetchAssignmentDetail(homeworkId);
    }

    @Override
    public void onAttachmentRemoved(Attachment attachment) {

        // An id other than -1 marks a server answer, which is queued in removedAnswers for
        // resubmission. A local file is taken out of whichever of the three lists holds it, and
        // audio is the fallback.
        if (attachment.getId() != -1) {
            removedAnswers.add(attachment);
            submittedAnswers.remove(attachment);
        } else {

            if (docAttachments.contains(attachment)) {
                docAttachments.remove(attachment);
            } else if (photoAttachments.contains(attachment)) {
                photoAttachments.remove(attachment);
            } else {
                audioAttachments.remove(attachment);
            }
        }

        // The heading shows the adapter count minus one, floored at zero. Four items give 3, while
        // one or none give 0.
        if(answersAdapter.getItemCount() > 1){
            tv_answers_heading.setText(getString(R.string.label_Your_Answer,answersAdapter.getItemCount()-1));
        }else {
            tv_answers_heading.setText(getString(R.string.label_Your_Answer,0));
        }

    }

    public final void startRecording()
    {
        // If no file can be created, the method returns before a recorder exists and isRecording
        // stays false, so the touch handler will not try to stop it.
        File audioFile = AudioRecorderUtils.INSTANCE.createAudioFile(this);

        if (audioFile == null)
            return;

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Produces mono AAC in an MPEG-4 file at a 16 kbps bit rate and 48 kHz sampling rate.
        // setMaxDuration caps a clip at 300000 ms, which is five minutes.
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(audioFile.getPath());

        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setMaxDuration(300000);
        mediaRecorder.setAudioEncodingBitRate(16000);
        mediaRecorder.setAudioSamplingRate(48000);
        try {
            // prepare has to succeed before start. Any failure in this block releases the recorder
            // and sets it to null, leaving the state as though recording never began.
            mediaRecorder.prepare();
            mediaRecorder.start();

            recordStartTime = System.currentTimeMillis();
            isRecording = true;

            recordedAttachment = new Attachment();
            recordedAttachment.setLocalPath(audioFile.getPath());

            recordAnimation.playAnimation();

            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            if (vibrator != null) {
                // The VibrationEffect API is used on Android O and later, and the plain duration
                // call on earlier versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    vibrator.vibrate(100);
            }

            showToast(R.string.recording_started);

        } catch (Exception e) {
            showToast(R.string.recording_failed);
            Log.e("AUDIO", "prepare() failed " + e.getMessage());
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @OnClick
    public void OnAnswerAddClicked() {

        // The limit counts only local attachments against maxAttachments, and maxAttachments
        // already excludes answers on the server.
        int totalAttachments = photoAttachments.size() + docAttachments.size() + audioAttachments.size();

        if (totalAttachments >= maxAttachments) {
            showToast(R.string.cant_add_more_than_20_file);
        } else {
            attachSheet.show();
        }
    }


    public final void stopRecording()
    {
        // Cleared first so that a second UP or CANCEL event from the same gesture does not try to
        // stop the recorder again.
        isRecording = false;

        recordAnimation.cancelAnimation();

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (vibrator != null) {
            vibrator.vibrate(100);
        }

        try {
            // stop can throw, for example when almost nothing was recorded. The finally block
            // still releases the recorder and sets it to null.
            mediaRecorder.stop();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        // Recordings of a second or less are discarded
        if ((System.currentTimeMillis() - recordStartTime) <= 1000L) {
            showToast(R.string.recording_too_short);
            recordedAttachment = null;
        }

        // A kept clip is added and the answers list is rebuilt, so the heading count and
        // maxAttachments are updated.
        if (recordedAttachment != null) {
            audioAttachments.add(recordedAttachment);

            refreshAttachmentCounts();

            showToast(R.string.recording_completed);
        }
    }

    public final void showRecordDialog()
    {
        // A new dialog is built on each call, and its button's touch handler owns the whole
        // recording lifecycle.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_dialog_audio_record);
        recordAnimation = dialog.findViewById(R.id.lavVoice);

        ((Button) dialog.findViewById(R.id.btnStartStopRecording))
                .setOnTouchListener((view, event) -> onRecordTouch(dialog, view, event));

        dialog.show();
    }

    public final void showUploadFailureDialog(int failureCount, boolean allDiscarded)
    {
        // With allDiscarded the generic message is shown. Otherwise the count is put in front of
        // the string, so 2 failures read as "2" followed by the failed-to-upload text.
        String msg = allDiscarded
                ? getString(R.string.selected_files_failed_to_upload)
                : failureCount + getString(R.string.x_files_failed_to_upload);
        String title = getString(R.string.failed_to_upload);

        Dialog dialog = new ConfirmDialog(this,
                3,
                R.drawable.ic_error, title, msg,
                getString(R.string.try_again_caps),
                new ConfirmDialog.ConfirmationDialogListener()
                {
                    @Override
                    public void onPositiveClick(int source) {

                        // Retrying disables the button first, the same way onSubmitClicked does,
                        // so the retry cannot overlap another submission.
                        disableSubmitButton();

                        uploadAttachments();
                    }

                    @Override
                    public void onNegativeClick(int source) {

                    }
                }, true, getString(R.string.dismiss), true);

        dialog.show();
    }

    /**
     * Counts attachments whose upload state equals 2 and replaces each returned attachment by
     * local path in the adapter and in its local list. For three files with one at state 2 it
     * returns 1.
     */
    public final int processUploaded(ArrayList<Attachment> uploadedList)
    {
        int failureCount = 0;
        for (Attachment attachment : uploadedList) {
            if (attachment.getIsUploaded() == 2) {
                failureCount++;
            }

            replaceAnswer(attachment);
        }
        return failureCount;
    }

    @Override
    public void onAssignmentDetailLoaded(AssignmentStudentDetail assignmentDetail) {
        // Kept in a field, but the talk handler below captures the parameter itself.
        this.assignmentDetail = assignmentDetail;
        tv_homework_name.setMaxLines(5);
        tv_homework_name.setText(assignmentDetail.getTopic());
        tv_assignee_name.setText(getString(R.string.by_person, assignmentDetail.getTutorName()));
        tv_time.setText(DateUtils2.formatDate(assignmentDetail.getSubmissionDate(), "dd MMM yyyy, hh:mm aa"));

        tv_hw_status.setVisibility(View.VISIBLE);
        tv_hw_status.setText(assignmentDetail.getStatusValue());
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // status color must be a form such as "#RRGGBB".
        ImageLoader.setDrawableColor(tv_hw_status.getBackground(), Color.parseColor(assignmentDetail.getStatusColor()));

        // The submitted-on row appears only when both timestamps exist. A submission later than
        // the due date gets the late-submission text in red, otherwise plain dark text.
        if (assignmentDetail.getSubmittedOn() != null && assignmentDetail.getSubmissionDate() != null) {

            ll_submitted_on.setVisibility(View.VISIBLE);
            if (assignmentDetail.getSubmittedOn() > assignmentDetail.getSubmissionDate()) {
                tv_submitted_on.setText(getString(R.string.date_late_submission,DateUtils2.formatDate(assignmentDetail.getSubmittedOn(), "dd MMM yyyy, hh:mm aa")));
                ImageLoader.setTextColors(tv_submitted_on,"#FF4058","#FF4058");
            }else{
                tv_submitted_on.setText(DateUtils2.formatDate(assignmentDetail.getSubmittedOn(), "dd MMM yyyy, hh:mm aa"));
                ImageLoader.setTextColors(tv_submitted_on,"#DE000000","#DE000000");
            }
        }else{
            ll_submitted_on.setVisibility(View.GONE);
        }

        if(TextUtils.isEmpty(assignmentDetail.getNotes())){
            ll_notes.setVisibility(View.GONE);
        }else {
            ll_notes.setVisibility(View.VISIBLE);
            // The read-more toggle shows only when isEllipsized reports the text as cut off, and
            // read-less stays hidden until the student expands it.
            tv_read_less.setVisibility(View.GONE);
            tv_notes.setText(assignmentDetail.getNotes().trim());
            if(ImageLoader.isEllipsized(tv_notes)){
                tv_read_more.setVisibility(View.VISIBLE);
            }else {
                tv_read_more.setVisibility(View.GONE);
            }
        }

        if(TextUtils.isEmpty(assignmentDetail.getTutorRemarks())){
            ll_remarks_text.setVisibility(View.GONE);
        }else {
            ll_remarks_text.setVisibility(View.VISIBLE);
            tv_remarks_read_less.setVisibility(View.GONE);
            tv_remarks.setText(assignmentDetail.getTutorRemarks().trim());
            if(ImageLoader.isEllipsized(tv_remarks)){
                tv_remarks_read_more.setVisibility(View.VISIBLE);
            }else {
                tv_remarks_read_more.setVisibility(View.GONE);

            }
        }

        if (assignmentDetail.getAttachments() != null) {
            // An empty list hides the section the same way a null list does. From three
            // attachments up the view-more toggle shows: 2 items show none, 5 show view-more with
            // the adapter collapsed.
            if (assignmentDetail.getAttachments().size() < 1) {
                ll_attachments.setVisibility(View.GONE);
            } else {
                ll_attachments.setVisibility(View.VISIBLE);
                tv_attachment_heading.setText(getString(R.string.attachments_counts, assignmentDetail.getAttachments().size()));
                tv_attachment_view_more.setVisibility(View.VISIBLE);
                tv_attachment_view_less.setVisibility(View.GONE);

                if (assignmentDetail.getAttachments().size() < 3) {
                    tv_attachment_view_more.setVisibility(View.GONE);
                    tv_attachment_view_less.setVisibility(View.GONE);
                }
                // The adapter is cleared and collapsed before refilling, so a repeat load starts
                // from a compact list.
                questionsAdapter.clearItems();
                questionsAdapter.setExpanded(false);
                questionsAdapter.addItems(assignmentDetail.getAttachments());
            }
        } else {
            ll_attachments.setVisibility(View.GONE);
        }

        if (assignmentDetail.getRemarksAttachments() != null) {
            if (assignmentDetail.getRemarksAttachments().size() < 1) {
                ll_remarks_attachments.setVisibility(View.GONE);
            } else {
                ll_remarks_attachments.setVisibility(View.VISIBLE);
                tv_remarks_attachment_heading.setText(getString(R.string.remarks_attachments_counts, assignmentDetail.getRemarksAttachments().size()));
                tv_remarks_attachment_view_more.setVisibility(View.VISIBLE);
                tv_remarks_attachment_view_less.setVisibility(View.GONE);

                if (assignmentDetail.getRemarksAttachments().size() < 3) {
                    tv_remarks_attachment_view_more.setVisibility(View.GONE);
                    tv_remarks_attachment_view_less.setVisibility(View.GONE);
                }
                remarksAdapter.clearItems();
                remarksAdapter.setExpanded(false);
                remarksAdapter.addItems(assignmentDetail.getRemarksAttachments());
            }
        } else {
            ll_remarks_attachments.setVisibility(View.GONE);
        }

        // Existing answers go to the adapter and to submittedAnswers, and maxAttachments drops by
        // their count. With 4 answers it becomes 16, never less than 0.
        if (assignmentDetail.getAnswers() != null) {
            if (assignmentDetail.getAnswers().size() < 1) {
                tv_answers_view_more.setVisibility(View.GONE);
                tv_answers_view_less.setVisibility(View.GONE);
            } else {
                tv_answers_heading.setText(getString(R.string.label_Your_Answer,assignmentDetail.getAnswers().size()));
                tv_answers_view_more.setVisibility(View.VISIBLE);
                tv_answers_view_less.setVisibility(View.GONE);
                if (assignmentDetail.getAnswers().size() < 3) {
                    tv_answers_view_more.setVisibility(View.GONE);
                    tv_answers_view_less.setVisibility(View.GONE);
                }
                answersAdapter.clearItems();
                answersAdapter.setExpanded(false);
                answersAdapter.addItems(assignmentDetail.getAnswers());
                submittedAnswers.addAll(assignmentDetail.getAnswers());
                maxAttachments = Math.max(0, 20 - submittedAnswers.size());
            }
        } else {
            tv_answers_view_more.setVisibility(View.GONE);
            tv_answers_view_less.setVisibility(View.GONE);
        }

        ll_talk.setOnClickListener(view -> onTalkClicked(assignmentDetail, view));

        // The status is compared with localized label strings, ignoring case. A status that
        // matches none of the labels leaves the answer controls as they were.
        String pending = getString(R.string.label_pending);
        String notSubmitted = getString(R.string.label_not_submitted);
        String approved = getString(R.string.label_approved_status);
        String rejected = getString(R.string.label_rejected_status);
        String submitted = getString(R.string.label_submitted_status);

        if (assignmentDetail.getStatus() != null) {
            // Pending makes the answers editable, shows the add control and uses the first-submit
            // button text.
            if (assignmentDetail.getStatus().equalsIgnoreCase(pending)) {
                ll_submitted_on.setVisibility(View.GONE);
                tv_answers_heading.setText(getString(R.string.label_Your_Answer, 0));
                ll_answers_edit.setVisibility(View.GONE);
                ll_answers_add.setVisibility(View.VISIBLE);
                b_submit.setText(R.string.activity_homework_detail_student_b_submit_text);
                isResubmit = false;
                answersAdapter.setEditable(true);
                tv_answers_closed.setVisibility(View.GONE);
            } else if (assignmentDetail.getStatus().equalsIgnoreCase(notSubmitted)) {
                ll_submitted_on.setVisibility(View.GONE);
                tv_answers_closed.setVisibility(View.VISIBLE);
                ll_answers_edit.setVisibility(View.GONE);
                ll_answers_add.setVisibility(View.GONE);
                ll_btn_submit.setVisibility(View.GONE);
                tv_answers_heading.setText(getString(R.string.label_Your_Answer, 0));
                tv_answers_heading.setVisibility(View.VISIBLE);
                tv_answers_closed.setVisibility(View.VISIBLE);
                ll_talk.setVisibility(View.GONE);
            } else if (assignmentDetail.getStatus().equalsIgnoreCase(approved) || assignmentDetail.getStatus().equalsIgnoreCase(rejected)) {
                ll_submitted_on.setVisibility(View.VISIBLE);
                ll_answers_edit.setVisibility(View.GONE);
                ll_answers_add.setVisibility(View.GONE);
                ll_btn_submit.setVisibility(View.GONE);
                tv_answers_closed.setVisibility(View.GONE);
            } else if (assignmentDetail.getStatus().equalsIgnoreCase(submitted)) {
                ll_submitted_on.setVisibility(View.VISIBLE);
                ll_answers_edit.setVisibility(View.VISIBLE);
                ll_answers_add.setVisibility(View.GONE);
                b_submit.setText(R.string.label_resubmit_assignment);
                isResubmit = true;
                tv_answers_closed.setVisibility(View.GONE);
            }
        }

        // canSubmit sets the button's own visibility whatever the status, while the status
        // branches control the row that contains it.
        if(assignmentDetail.getCanSubmit()){
            b_submit.setVisibility(View.VISIBLE);
        }else{
            b_submit.setVisibility(View.GONE);

        }

        // Runs last so that a parent login overrides the student controls set above. A null status
        // is passed as an empty string.
        updateStatusUi(assignmentDetail.getStatus() != null ? assignmentDetail.getStatus().toLowerCase() : "");
    }

    public final void submitAnswer()
    {
        // A resubmission also sends removedAnswers so the server answers dropped while editing are
        // removed. Both paths send only local attachments, ordered photos, audio, documents.
        if(isResubmit) {
            trackEvent("Resubmit assignment",batchId,homeworkId,null,-1,-1);
            presenter.resubmitAssignment(homeworkId, collectAttachments(), removedAnswers);
        } else {
            trackEvent("Assignment submit answer click",batchId,homeworkId,null,-1,-1);
            presenter.submitAssignment(homeworkId, collectAttachments());
        }
    }

    public void replaceAnswer(Attachment attachment)
    {
        ArrayList<Attachment> attachments = answersAdapter.getItems();
        for (int i = 0; i < attachments.size(); i++) {
            // Entries are matched by local path and only the first match is replaced. Answers
            // already on the server have no local path.
            if (attachment.getLocalPath().equals(attachments.get(i).getLocalPath())) {
                answersAdapter.updateItem(i, attachment);
                break;
            }
        }

        // The local list is updated too, so collectLocalPaths and collectAttachments see the
        // uploaded version of the file.
        replaceLocalAttachment(attachment);

    }

    public final void refreshAttachmentCounts()
    {
        // Rebuilds the answers list in a fixed order: server answers, then documents, photos and
        // audio. The heading counts all of them.
        answersAdapter.clearItems();
        answersAdapter.addItems(submittedAnswers);
        answersAdapter.addItems(docAttachments);
        answersAdapter.addItems(photoAttachments);
        answersAdapter.addItems(audioAttachments);
        tv_answers_heading.setText(getString(R.string.label_Your_Answer,answersAdapter.getItemCount()));
        // Only server answers reduce the cap. For example 22 answers give -2, which is clamped to
        // 0.
        maxAttachments = 20 - submittedAnswers.size();
        maxAttachments = (maxAttachments < 0) ? 0 : maxAttachments;
    }

    public void replaceLocalAttachment(Attachment attachment)
    {
        // The MIME type of the local path picks which list is searched. Only the first entry with
        // the same path is replaced, and a type outside the three kinds changes nothing.
        String mimeType = presenter.getMimeType(attachment.getLocalPath());

        if (FileUtils.isImage(mimeType)) {
            for (int i = 0; i < photoAttachments.size(); i++) {
                if (photoAttachments.get(i).getLocalPath().equals(attachment.getLocalPath())) {
                    photoAttachments.set(i, attachment);
                    break;
                }
            }
        } else if (FileUtils.isDocument(mimeType)) {
            for (int i = 0; i < docAttachments.size(); i++) {
                if (docAttachments.get(i).getLocalPath().equals(attachment.getLocalPath())) {
                    docAttachments.set(i, attachment);
                    break;
                }
            }
        } else if (FileUtils.isAudio(mimeType)) {
            for (int i = 0; i < audioAttachments.size(); i++) {
                if (audioAttachments.get(i).getLocalPath().equals(attachment.getLocalPath())) {
                    audioAttachments.set(i, attachment);
                    break;
                }
            }
        }
    }

    @OnClick
    public void onSubmitClicked() {

        // The flag is checked before anything else, so a second tap during an upload or submit is
        // only logged.
        if (!isSubmitting) {

            disableSubmitButton();

            uploadAndSubmit();
        } else {
            Timber.d("Blocked Click");
        }
    }

    /**
     * First submit path. Pending files are size-checked before any upload, and a full failure is
     * reported differently from a partial one.
     */
    public final synchronized void uploadAndSubmit()
    {
        ArrayList<String> pendingUploads = collectLocalPaths();
        if (pendingUploads.size() > 0) {

            // One invalid file stops the whole upload. The button is re-enabled so the student can
            // remove the file and try again.
            if (allFilesValid(pendingUploads)) {
                final int fileCount = pendingUploads.size();
                new AttachmentUploadTask(this, pendingUploads, uploadHelper,
                        new AttachmentUploadTask.UploadCallback() {
                            @Override
                            public void onCancelled() {
                                enableSubmitButton();

                                showToast(R.string.attachment_upload_cancelled);
                            }

                            @Override
                            public void onUploadComplete(ArrayList<Attachment> uploadedList) {
                                int failureCount = processUploaded(uploadedList);
                                if (failureCount > 0) {
                                    // allDiscarded is true only when every file failed. With 3
                                    // pending files and 3 failures the generic message is shown,
                                    // with 1 failure the count message.
                                    showUploadFailureDialog(failureCount, (failureCount == fileCount));
                                    enableSubmitButton();

                                } else {
                                    submitAnswer();
                                }
                            }
                        }).show();
            } else {
                showToast(R.string.file_should_be_1kb_40mb);

                enableSubmitButton();
            }
        } else {
            submitAnswer();
        }
    }

    /**
     * Server answers are not included. For a resubmission they stay on the server unless listed in
     * removedAnswers.
     */
    public ArrayList<Attachment> collectAttachments()
    {
        ArrayList<Attachment> attachments = new ArrayList<>();
        attachments.addAll(photoAttachments);
        attachments.addAll(audioAttachments);
        attachments.addAll(docAttachments);
        return attachments;
    }

    /**
     * Paths come back in the same photo, audio, document order that collectAttachments uses.
     */
    public ArrayList<String> collectLocalPaths()
    {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(collectPendingPaths(photoAttachments));
        list.addAll(collectPendingPaths(audioAttachments));
        list.addAll(collectPendingPaths(docAttachments));
        return list;
    }

    public final Boolean allFilesValid(ArrayList<String> paths)
    {
        for (String path : paths) {
            File file = new File(path);
            // A path whose file does not exist passes this check. Only existing files are measured
            // by isFileSizeValid.
            if (file.exists() && !ErrorLogger.isFileSizeValid(file)) {
                return false;
            }
        }

        return true;
    }

    @OnClick
    public void onAnswersViewMoreClicked() {
        tv_answers_view_more.setVisibility(View.GONE);
        tv_answers_view_less.setVisibility(View.VISIBLE);
        answersAdapter.setExpanded(true);
    }

    @OnClick
    public void onAttachmentViewMoreClicked() {
        tv_attachment_view_more.setVisibility(View.GONE);
        tv_attachment_view_less.setVisibility(View.VISIBLE);
        questionsAdapter.setExpanded(true);
    }

    @OnClick
    public void onAttachmentViewLessClicked() {
        tv_attachment_view_more.setVisibility(View.VISIBLE);
        tv_attachment_view_less.setVisibility(View.GONE);
        questionsAdapter.setExpanded(false);
    }

    @OnClick
    public void onRemarksViewMoreClicked() {
        tv_remarks_attachment_view_more.setVisibility(View.GONE);
        tv_remarks_attachment_view_less.setVisibility(View.VISIBLE);
        remarksAdapter.setExpanded(true);
    }
    @OnClick
    public void onRemarksViewLessClicked() {
        tv_remarks_attachment_view_more.setVisibility(View.VISIBLE);
        tv_remarks_attachment_view_less.setVisibility(View.GONE);
        remarksAdapter.setExpanded(false);
    }


    @OnClick
    public void onAnswersViewLessClicked() {
        tv_answers_view_more.setVisibility(View.VISIBLE);
        tv_answers_view_less.setVisibility(View.GONE);
        answersAdapter.setExpanded(false);
    }

    @OnClick
    public void onReadLessClicked() {
        // Collapsing limits the notes to two lines ending in an ellipsis. Expanding clears the
        // ellipsis and lifts the line limit.
        tv_notes.setEllipsize(TextUtils.TruncateAt.END);
        tv_notes.setMaxLines(2);
        tv_read_less.setVisibility(View.GONE);
        tv_read_more.setVisibility(View.VISIBLE);
    }

    @OnClick
    public void onReadMoreClicked() {
        tv_notes.setEllipsize(null);
        tv_notes.setMaxLines(Integer.MAX_VALUE);
        tv_read_less.setVisibility(View.VISIBLE);
        tv_read_more.setVisibility(View.GONE);
    }

    @OnClick
    public void onRemarksReadLessClicked() {
        tv_remarks.setEllipsize(TextUtils.TruncateAt.END);
        tv_remarks.setMaxLines(2);
        tv_remarks_read_less.setVisibility(View.GONE);
        tv_remarks_read_more.setVisibility(View.VISIBLE);
    }

    @OnClick
    public void onRemarksReadMoreClicked() {
        tv_remarks.setEllipsize(null);
        tv_remarks.setMaxLines(Integer.MAX_VALUE);
        tv_remarks_read_less.setVisibility(View.VISIBLE);
        tv_remarks_read_more.setVisibility(View.GONE);
    }

    @OnClick
    public void onCancelEditAnswersClicked() {
        // Cancelling puts the server answers back from the backup and forgets any queued removals.
        // New local attachments in the photo, document and audio lists stay where they are.
        answersAdapter.setEditable(false);
        ll_answers_cancel.setVisibility(View.GONE);
        ll_answers_edit.setVisibility(View.VISIBLE);
        ll_answers_add.setVisibility(View.GONE);
        submittedAnswers.clear();
        removedAnswers.clear();
        submittedAnswers.addAll(answersBackup);
        refreshAttachmentCounts();
        // With more than two items the list is treated as expanded, so view-less is shown;
        // otherwise neither toggle shows.
        if (answersAdapter.getItemCount() > 2) {
            tv_answers_view_more.setVisibility(View.GONE);
            tv_answers_view_less.setVisibility(View.VISIBLE);
        } else {
            tv_answers_view_more.setVisibility(View.GONE);
            tv_answers_view_less.setVisibility(View.GONE);
        }
    }

    @OnClick
    public void onEditAnswersClicked() {
        answersAdapter.setEditable(true);
        // The snapshot has to be taken before any removal so onCancelEditAnswersClicked can
        // restore the server answers.
        answersBackup.clear();
        answersBackup.addAll(submittedAnswers);
        ll_answers_cancel.setVisibility(View.VISIBLE);
        ll_answers_edit.setVisibility(View.GONE);
        tv_answers_view_more.setVisibility(View.GONE);
        tv_answers_view_less.setVisibility(View.GONE);
        ll_answers_add.setVisibility(View.VISIBLE);
    }

    public final void updateStatusUi(String status)
    {

        // A parent login loses submit, edit, add and chat. The heading then counts only server
        // answers, using the child-answer label.
        if (presenter.isParentLogin()) {
            ll_btn_submit.setVisibility(View.GONE);
            ll_answers_edit.setVisibility(View.GONE);
            ll_answers_add.setVisibility(View.GONE);
            ll_talk.setVisibility(View.GONE);

            String pending = getString(R.string.label_pending);

            // The status comes lower-cased, so it is matched ignoring case, as in
            // onAssignmentDetailLoaded.
            if (status.equalsIgnoreCase(pending)) {
                tv_answers_closed.setText(R.string.not_submitted);
                tv_answers_closed.setVisibility(View.VISIBLE);
            }
            tv_answers_heading.setText(getString(R.string.label_your_child_answer, submittedAnswers.size()));
        }
    }

    @Override
    public void onAssignmentSubmitted(boolean isResubmit) {
        String title;
        String msg;
        if(isResubmit) {
            title = getString(R.string.label_assignment_resubmitted);
            msg = getString(R.string.label_msg_assignment_resubmitted);
        }
        else {
            title = getString(R.string.label_assignment_submitted);
            msg = getString(R.string.label_msg_assignment_submitted);
            // Only the first submission is tracked here. A resubmission was already tracked in
            // submitAnswer.
            trackEvent("Submit Assignment",batchId,homeworkId,null,-1,-1);
        }

        Dialog dialog = new ConfirmDialog(this, 3, R.drawable.ic_blue_circle_tick, title, msg, getString(R.string.dismiss), new ConfirmDialog.ConfirmationDialogListener() {
            @Override
            public void onPositiveClick(int source) {
                // The positive button ends the screen with RESULT_OK. Dismissing the dialog any
                // other way re-enables submit through onRecordDismiss.
                finishActivity();
            }

            @Override
            public void onNegativeClick(int source) {
            }
        }, false, "", false);
        dialog.show();

        dialog.setOnDismissListener(di -> onRecordDismiss(di));
    }

    public final void finishActivity()
    {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_detail_student);

        // Both ids are required, and a missing one closes the screen before injection. That is why
        // onDestroy checks the presenter for null.
        if (!getIntent().hasExtra("PARAM_HOMEWORK_ID") || !getIntent().hasExtra("PARAM_BATCH_ID")) {
            finish();
            showToast(R.string.error_loading_homework_try_again);
            return;
        }

        homeworkId = getIntent().getIntExtra("PARAM_HOMEWORK_ID", 0);
        batchId = getIntent().getIntExtra("PARAM_BATCH_ID", 0);

        // The lists must exist before setupViews, because updateStatusUi reads submittedAnswers
        // and the detail callback appends to it.
        docAttachments = new ArrayList<>();
        photoAttachments = new ArrayList<>();
        audioAttachments = new ArrayList<>();
        submittedAnswers = new ArrayList<>();
        answersBackup = new ArrayList<>();
        removedAnswers = new ArrayList<>();

        initDependencies();
        setupViews();
    }

    @Override
    public void onDestroy()
    {
        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 233: {

                // Picked URIs are kept only when their real path resolves to an image MIME type,
                // and the set removes duplicates.
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringArrayListExtra("SELECTED_PHOTOS") != null && data.getStringArrayListExtra("SELECTED_PHOTOS").size() > 0) {
                    ArrayList<Uri> mSelected = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
                    final Set<Uri> validImagesUris = new HashSet<>();
                    for (Uri uri : mSelected) {

                        String fileRealPath = FileUtils.getFilePath(this, uri.toString());
                        String fileMimeType = presenter.getMimeType(fileRealPath);
                        boolean isImage = FileUtils.isImage(fileMimeType);

                        if (isImage)
                            validImagesUris.add(uri);
                    }

                    trackEvent("Assignment attachment file selection Click",batchId,homeworkId,"Image",validImagesUris.size(),-1);

                    // Skip images that are already attached
                    for (Attachment attachment : photoAttachments) {
                        if (ViewUtils.isNotEmpty(attachment.getLocalPath())) {
                            if (validImagesUris.contains(attachment.getPathUri())) {
                                validImagesUris.remove(attachment.getPathUri());
                            }
                        }
                    }

                    // Each remaining image goes to the doodle editor as a file path paired with
                    // its URI. Photos are added only after the editor returns under 12342.
                    final ArrayList<SelectedFile> selectedFilePath = new ArrayList<>();
                    for (Uri validImagesUri : validImagesUris) {

                        File file = new File(FileUtils.getFilePath(this, validImagesUri.toString()));
                        selectedFilePath.add(new SelectedFile(file.getAbsolutePath(), validImagesUri));
                    }

                    openDoodle(selectedFilePath);
                }
            }
            break;

            case 234: {

                // A picked document is kept only when its resolved path is a document MIME type.
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringArrayListExtra("SELECTED_DOCS") != null && data.getStringArrayListExtra("SELECTED_DOCS").size() > 0) {
                    ArrayList<Uri> mSelected = data.getParcelableArrayListExtra("SELECTED_DOCS");

                    final Set<Uri> validDocUris = new HashSet<>();

                    if (mSelected != null) {
                        for (Uri uri : mSelected) {
                            String fileRealPath = FileUtils.getFilePath(this, uri.toString());
                            String fileMimeType = presenter.getMimeType(fileRealPath);

                            boolean isDoc = FileUtils.isDocument(fileMimeType);

                            if (isDoc) {
                                validDocUris.add(uri);
                            }
                        }
                    }

                    trackEvent("Assignment attachment file selection Click",batchId,homeworkId,"Document",validDocUris.size(),-1);

                    // Drop documents that were deselected and skip those already attached
                    ArrayList<Attachment> remove = new ArrayList<>();
                    // The returned set is the full desired selection. Local documents missing from
                    // it are removed, and those present are removed from the set so they are not
                    // added twice. Having A and B and picking B and C drops A, keeps B and adds C.
                    // Entries without a local path are left alone.
                    for (Attachment s : docAttachments) {
                        if (TextUtils.isEmpty(s.getLocalPath()))
                            continue;
                        if (!validDocUris.contains(s.getPathUri())) {
                            remove.add(s);
                        } else {
                            validDocUris.remove(s.getPathUri());
                        }
                    }

                    docAttachments.removeAll(remove);

                    for (Uri uri : validDocUris) {
                        Attachment a = FileUtils.createAttachment(uri.toString(), this);
                        docAttachments.add(a);
                    }
                    refreshAttachmentCounts();
                }
            }
            break;

            case 12342: {
                //add doodled and picked photos to the app

                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<SelectedFile> selectedFiles = data.getParcelableArrayListExtra("edited_image_paths");

                    // A request for more images reopens the photo picker with the edited files
                    // preselected. The cap is the remaining room: maxAttachments 20 with 2 audio,
                    // 5 photos and 1 document allows 12, and a negative result is clamped to 0.
                    if (data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false)) {

                        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            ArrayList<Uri> mSelected = new ArrayList<>();

                            for (SelectedFile file : selectedFiles) {
                                if (file.getUri() != null) {
                                    mSelected.add(file.getUri());
                                }
                            }

                            int maxSelectionCount = maxAttachments - (audioAttachments.size() + photoAttachments.size() + docAttachments.size());

                            maxSelectionCount = maxSelectionCount >= 0 ? maxSelectionCount : 0;

                            FilePickerBuilder
                                    .getInstance()
                                    .setMaxCount(maxSelectionCount)
                                    .setActivityTheme(R.style.FilePickerTheme)
                                    .enableCameraSupport(true)
                                    .setSelectedFiles(mSelected)
                                    .sortDocumentsBy(SortingTypes.NONE)
                                    .pickPhoto(this);

                        } else {
                            requestPermission(new PermissionResult.CameraPermissionResult(1014,
                                    presenter.buildPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));
                        }
                    } else {
                        // Otherwise each edited image becomes a new photo attachment, and the list
                        // rebuild below refreshes the count and the cap.
                        for (SelectedFile file : selectedFiles) {
                            if (photoAttachments != null)
                                photoAttachments.add(FileUtils.createAttachment(file.getPath().toString(), this));
                        }
                    }

                    refreshAttachmentCounts();
                }

                break;
            }
        }
    }

    @Override
    public ActivityComponent getBaseViewModel() {
        return null;
    }

    public final ArrayList<String> collectPendingPaths(ArrayList<Attachment> attachments)
    {
        ArrayList<String> list = new ArrayList<>();

        for (Attachment attachment : attachments) {
            // A blank URL, after trimming, marks an attachment that is not yet uploaded, and its
            // local path is collected for upload.
            if (TextUtils.isEmpty(attachment.getUrl().trim())) {
                list.add(attachment.getLocalPath());
            }
        }

        return list;
    }

    /**
     * Passing -1 for a length or null for a type leaves that property out. Any exception is logged
     * and swallowed so that tracking cannot break a submit or pick flow.
     */
    public final void trackEvent(String action, int batchId, int assignmentId, String attachmentType,int attachmentListLength, int failedAttachmentListLength){
        try {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("ACTION", action);
            properties.put("batchId", batchId);
            properties.put("assignmentId", assignmentId);

            if(attachmentType != null)
                properties.put("attachmentType", attachmentType);
            if(failedAttachmentListLength != -1)
                properties.put("failedAttachmentSize", failedAttachmentListLength);
            if(attachmentListLength != -1)
                properties.put("attachmentSize", attachmentListLength);

            AnalyticsTracker.INSTANCE.trackEvent(properties, this);
        }catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
