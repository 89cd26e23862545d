package app.core.main.ui.common.upload

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.ui.date.AppConstants
import app.ui.date.FileUploadTask
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.mark.R
import io.reactivex.disposables.Disposable
import shared.app.core.data.AppPreferences
import java.io.File
import co.valmera.app.presentation.screens.common.upload.UploadCallback as FileUploadCallback

/**
 * Uploads local files one after another under a progress dialog with a Cancel button. When all are
 * done it hands back one Attachment per path, in the paths' order: an uploaded one carries its URL, a
 * failed one a blank URL and isUploaded 2. Cancel stops the uploads and calls onCancelled instead.
 */
class AttachmentUploadTask(
    private val context: Context,
    private val paths: ArrayList<String>,
    private val dataManager: AppPreferences,
    private val callback: UploadCallback
) {

    interface UploadCallback {
        fun onUploadComplete(attachments: ArrayList<Attachment>)

        fun onCancelled()
    }

    private val results = ArrayList<Attachment>()
    private var dialog: AlertDialog? = null
    private var upload: Disposable? = null

    fun show() {
        dialog = AlertDialog.Builder(context)
            .setMessage(progressText())
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                upload?.dispose()
                callback.onCancelled()
            }
            .show()
        uploadNext()
    }

    private fun uploadNext() {
        if (results.size == paths.size) {
            dialog?.dismiss()
            callback.onUploadComplete(results)
            return
        }
        dialog?.setMessage(progressText())
        val path = paths[results.size]
        val task = FileUploadTask(File(path), dataManager)
        task.setCallback(object : FileUploadCallback {
            override fun onProgress(progress: Long?) {}

            override fun onSuccess(attachment: Attachment) {
                results.add(attachment)
                uploadNext()
            }

            override fun onFailure(exception: Exception) {
                results.add(Attachment().apply {
                    url = ""
                    fileName = File(path).name
                    localPath = path
                    isUploaded = AppConstants.UploadStatus.UPLOAD_FAILED.value
                })
                uploadNext()
            }
        })
        upload = task.execute()
    }

    private fun progressText() =
        context.getString(R.string.uploading_file_x_of_y, minOf(results.size + 1, paths.size), paths.size)
}
