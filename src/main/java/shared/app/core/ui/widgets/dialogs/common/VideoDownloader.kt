/*
 * Builds the dialog and returns it unshown. Showing it checks the target file, saves the video on
 * the io scheduler and reports back on the main thread, dismissing the dialog first in every
 * outcome. The Cancel button and the subscription share the download variable. save writes to a
 * side file that replaces the target only once the copy is complete.
 */
package shared.app.core.ui.widgets.dialogs.common

import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.ui.date.AudioRecorderUtils
import co.valmera.mark.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads a video into the device's video folder (AudioRecorderUtils.getVideoFile of its title) under a
 * cancellable progress dialog, which starts the download when shown.
 */
object VideoDownloader {

    /** A file of that title is already there: the caller may try another name. */
    const val ERROR_FILE_EXISTS = 1001
    const val ERROR_DOWNLOAD_FAILED = 1002

    interface DownloadCallback {
        fun onDownloadComplete(file: File)
        fun onDownloadError(errorMsg: String?, downloadErrorCode: Int)
        fun onDownloadCancelled()
    }

    fun download(context: Context, title: String, url: String, callback: DownloadCallback): Dialog {
        // Stays null until the show listener starts the download, so Cancel pressed before then
        // only reports the cancel.
        var download: Disposable? = null
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.downloading_video)
            .setMessage(title)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                download?.dispose()
                callback.onDownloadCancelled()
            }
            .create()
        dialog.setOnShowListener {
            val file = AudioRecorderUtils.getVideoFile(context, title)
            // If there is no file to write to, or one already exists, it ends before any network
            // call with the matching error code.
            if (file == null || file.exists()) {
                dialog.dismiss()
                if (file == null) callback.onDownloadError(context.getString(R.string.download_failed), ERROR_DOWNLOAD_FAILED)
                else callback.onDownloadError(context.getString(R.string.video_file_exists, title), ERROR_FILE_EXISTS)
                return@setOnShowListener
            }
            download = Single.create<File> { emitter ->
                try {
                    emitter.onSuccess(save(url, file))
                } catch (e: Exception) {
                    // tryOnError drops an error that arrives after Cancel disposed the download,
                    // instead of sending it to RxJava's global handler.
                    emitter.tryOnError(e)
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dialog.dismiss()
                    callback.onDownloadComplete(it)
                }, {
                    dialog.dismiss()
                    callback.onDownloadError(it.localizedMessage, ERROR_DOWNLOAD_FAILED)
                })
        }
        return dialog
    }

    private fun save(url: String, file: File): File {
        // Bytes go to the target path plus .part first, so an unfinished download never sits under
        // the final name.
        val part = File(file.path + ".part")
        try {
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Download failed (${response.code()})")
                response.body()!!.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            }
        } catch (e: Exception) {
            // Any failure, a non-success status included, deletes the partial file and rethrows to
            // the emitter.
            part.delete()
            throw e
        }
        if (!part.renameTo(file)) throw IOException("Could not save ${file.name}")
        return file
    }
}
