package app.ui.date

import android.util.Base64
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.api.UploadApi
import co.valmera.app.presentation.screens.common.upload.UploadCallback
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import java.io.File
import java.net.URLConnection

/**
 * Uploads one local file to the backend with the session of [dataManager] and calls back on the main
 * thread: onProgress(100) and onSuccess with an uploaded Attachment (url, fileName, localPath), or
 * onFailure.
 */
class FileUploadTask(private val file: File, private val dataManager: AppPreferences) {

    private var callback: UploadCallback? = null

    fun setCallback(callback: UploadCallback) {
        this.callback = callback
    }

    /** Starts the upload; disposing the answer drops the callback. */
    fun execute(): Disposable = Single.fromCallable {
        JsonObject().apply {
            addProperty("fileName", file.name)
            addProperty("mimeType", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            addProperty("content", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
        }
    }
        .flatMap { dataManager.api(UploadApi::class.java).upload(it) }
        .map { answer ->
            Attachment().apply {
                url = answer.getAsJsonObject("data").get("url").asString
                fileName = file.name
                localPath = file.path
                isUploaded = 1 // AppConstants.UploadStatus: uploaded
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ attachment ->
            callback?.onProgress(100L)
            callback?.onSuccess(attachment)
        }, { error ->
            callback?.onFailure(error as? Exception ?: Exception(error))
        })
}
