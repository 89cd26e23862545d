/*
 * Saves a profile section on a background thread. Each row flagged for upload has the file at the
 * path in its value uploaded, one after another, and the returned url written back into the value.
 * The whole list then goes to the presenter's saveSection. Any exception stops the work and is
 * kept, and onSectionSaved hands it to the presenter on the main thread.
 */
package lib.app.core.ui.common.profile

import android.os.AsyncTask
import app.ui.date.FileUploadTask
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.presentation.screens.common.upload.UploadCallback
import co.valmera.app.ui.shared.profile.ProfilePresenter
import co.valmera.app.ui.shared.profile.ProfileView
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Saves a profile section in the background: first uploads each row's picked file (uploadFile) and puts
 * its url in the row's value, then saves the rows' values; the outcome goes to the presenter.
 */
@Suppress("DEPRECATION")
class SubmitProfileTask(
    private val subSections: ArrayList<InfoItemModel>,
    private val presenter: ProfilePresenter<ProfileView>,
    private val userId: Int,
) : AsyncTask<String, Void, Void>() {

    /**
     * Written on the background thread and read in onPostExecute; it stays null when every upload
     * and the save succeed.
     */
    private var error: Throwable? = null

    override fun doInBackground(vararg params: String?): Void? {
        try {
            subSections.filter { it.uploadFile }.forEach { row ->
                row.value = upload(File(row.value.toString()))
                // Clearing the flag after each successful upload means a later run over the same
                // list skips rows that already hold a url. A failed upload leaves its row flagged
                // and skips the save.
                row.uploadFile = false
            }
            presenter.saveSection(userId, subSections)
        } catch (e: Exception) {
            error = e
        }
        return null
    }

    private fun upload(file: File): String {
        val done = CountDownLatch(1)
        var url: String? = null
        var failure: Exception? = null
        FileUploadTask(file, presenter.getDataManager()).apply {
            setCallback(object : UploadCallback {
                override fun onProgress(progress: Long) {}
                override fun onSuccess(attachment: Attachment) { url = attachment.url; done.countDown() }
                override fun onFailure(exception: Exception) { failure = exception; done.countDown() }
            })
        }.execute()
        // Blocks this background thread until one of the callbacks counts down, so the uploads
        // never overlap.
        done.await()
        // A url wins; without one, the reported exception is thrown, or an IllegalStateException
        // when the callback gave none. Either reaches the catch in doInBackground.
        return url ?: throw failure ?: IllegalStateException("Upload failed")
    }

    override fun onPostExecute(result: Void?) {
        presenter.onSectionSaved(error)
    }
}
