/*
 * Lets a tutor review one student's homework submission. The screen shows the answers, submission
 * time and status, and lets the tutor change the status, write remarks and attach images,
 * documents or recorded voice notes. onCreate reads three ids from the Intent, injects
 * StudentHwPresenter and asks it for the student detail. onStudentDetailLoaded fills the views and
 * sorts existing remark attachments into three lists, each shown by its own
 * HomeworkAttachmentAdapter. Picker, doodle-editor and recorder results add to those lists and
 * mark changes through enableSaveButton and updateSaveState. Saving uploads any attachment that
 * has only a local path through AttachmentUploadTask, then sends a JSON request through
 * presenter.saveStatus.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.studenthw

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import androidx.core.view.ViewCompat

import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkAttachmentAdapter
import co.valmera.app.ui.tutor.batchdetails.homework.detail.AttachmentsAdapter
import co.valmera.mark.R

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.xprep.library.doodling.DoodleActivity
import com.xprep.library.doodling.models.SelectedFile

import shared.app.core.data.AppPreferences
import shared.app.core.utils.AnalyticsTracker
import co.valmera.app.ui.base.ActivityComponent
import app.core.main.ui.common.upload.AttachmentUploadTask
import app.shared.core.ui.common.utils.ViewUtils
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog
import main.core.app.ui.tutor.batch.homework.student.StudentHwPresenter
import main.core.app.ui.tutor.batch.homework.student.StudentHwView
import app.ui.date.AppConstants
import app.ui.date.AudioRecorderUtils
import app.ui.date.DateUtils2
import app.ui.date.ErrorLogger
import app.ui.date.FileUtils
import app.ui.date.ImageLoader
import app.ui.date.PermissionResult

import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes as b_2

import java.io.File
import java.util.Locale

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_student_hw.*

class StudentHwActivity : BaseActivity(),
    StudentHwView,
    AttachmentsAdapter.AttachmentListener {

    // Injected in injectDependencies and used only as an argument to AttachmentUploadTask.
    @Inject
    lateinit var dataManager: AppPreferences

    // Injected and attached in injectDependencies, which onCreate calls before setupViews. Every
    // setup step, picker path and save path calls into it.
    @Inject
    lateinit var presenter: StudentHwPresenter<StudentHwView>
    // Cap on images, documents and voice notes combined. The attach, picker and record entry
    // points compare the summed list sizes against it.
    private var maxAttachments: Int = 20
    // Handed to photosAdapter at setup. Code that changes this list calls notifyDataSetChanged on
    // that adapter afterwards.
    private var imageAttachments = ArrayList<Attachment>()
    // Handed to docsAdapter at setup. It holds both server documents (blank localPath) and locally
    // picked ones.
    private var docAttachments = ArrayList<Attachment>()
    // Handed to audioAdapter at setup. It is filled from loaded remarks and from finished
    // recordings.
    private var audioAttachments = ArrayList<Attachment>()
    // Created in setupAttachmentLists. onStudentDetailLoaded and updateAttachment force-unwrap it,
    // which relies on setupViews having run before any detail or upload result arrives.
    private var photosAdapter: HomeworkAttachmentAdapter? = null
    private var docsAdapter: HomeworkAttachmentAdapter? = null
    private var audioAdapter: HomeworkAttachmentAdapter? = null
    // Built once in setupAttachSheet and shown by the ll_attach click.
    private var attachDialog: BottomSheetDialog? = null
    // Built once in setupStatusSheet and shown by the iv_info click.
    private var studentHwDialog: BottomSheetDialog? = null
    // Set in onCreate from PARAM_STUDENT_HW_ID, and sent with every presenter call and analytics
    // event.
    private var studentHwId = 0
    private var hwId = 0
    // onCreate overwrites the -1 initial value before any other code reads it.
    private var batchId = -1
    // Gates the save button click. enableSaveButton and the second branch of updateSaveState set
    // it; the first branch of updateSaveState clears it.
    private var hasChanges = false
    // Lowercased server status, used as the baseline in updateSaveState.
    private var originalStatus = ""
    // Server remarks with null mapped to empty, used as the baseline in updateSaveState.
    private var originalRemarks = ""
    // Changed only by the three status chips, to lowercase literals. It is also the status sent in
    // buildSaveRequest.
    private var currentStatus = ""
    // Updated by the remarks TextWatcher on every edit, including the programmatic setText in
    // onStudentDetailLoaded.
    private var currentRemarks = ""
    // Seeded from the three adapters' item counts after loading. A finished recording increments
    // it, and the remove listeners decrement it. The pickers use it to compute how many more files
    // may be chosen.
    private var attachmentCount = 0
    // Within this class it is only ever set to true, in enableSaveButton, so once any attachment
    // changes, updateSaveState never takes its unchanged branch.
    private var attachmentsChanged = false
    // A fresh recorder is created on each press. It is released and nulled either in stopRecording
    // or when prepare/start fails.
    var mediaRecorder: MediaRecorder? = null
    // The Lottie view of the most recently opened recording dialog. It plays on start and is
    // cancelled on stop.
    var recordingAnimation: LottieAnimationView? = null
    // True only between a successful start in startRecording and the next stopRecording. The
    // ACTION_UP handler checks it before stopping.
    var isRecording: Boolean = false
    var answersAdapter: AttachmentsAdapter? = null
    // Holds the local path of the clip being recorded. It is dropped when the clip is too short
    // and otherwise appended to audioAttachments.
    var pendingRecording: Attachment? = null
    // Wall-clock start time in milliseconds, used by stopRecording to reject clips of one second
    // or less.
    var recordStartTime = 0L

    // Request codes wrapped in PermissionResult objects. onPermissionResult routes results by
    // their subtype, not by these values.
    companion object {
        private const val REQUEST_CAM_PERM = 1017
        private const val REQUEST_STRG_PERM = 1018
        private const val REQUEST_AUDIO_PERM = 1019
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_hw)
        // All three extras are required. Without them the screen closes before injection, which is
        // why onDestroy guards the lateinit presenter.
        if (!intent.hasExtra("PARAM_STUDENT_HW_ID") || !intent.hasExtra("PARAM_HW_ID") ||
            !intent.hasExtra("PARAM_BATCH_ID")
        ) {
            finish()
            showToast(R.string.error_loading_homework_try_again)
            return
        }
        studentHwId = intent.getIntExtra("PARAM_STUDENT_HW_ID", 0)
        hwId = intent.getIntExtra("PARAM_HW_ID", 0)
        batchId = intent.getIntExtra("PARAM_BATCH_ID", 0)
        // Must come before setupViews, which uses the presenter for the batch id, the adapters and
        // fetchStudentDetail.
        injectDependencies()
        setupViews()
    }

    override fun onDestroy() {
        // The presenter stays uninitialised when onCreate returned early, and reading it then
        // would throw UninitializedPropertyAccessException.
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // This result carries SELECTED_PHOTOS. New images are not attached directly: they are
            // sent to the doodle editor, and the edited files come back under 12342.
            233 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The string list only serves as a non-empty check. The Uri list stored under
                    // the same key is what gets processed.
                    val paths = data.getStringArrayListExtra("SELECTED_PHOTOS")
                    if (paths.isNullOrEmpty().not()) {
                        val uris = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")

                        // The set drops repeated Uris. Only Uris whose resolved file extension
                        // counts as an image survive.
                        val realUris = HashSet<Uri>()
                        uris?.forEach { uri ->
                            val filePath = FileUtils.getFilePath(this, uri.toString())
                            if (FileUtils.isImage(presenter.getFileExtension(filePath))) {
                                realUris.add(uri)
                            }
                        }

                        // Drops Uris already held as local image attachments, so the editor
                        // receives only new picks. Example: holding local A and picking A and B
                        // sends only B.
                        imageAttachments.forEach { attachment ->
                            if (ViewUtils.isNotEmpty(attachment.localPath) && realUris.contains(attachment.pathUri)) {
                                realUris.remove(attachment.pathUri)
                            }
                        }

                        val selectedFiles = ArrayList<SelectedFile>()
                        realUris.forEach { uri ->
                            val file = File(FileUtils.getFilePath(this, uri.toString()))
                            selectedFiles.add(SelectedFile(file.absolutePath, uri))
                            // Runs once per new Uri. After the first call, repeat calls only set
                            // attachmentsChanged again.
                            enableSaveButton()
                        }
                        openDoodle(selectedFiles)
                    }
                }
            }
            // This result carries SELECTED_DOCS. The selection is treated as the complete new set
            // of local documents, and the list is reconciled against it.
            234 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val paths = data.getStringArrayListExtra("SELECTED_DOCS")
                    if (paths.isNullOrEmpty().not()) {
                        // The !! assumes a Uri list is present whenever the path list is
                        // non-empty.
                        val uris = data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")!!

                        val realUris = HashSet<Uri>()
                        uris.forEach { uri ->
                            val filePath = FileUtils.getFilePath(this, uri.toString())
                            if (FileUtils.isDocument(presenter.getFileExtension(filePath))) {
                                realUris.add(uri)
                            }
                        }

                        // Local documents missing from the new pick are queued for removal, and
                        // matched ones are taken out of realUris so they are not added twice.
                        // Server documents with a blank localPath are never touched. Example:
                        // holding local A, local B and server S, then picking B and C, leaves S
                        // and B, then adds C.
                        val filesToRemove = ArrayList<Attachment>()
                        docAttachments.forEach { attachment ->
                            if (!TextUtils.isEmpty(attachment.localPath)) {
                                if (realUris.contains(attachment.pathUri)) {
                                    realUris.remove(attachment.pathUri)
                                } else {
                                    filesToRemove.add(attachment)
                                }
                            }
                        }
                        // Removal happens after the loop so the list is not modified while it is
                        // being iterated.
                        docAttachments.removeAll(filesToRemove)

                        realUris.forEach { uri ->
                            docAttachments.add(FileUtils.createAttachment(uri.toString(), this))
                            enableSaveButton()
                        }

                        docsAdapter?.notifyDataSetChanged()
                    }
                }
            }
            // Result of the doodle editor that openDoodle starts with this same code.
            12342 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val files = data.getParcelableArrayListExtra<SelectedFile>("edited_image_paths")!!
                    if (files.isEmpty()) return

                    // With IS_MORE_IMAGES_REQUEST set, the edited files are not attached. The
                    // image picker is reopened with them preselected.
                    if (data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false)) {
                        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            val uris = ArrayList<Uri>()
                            files.forEach { file ->
                                file.uri?.let { uris.add(it) }
                            }
                            // Remaining slots, clamped at zero. Example: 20 minus (1 audio + 3
                            // images + 2 docs) gives 14. This path counts list sizes, while
                            // openImagePicker uses attachmentCount.
                            var maxCount = maxAttachments - (audioAttachments.size + imageAttachments.size + docAttachments.size)
                            if (maxCount < 0) {
                                maxCount = 0
                            }
                            FilePickerBuilder.instance.setMaxCount(maxCount).setActivityTheme(R.style.FilePickerTheme)
                                .enableCameraSupport(true).setSelectedFiles(uris).sortDocumentsBy(b_2.NONE).pickPhoto(this)
                        } else {
                            // On a later grant, onPermissionResult opens the image picker.
                            requestPermission(
                                PermissionResult.CameraPermissionResult(
                                    REQUEST_CAM_PERM, presenter.getPermissionArray(
                                        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    )
                                )
                            )
                        }
                    } else {
                        // Add edited images to attachments
                        files.forEach { file ->
                            imageAttachments.add(FileUtils.createAttachment(file.path.toString(), this))
                        }
                        // Each edited file becomes an image attachment built from its path.
                        // pendingUploadPaths later selects those that still lack a url.
                        photosAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    // Each granted result resumes the action that requested it; a denial shows the matching
    // explanation. super runs after this handling.
    override fun onPermissionResult(permissionResult: PermissionResult) {
        when (permissionResult) {
            is PermissionResult.CameraPermissionResult -> {
                if (permissionResult.isGranted()) openImagePicker()
                else showMessage(getString(R.string.camera_storage_permission_required))
            }

            is PermissionResult.StoragePermissionResult -> {
                if (permissionResult.isGranted()) openDocumentPicker()
                else showMessage(getString(R.string.storage_permission_required))
            }

            is PermissionResult.MicrophonePermissionResult -> {
                if (permissionResult.isGranted()) {
                    showRecordingDialog()
                } else showMessage(getString(R.string.microphone_storage_permission_required))
            }
        }
        super.onPermissionResult(permissionResult)
    }

    // Only a rejection sends an analytics event. The success dialog's button then finishes with
    // RESULT_OK.
    override fun onStatusSaved() {
        if (currentStatus.equals("rejected", ignoreCase = true)) {
            trackEvent("Student assignment rejected", batchId, hwId, studentHwId)
        }
        showStatusSavedDialog()
    }

    override fun onAttachmentRemoved(attachment: Attachment) {
    }

    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }

    // Finishes with RESULT_OK straight away, with no confirmation dialog.
    override fun onSaveComplete() {
        finishWithResult()
    }

    override fun onStudentDetailLoaded(attachmentModel: AssignmentStudentDetail?) {
        // The details container is shown even when the model is null, in which case nothing else
        // is filled.
        ll_details_view.visibility = View.VISIBLE
        if (attachmentModel != null) {
            //Populate data
            ImageLoader.loadProfileImage(iv_dp, attachmentModel.imageUrl, attachmentModel.studentName)
            tv_student_name.text = attachmentModel.studentName

            // With one or two answers, both view-more/less toggles are hidden. With three or more,
            // they keep their layout visibility.
            attachmentModel.answers?.let { answers ->
                if (answers.isNotEmpty()) {
                    tv_answer_heading.text = getString(R.string.answers_counts, answers.size)
                    answersAdapter?.addItems(answers)

                    if (answers.size < 3) {
                        tv_answers_view_more.visibility = View.GONE
                        tv_answers_view_less.visibility = View.GONE
                    }

                } else {
                    tv_answers_view_more.visibility = View.GONE
                    tv_answers_view_less.visibility = View.GONE
                }
            }

            // Both times must be non-null, or the label is left untouched. If submissionDate is
            // earlier than submittedOn, the late-submission string and its colour pair are used;
            // equal values count as on time. The pattern gives a 12-hour time with an AM/PM
            // marker.
            attachmentModel.submittedOn?.toLong()?.let { submittedOn ->
                attachmentModel.submissionDate?.let { submissionDate ->
                    if (submissionDate.toLong() < submittedOn) {
                        tv_submitted_on.text = getString(
                            R.string.date_late_submission,
                            DateUtils2.formatDate(
                                submittedOn,
                                "dd MMM yyyy, hh:mm aa"
                            )
                        )
                        ImageLoader.setTextColors(
                            tv_submitted_on, "#FF4058", "#FF4058"
                        )
                    } else {
                        tv_submitted_on.text = DateUtils2.formatDate(submittedOn, "dd MMM yyyy, hh:mm aa")
                        ImageLoader.setTextColors(
                            tv_submitted_on, "#DE000000", "#DE000000"
                        )
                    }
                }
            }

            originalRemarks = attachmentModel.tutorRemarks ?: ""
            // setText fires the TextWatcher. At that moment originalStatus and currentStatus are
            // both still empty, the remarks match and no attachment has changed, so
            // updateSaveState greys the button, ticks and disables notify, and clears hasChanges.
            et_remarks.setText(originalRemarks)
            // Places the cursor after the loaded remarks.
            et_remarks.setSelection(et_remarks.text.toString().length)
            // Lowercased so the when branches below and the comparison in updateSaveState line up
            // with the lowercase literals.
            originalStatus = attachmentModel.status?.lowercase(Locale.getDefault()) ?: ""
            // statusColor must be a string Color.parseColor accepts, or this call throws.
            ImageLoader.setDrawableColor(tv_hw_status.background, Color.parseColor(attachmentModel.statusColor))
            tv_hw_status.text = attachmentModel.statusValue
            // Starting equal to the original means no change is detected until a chip is tapped.
            currentStatus = originalStatus

            // A status matching none of these branches leaves every section at its layout
            // visibility.
            when (originalStatus) {
                "pending" -> {
                    ll_submitted_on.visibility = View.GONE
                    ll_answers.visibility = View.GONE
                    tv_no_attachments.visibility = View.VISIBLE
                    ll_remind_submit.visibility = View.VISIBLE
                    ll_save_status.visibility = View.GONE
                    llShowPending.visibility = View.GONE

                    // A value of 1 exposes the status chips and save area even for pending work,
                    // and hides the empty-state text.
                    if (attachmentModel.showOnPendingState == 1) {
                        llShowPending.visibility = View.VISIBLE
                        ll_save_status.visibility = View.VISIBLE
                        tv_answer_heading.visibility = View.GONE
                        tv_no_attachments.visibility = View.GONE
                    }

                }
                "not submitted" -> {
                    ll_save_status.visibility = View.GONE
                    ll_submitted_on.visibility = View.GONE
                    ll_answers.visibility = View.GONE
                    llShowPending.visibility = View.GONE
                    tv_no_attachments.visibility = View.VISIBLE
                    ll_remind_submit.visibility = View.GONE
                }
                "submitted" -> {
                    ll_save_status.visibility = View.VISIBLE
                    ll_submitted_on.visibility = View.VISIBLE
                    ll_answers.visibility = View.VISIBLE
                    llShowPending.visibility = View.VISIBLE
                    tv_no_attachments.visibility = View.GONE
                    ll_remind_submit.visibility = View.GONE
                    tv_submitted.setBackgroundResource(R.drawable.shape_rectangle_filled_blue_r6)
                    ImageLoader.setTextColors(tv_submitted, "#FFFFFF", "#FFFFFF")
                    tv_submitted.text = attachmentModel.statusValue
                }
                "approved" -> {
                    ll_save_status.visibility = View.VISIBLE
                    ll_submitted_on.visibility = View.VISIBLE
                    ll_answers.visibility = View.VISIBLE
                    llShowPending.visibility = View.VISIBLE
                    tv_no_attachments.visibility = View.GONE
                    ll_remind_submit.visibility = View.GONE
                    tv_approved.setBackgroundResource(R.drawable.shape_rectangle_filled_green_r6)
                    ImageLoader.setTextColors(tv_approved, "#FFFFFF", "#FFFFFF")
                    tv_approved.text = attachmentModel.statusValue
                }
                "rejected" -> {
                    ll_save_status.visibility = View.VISIBLE
                    ll_submitted_on.visibility = View.VISIBLE
                    ll_answers.visibility = View.VISIBLE
                    llShowPending.visibility = View.VISIBLE
                    tv_no_attachments.visibility = View.GONE
                    ll_remind_submit.visibility = View.GONE
                    tv_rejected.setBackgroundResource(R.drawable.shape_rectangle_filled_red_r6)
                    ImageLoader.setTextColors(tv_rejected, "#FFFFFF", "#FFFFFF")
                    tv_rejected.text = attachmentModel.statusValue
                }
            }

            // This return exits the whole method, so with no remark attachments attachmentCount
            // stays 0.
            val remarksAttachments = attachmentModel.remarksAttachments ?: return

            // Sorting is by the server url's extension. Anything that is neither image nor
            // document is treated as audio.
            remarksAttachments.forEach { attachment ->
                val path = presenter.getFileExtension(attachment!!.url)
                if (FileUtils.isImage(path)) {
                    imageAttachments.add(attachment)
                } else if (FileUtils.isDocument(path)) {
                    docAttachments.add(attachment)
                } else {//Audio
                    audioAttachments.add(attachment)
                }
            }

            photosAdapter?.notifyDataSetChanged()
            docsAdapter?.notifyDataSetChanged()
            audioAdapter?.notifyDataSetChanged()
            // Counts come from the adapters after notifying them, not from the lists directly.
            attachmentCount =
                photosAdapter!!.itemCount + docsAdapter!!.itemCount + audioAdapter!!.itemCount
        }
    }

    // The image flow needs both storage and camera permission. A grant returns through
    // onPermissionResult to openImagePicker.
    private fun onCameraClick() {
        hideKeyboard()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            openImagePicker()
        } else {
            requestPermission(
                PermissionResult.CameraPermissionResult(
                    REQUEST_CAM_PERM, presenter.getPermissionArray(
                        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
            )
        }
    }

    // The result comes back in onActivityResult under 12342 as edited_image_paths.
    private fun openDoodle(selectedFiles: ArrayList<SelectedFile>) {
        val intent = Intent(this, DoodleActivity::class.java).apply {
            putParcelableArrayListExtra("image_paths", selectedFiles)
        }

        startActivityForResult(intent, 12342)
    }

    // The guard uses the three list sizes, while the allowance passed to the picker is
    // maxAttachments minus attachmentCount. Current images and documents are preselected, and
    // audio is not.
    private fun openDocumentPicker() {
        if ((imageAttachments.size + docAttachments.size + audioAttachments.size) >= maxAttachments) {
            showToast(R.string.cant_add_more_than_20_file)
            return
        }
        val origPaths = java.util.ArrayList<Uri>()
        origPaths.addAll(FileUtils.getUris(imageAttachments))
        origPaths.addAll(FileUtils.getUris(docAttachments))
        // Example: with attachmentCount 6, the picker allows 14 selections.
        val maxCount = maxAttachments - attachmentCount
        FilePickerBuilder.instance.setMaxCount(maxCount).setSelectedFiles(origPaths).setActivityTheme(R.style.FilePickerTheme)
            .enableCameraSupport(true).sortDocumentsBy(b_2.NAME).pickFile(this)
    }

    // Same checks and preselection as openDocumentPicker, but it launches the photo picker.
    private fun openImagePicker() {
        if ((imageAttachments.size + docAttachments.size + audioAttachments.size) >= maxAttachments) {
            showToast(R.string.cant_add_more_than_20_file)
            return
        }
        val origPaths = java.util.ArrayList<Uri>()
        origPaths.addAll(FileUtils.getUris(imageAttachments))
        origPaths.addAll(FileUtils.getUris(docAttachments))
        val maxCount = maxAttachments - attachmentCount
        FilePickerBuilder.instance.setMaxCount(maxCount).setSelectedFiles(origPaths).setActivityTheme(R.style.FilePickerTheme)
            .enableCameraSupport(true).sortDocumentsBy(b_2.NAME).pickPhoto(this)
    }

    // Uploads pending local files first, then saves. Without pending files it saves immediately.
    // If any existing file fails the size check, nothing is uploaded and only a toast is shown.
    private fun uploadAndSave() {
        val attachmentPaths = pendingUploadPaths()
        if (attachmentPaths.isNotEmpty()) {
            // Paths whose file no longer exists pass this check.
            if (allFilesWithinLimit(attachmentPaths)) {
                // Captured so the callback can tell an all-failed upload from a partial one.
                val totalFilesCount = attachmentPaths.size
                AttachmentUploadTask(this, attachmentPaths, dataManager,
                    object : AttachmentUploadTask.UploadCallback {

                        override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                            val failedFilesCount = markUploadedAttachments(attachmentsArray)
                            if (failedFilesCount > 0) {
                                // When every file failed, the second argument is true, which picks
                                // the generic message rather than the count.
                                showUploadFailedDialog(failedFilesCount, (failedFilesCount == totalFilesCount))
                                return
                            }
                            // Reached only when every uploaded item came back without the failure
                            // marker.
                            presenter.saveStatus(hwId, studentHwId, buildSaveRequest())
                        }

                        override fun onCancelled() {
                            showToast(R.string.attachment_upload_cancelled)
                        }
                    }).show()
            } else {
                showToast(R.string.file_should_be_1kb_40mb)
            }
        } else {
            presenter.saveStatus(hwId, studentHwId, buildSaveRequest())
        }
    }

    // Like uploadAndSave, but without the size check, and a failure always shows the counted
    // message. It collects again the attachments whose url is still blank.
    private fun retryUpload() {
        val attachmentPaths = pendingUploadPaths()
        if (attachmentPaths.isNotEmpty()) {
            AttachmentUploadTask(this, attachmentPaths, dataManager,
                object : AttachmentUploadTask.UploadCallback {

                    override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                        markUploadedAttachments(attachmentsArray).takeIf { it > 0 }?.let { failed ->
                            showUploadFailedDialog(failed, false)
                            return
                        }
                        presenter.saveStatus(hwId, studentHwId, buildSaveRequest())
                    }

                    override fun onCancelled() {
                        showToast(R.string.attachment_upload_cancelled)
                    }
                }).show()
        } else {
            presenter.saveStatus(hwId, studentHwId, buildSaveRequest())
        }
    }

    // Sends the notify flag, the current remarks text and currentStatus. The server receives the
    // full attachment list in image, audio, document order.
    private fun buildSaveRequest(): JsonObject {
        val allAttachments = allAttachments()
        val request = JsonObject()
        request.addProperty("sendSMS", cb_notify.isChecked)
        request.addProperty("remarks", et_remarks.text.toString())
        request.addProperty("status", currentStatus)

        val remarksAttachments = JsonArray()
        allAttachments.forEach { attachment ->
            val item = JsonObject()
            // An id of -1 marks a new attachment, so it is sent without an id.
            if (attachment.id != -1) {
                item.addProperty("id", attachment.id)
            }
            item.addProperty("attachment", attachment.url)
            item.addProperty("filename", attachment.fileName)
            remarksAttachments.add(item)
        }
        request.add("remarkAttachments", remarksAttachments)
        return request
    }

    private fun allAttachments(): ArrayList<Attachment> {
        val allAttachments = java.util.ArrayList<Attachment>()
        allAttachments.addAll(imageAttachments)
        allAttachments.addAll(audioAttachments)
        allAttachments.addAll(docAttachments)
        return allAttachments
    }

    private fun pendingUploadPaths(): ArrayList<String> {
        val filePaths = java.util.ArrayList<String>()
        filePaths.addAll(localPathsWithoutUrl(imageAttachments))
        filePaths.addAll(localPathsWithoutUrl(audioAttachments))
        filePaths.addAll(localPathsWithoutUrl(docAttachments))
        return filePaths
    }

    // Selects attachments whose url is blank after trimming; these are the ones not uploaded yet.
    private fun localPathsWithoutUrl(items: ArrayList<Attachment>): ArrayList<String> {
        val imagePaths = java.util.ArrayList<String>()
        items.forEach { item ->
            if (TextUtils.isEmpty(item.url.trim())) {
                imagePaths.add(item.localPath)
            }
        }
        return imagePaths
    }

    // Every returned item patches its list through updateAttachment, failed or not. Only items
    // with isUploaded equal to 2 are counted as failures.
    private fun markUploadedAttachments(items: ArrayList<Attachment>): Int {
        var failedFilesCount = 0
        items.forEach { item ->
            if (item.isUploaded == 2) {
                failedFilesCount++
            }
            updateAttachment(item)
        }
        return failedFilesCount
    }

    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun clearRemarksFocus() {
        et_remarks.clearFocus()
        hideKeyboard()
    }

    // Does nothing if no audio file could be created. The recorder settings are mono AAC in MPEG-4
    // at 16000 bps and 48000 Hz, capped at 300000 ms (5 minutes). MediaRecorder requires the
    // source, then the format, then the encoder, in that order.
    private fun startRecording() {
        val file = AudioRecorderUtils.createAudioFile(this)
        file?.let {
            mediaRecorder = MediaRecorder()
            mediaRecorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(it.path)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setMaxDuration(300000)
                setAudioEncodingBitRate(16000)
                setAudioSamplingRate(48000)
                // If prepare or start throws, the recorder is released and nulled, isRecording
                // stays false, and the ACTION_UP handler therefore skips stopRecording.
                try {
                    prepare()
                    start()
                    recordStartTime = System.currentTimeMillis()
                    isRecording = true
                    // The new attachment carries only the local path; it gets a url after upload.
                    pendingRecording = Attachment()
                    pendingRecording?.localPath = it.path
                    recordingAnimation?.playAnimation()
                    val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    // VibrationEffect exists only from API 26, so older devices use the
                    // duration-only call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(100L,
                            VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        v.vibrate(100L)
                    }
                    showToast(R.string.recording_started)
                } catch (e: Exception) {
                    release()
                    mediaRecorder = null
                    showToast(R.string.recording_failed)
                    Log.e("AUDIO", "prepare() failed ${e.message}")
                }
            }
        }
    }

    // Stops and releases the recorder, then keeps the clip only if it is longer than one second.
    private fun stopRecording() {
        isRecording = false
        recordingAnimation?.cancelAnimation()
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        v.vibrate(100L)
        try {
            // MediaRecorder.stop throws when no valid data was captured. The finally block
            // releases and clears the recorder either way.
            mediaRecorder?.stop()
        } catch (E: Exception) {
            E.printStackTrace()
        } finally {
            mediaRecorder?.release()
            mediaRecorder = null
        }

        val recordEndTime = System.currentTimeMillis()
        val recordingTime = recordEndTime - recordStartTime
        // Example: a press held for 800 ms is discarded, while 1200 ms is kept.
        if (recordingTime <= 1000L) {//Recording is too short
            showToast(R.string.recording_too_short)
            pendingRecording = null
        }

        // Adding the clip also increments attachmentCount, so the picker allowances shrink.
        pendingRecording?.let {
            audioAttachments.add(it)
            enableSaveButton()
            attachmentCount++
            audioAdapter?.notifyDataSetChanged()
            Toast.makeText(this, R.string.recording_completed, Toast.LENGTH_SHORT).show()
        }
    }

    // Matches by local path within the list chosen by the file extension, and swaps in the first
    // match through the adapter's updateItem. Paths that are not image, document or audio are
    // ignored.
    private fun updateAttachment(attachment: Attachment) {
        var index: Int
        val path = presenter.getFileExtension(attachment.localPath)
        if (FileUtils.isImage(path)) {//Image
            // For an empty list this gives 0..-1, an empty range, so the loop body never runs.
            index = imageAttachments.size - 1
            for (i in 0..index) {
                if (imageAttachments[i].localPath == attachment.localPath) {
                    photosAdapter!!.updateItem(i, attachment)
                    break
                }
            }
        } else if (FileUtils.isDocument(path)) {//Doc
            index = docAttachments.size - 1
            for (i in 0..index) {
                if (docAttachments[i].localPath == attachment.localPath) {
                    docsAdapter!!.updateItem(i, attachment)
                    break
                }
            }
        } else if (FileUtils.isAudio(path)) {//Audio
            index = audioAttachments.size - 1
            for (i in 0..index) {
                if (audioAttachments[i].localPath == attachment.localPath) {
                    audioAdapter!!.updateItem(i, attachment)
                    break
                }
            }
        }
    }

    // Returns false at the first existing file that fails ErrorLogger.isFileSizeValid. Missing
    // files are skipped.
    private fun allFilesWithinLimit(attachmentPaths: ArrayList<String>): Boolean {
        attachmentPaths.forEach { path ->
            val file = File(path)
            if (file.exists() && ErrorLogger.isFileSizeValid(file).not()) {
                return false
            }
        }
        return true
    }

    private fun requestRecordAudio() {
        // Logged before the limit check, so the event fires even when the attachments are already
        // full.
        AppConstants.logEvent("Voice Note Assignment")
        if ((imageAttachments.size + docAttachments.size + audioAttachments.size) >= maxAttachments) {
            showToast(R.string.cant_add_more_than_20_file)
            return
        }
        // A grant returns through onPermissionResult to showRecordingDialog.
        if (hasPermission(Manifest.permission.RECORD_AUDIO) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showRecordingDialog()
        } else {
            requestPermission(PermissionResult.MicrophonePermissionResult(
                REQUEST_AUDIO_PERM, presenter.getPermissionArray(
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ))
        }
    }

    // Sends the action with batch, assignment and student ids. Any exception is logged rather than
    // thrown.
    private fun trackEvent(action: String, batchId: Int, id: Int, studentId: Int) {
        try {
            val map = HashMap<String, Any>()
            map["ACTION"] = action
            map["batchId"] = batchId
            map["assignmentId"] = id
            map["Student Id"] = studentId
            AnalyticsTracker.trackEvent(map, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(getString(R.string.assignment))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // Order matters: the adapters and sheets exist before fetchStudentDetail, whose callback
    // force-unwraps the attachment adapters.
    private fun setupViews() {
        setupToolbar()
        presenter.setBatchId(batchId.toString())
        answersAdapter = AttachmentsAdapter(this, arrayListOf(), batchId.toString(), this)
        answersAdapter?.setAssignmentInfo(hwId.toString(), studentHwId.toString())
        rv_answers.layoutManager = LinearLayoutManager(this)
        rv_answers.adapter = answersAdapter
        // Nested scrolling is turned off on the remarks field and on every list.
        ViewCompat.setNestedScrollingEnabled(et_remarks, false)
        ViewCompat.setNestedScrollingEnabled(rv_answers, false)
        ViewCompat.setNestedScrollingEnabled(rv_attachments_photos, false)
        ViewCompat.setNestedScrollingEnabled(rv_attachments_docs, false)
        ViewCompat.setNestedScrollingEnabled(rv_attachments_audio, false)
        setupAttachSheet()
        setupStatusSheet()
        setupAttachmentLists()
        presenter.fetchStudentDetail(hwId, studentHwId)
        // Add listeners
        tv_answers_view_more.setOnClickListener {
            tv_answers_view_more.visibility = View.GONE
            tv_answers_view_less.visibility = View.VISIBLE
            answersAdapter?.setExpanded(true)
        }

        tv_answers_view_less.setOnClickListener {
            tv_answers_view_more.visibility = View.VISIBLE
            tv_answers_view_less.visibility = View.GONE
            answersAdapter?.setExpanded(false)
        }

        // Each chip sets currentStatus, highlights itself, resets the other two chips, and
        // re-evaluates the save state.
        tv_submitted.setOnClickListener {
            currentStatus = "submitted"
            ImageLoader.setTextColors(tv_submitted, "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColors(tv_approved, "#000000", "#000000")
            ImageLoader.setTextColors(tv_rejected, "#000000", "#000000")
            tv_submitted.setBackgroundResource(R.drawable.shape_rectangle_filled_blue_r6)
            tv_approved.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            tv_rejected.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSaveState()
        }

        tv_approved.setOnClickListener {
            currentStatus = "approved"
            ImageLoader.setTextColors(tv_approved, "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColors(tv_submitted, "#000000", "#000000")
            ImageLoader.setTextColors(tv_rejected, "#000000", "#000000")
            tv_approved.setBackgroundResource(R.drawable.shape_rectangle_filled_green_r6)
            tv_submitted.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            tv_rejected.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSaveState()
        }

        tv_rejected.setOnClickListener {
            currentStatus = "rejected"
            ImageLoader.setTextColors(tv_rejected, "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColors(tv_approved, "#000000", "#000000")
            ImageLoader.setTextColors(tv_submitted, "#000000", "#000000")
            tv_rejected.setBackgroundResource(R.drawable.shape_rectangle_filled_red_r6)
            tv_approved.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            tv_submitted.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSaveState()
        }

        // Only afterTextChanged is used. It keeps currentRemarks in step with the field.
        et_remarks.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                currentRemarks = s.toString()
                updateSaveState()
            }

            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int
            ) {
                // Do nothing
            }

            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int, count: Int
            ) {
                // Do nothing
            }
        })

        // The label toggles the checkbox only while the checkbox is enabled, that is, after a
        // change has been detected.
        tv_notify_students.setOnClickListener {
            if (cb_notify.isEnabled) {
                cb_notify.isChecked = !cb_notify.isChecked
            }
        }

        // Ignored unless hasChanges is set. A rejection needs confirmation first, because it goes
        // through showRejectConfirmation.
        btn_save_status.setOnClickListener {
            if (hasChanges) {
                if (currentStatus.equals("rejected", ignoreCase = true)) {
                    showRejectConfirmation()
                } else {
                    uploadAndSave()
                }
            }
        }

        // Checks the combined list sizes before offering the attach sheet.
        ll_attach.setOnClickListener {
            clearRemarksFocus()
            if ((imageAttachments.size + docAttachments.size + audioAttachments.size) >= maxAttachments) {
                showToast(R.string.cant_add_more_than_20_file)
                return@setOnClickListener
            }
            attachDialog?.show()
        }

        // Sends a reminder through the presenter for this student's assignment.
        ll_remind_submit.setOnClickListener {
            trackEvent("Assignment remind to submit", batchId, hwId, studentHwId)
            presenter.remindToSubmit(hwId, studentHwId)
        }

        iv_info.setOnClickListener {
            studentHwDialog?.show()
        }
    }

    // Marks the attachments as changed. The rest acts only on the first change; later calls do
    // nothing until updateSaveState clears hasChanges.
    private fun enableSaveButton() {
        attachmentsChanged = true
        if (!hasChanges) {
            btn_save_status.isEnabled = true
            cb_notify.isEnabled = true
            hasChanges = true
            btn_save_status.background =
                ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    // When status and remarks match the originals and no attachment changed, the button is greyed
    // but left enabled. hasChanges is cleared and notify is forced on and disabled.
    private fun updateSaveState() {
        // Example: original submitted; tapping approved misses the first branch and enables the
        // coloured button. Tapping submitted again, with the same remarks and no attachment
        // change, greys the button. If the status is pending and the remarks differ, neither
        // branch runs and the button keeps its state.
        if (currentStatus.equals(originalStatus, ignoreCase = true) && originalRemarks.equals(
                currentRemarks
            ) && !attachmentsChanged
        ) {
            btn_save_status.isEnabled = true
            btn_save_status.background =
                ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
            cb_notify.isChecked = true
            cb_notify.isEnabled = false
            hasChanges = false
        } else if (currentStatus.equals("pending", ignoreCase = true).not()) {
            btn_save_status.isEnabled = true
            cb_notify.isEnabled = true
            hasChanges = true
            btn_save_status.background = ContextCompat.getDrawable(
                this, R.drawable.bg_button_click_color_primary
            )
        }
    }

    // Builds the attach sheet once. Each option dismisses the sheet before starting its flow.
    private fun setupAttachSheet() {
        attachDialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_attach_new, null)
        val llVoiceMemo = sheetView.findViewById<LinearLayout>(R.id.ll_voice_memo)
        val llDoc = sheetView.findViewById<LinearLayout>(R.id.ll_doc)
        val llImage = sheetView.findViewById<LinearLayout>(R.id.ll_image)
        val tvCancel = sheetView.findViewById<Button>(R.id.tv_cancel)
        val ivClose = sheetView.findViewById<ImageView>(R.id.iv_close)

        // The voice memo row gets visibility and a listener only when getChatOption matches the
        // YES value.
        if (presenter.getChatOption() == AppConstants.ChatOption.YES.value) {
            llVoiceMemo.visibility = View.VISIBLE
            llVoiceMemo.setOnClickListener {
                attachDialog?.dismiss()
                requestRecordAudio()
            }
        }

        llDoc.setOnClickListener {
            attachDialog?.dismiss()
            onDocumentsClick()
        }

        llImage.setOnClickListener {
            attachDialog?.dismiss()
            onCameraClick()
        }

        ivClose.setOnClickListener {
            attachDialog?.dismiss()
        }

        tvCancel.setOnClickListener {
            attachDialog?.dismiss()
        }

        attachDialog?.setContentView(sheetView)
    }

    // Builds the info sheet once. Its status views are only tinted and have no click handlers.
    private fun setupStatusSheet() {
        studentHwDialog = BottomSheetDialog(this)
        val sheetView =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_student_hw, null)
        val tvCancel = sheetView.findViewById<Button>(R.id.tv_cancel)
        val ivClose = sheetView.findViewById<ImageView>(R.id.iv_close)
        val tvSubmitted = sheetView.findViewById<TextView>(R.id.tv_submitted)
        val tvApproved = sheetView.findViewById<TextView>(R.id.tv_approved)
        val tvRejected = sheetView.findViewById<TextView>(R.id.tv_rejected)

        ImageLoader.setDrawableColor(tvSubmitted.background, Color.parseColor("#B6F0FF"))
        ImageLoader.setDrawableColor(tvApproved.background, Color.parseColor("#B4F0BD"))
        ImageLoader.setDrawableColor(tvRejected.background, Color.parseColor("#FFC2C2"))

        tvCancel.setOnClickListener {
            studentHwDialog?.dismiss()
        }

        ivClose.setOnClickListener {
            studentHwDialog?.dismiss()
        }

        studentHwDialog?.setContentView(sheetView)

        // Setting the peek height to the full screen height makes the sheet open fully.
        studentHwDialog?.behavior?.let {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            it.setPeekHeight(displayMetrics.heightPixels, false)
        }
    }

    // Each list's remove listener updates the counter, marks a change, removes the item and
    // refreshes its adapter.
    private fun setupAttachmentLists() {
        rv_attachments_photos.setHasFixedSize(true)
        rv_attachments_photos.layoutManager = LinearLayoutManager(this)
        photosAdapter = HomeworkAttachmentAdapter(this, imageAttachments, presenter, false, true)
        rv_attachments_photos.adapter = photosAdapter
        // For images and documents, the counter drops only for items whose id is not -1.
        photosAdapter?.setOnRemoveListener { attachment ->
            if (attachment != null && attachment.id != -1) {
                attachmentCount--
            }
            enableSaveButton()
            imageAttachments.remove(attachment)
            photosAdapter?.notifyDataSetChanged()
        }

        rv_attachments_docs.setHasFixedSize(true)
        rv_attachments_docs.layoutManager = LinearLayoutManager(this)
        docsAdapter = HomeworkAttachmentAdapter(this, docAttachments, presenter, false, true)
        rv_attachments_docs.adapter = docsAdapter
        docsAdapter?.setOnRemoveListener { attachment ->
            if (attachment != null && attachment.id != -1) {
                attachmentCount--
            }
            enableSaveButton()
            docAttachments.remove(attachment)
            docsAdapter?.notifyDataSetChanged()
        }

        rv_attachments_audio.setHasFixedSize(true)
        rv_attachments_audio.layoutManager = LinearLayoutManager(this)
        audioAdapter = HomeworkAttachmentAdapter(this, audioAttachments, presenter, false, true)
        rv_attachments_audio.adapter = audioAdapter
        // For audio, the counter drops on every removal.
        audioAdapter?.setOnRemoveListener { attachment ->
            attachmentCount--
            enableSaveButton()
            audioAttachments.remove(attachment)
            audioAdapter?.notifyDataSetChanged()
        }
    }

    // Documents need only storage permission. A grant returns through onPermissionResult to
    // openDocumentPicker.
    private fun onDocumentsClick() {
        hideKeyboard()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openDocumentPicker()
        } else {
            requestPermission(
                PermissionResult.StoragePermissionResult(
                    REQUEST_STRG_PERM,
                    presenter.getPermissionArray(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                )
            )
        }
    }

    // Only the positive button acts, by running uploadAndSave; cancelling leaves the status
    // selected and unsaved.
    private fun showRejectConfirmation() {
        val title = getString(R.string.reject_submission)
        val message = getString(R.string.rejected_assignment_cant_be_resubmitted)
        val positive = getString(R.string.yes_reject)
        val negative = getString(R.string.cancel_caps)
        val listener =
            object : ConfirmDialog.ConfirmationDialogListener {
                override fun onPositiveClick(dialogId: Int) {
                    uploadAndSave()
                }

                override fun onNegativeClick(dialogId: Int) {
                    // Do nothing
                }
            }
        val dialog = ConfirmDialog(
            this,
            1,
            R.drawable.ic_close_cross_red_circle,
            title,
            message,
            positive,
            listener,
            true,
            negative
        )
        dialog.show()
    }

    // Dismissing this dialog is the only way out of the screen after onStatusSaved, and it
    // finishes with RESULT_OK.
    private fun showStatusSavedDialog() {
        val title = getString(R.string.assignment_status_saved)
        val message = getString(R.string.status_of_student_assignment_saved)
        val positive = getString(R.string.dismiss)
        val listener =
            object : ConfirmDialog.ConfirmationDialogListener {
                override fun onPositiveClick(dialogId: Int) {
                    finishWithResult()
                }

                override fun onNegativeClick(dialogId: Int) {
                    // Do nothing
                }
            }
        val dialog = ConfirmDialog(
            this,
            1,
            R.drawable.ic_blue_circle_tick,
            title,
            message,
            positive,
            listener,
            false,
            "",
            false
        )
        dialog.show()
    }

    // When show is true, the generic message is used. Otherwise the failed count is prefixed, for
    // example "2 " followed by the string.
    private fun showUploadFailedDialog(failedFilesCount: Int, show: Boolean) {
        val message = if (show) getString(
            R.string.selected_files_failed_to_upload
        )
        else "$failedFilesCount ${getString(R.string.x_files_failed_to_upload)}"
        val title = getString(R.string.failed_to_upload)
        val positive = getString(R.string.try_again_caps)
        val listener =
            object : ConfirmDialog.ConfirmationDialogListener {
                // Try again retries only the attachments whose url is still blank.
                override fun onPositiveClick(dialogId: Int) {
                    retryUpload()
                }

                override fun onNegativeClick(dialogId: Int) {
                    // Do nothing
                }
            }
        val dialog = ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            title,
            message,
            positive,
            listener,
            true,
            getString(R.string.dismiss),
            true
        )
        dialog.show()
    }

    // Injection must come before onAttach, since onAttach uses the injected presenter.
    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    // Press and hold records: ACTION_DOWN starts recording and ACTION_UP stops it. A new dialog,
    // with a new animation view, is built on every call.
    private fun showRecordingDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.layout_dialog_audio_record)
        recordingAnimation = dialog.findViewById<LottieAnimationView>(R.id.lavVoice)
        // The lambda's result is its final false. The Button's own touch handling therefore still
        // runs, and ACTION_UP still reaches this listener.
        dialog.findViewById<Button>(R.id.btnStartStopRecording).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startRecording()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // The dialog is dismissed before stopRecording. Stopping still runs
                    // afterwards, because isRecording is checked again.
                    if (isRecording && dialog.isShowing) {
                        dialog.dismiss()
                    }
                    if (isRecording) stopRecording()
                }
            }
            false
        }
        dialog.show()
    }

}
