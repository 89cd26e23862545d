/*
 * Handles each start on its own. The start reads the bundle and uploads the first photo if one is
 * given. send() then creates or edits the notification, and report() posts the outcome and stops
 * that start. Every path ends in report() or an early stop, so each start reaches
 * stopSelf(startId) once. Passing the startId means an older start finishing does not end the
 * service while a newer start is still running.
 */
package co.valmera.app.ui.common.attachment

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.ui.date.FileUploadTask
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.api.NotificationApi
import co.valmera.app.presentation.screens.common.upload.UploadCallback
import co.valmera.mark.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Sends a notification in the background (extra PARAM_BUNDLE): uploads its banner image (PARAM_PHOTOS) if
 * there is one, then creates (PARAM_API_TAG API_CREATE_NEW_NOTIFICATION) or edits (API_CREATE_EDIT_NEW_NOTIFICATION,
 * PARAM_ID) the notification PARAM_JSON_OBJECT, and reports the outcome as a system notification titled
 * PARAM_NOTIF_TITLE.
 */
class AttachmentUploadService : Service() {

    private val dataManager get() = (application as ValmeraApplication).appPreferences

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no bundle there is nothing to send, so this start is stopped at once.
        val bundle = intent?.getBundleExtra("PARAM_BUNDLE") ?: return stop(startId)
        // A missing JSON string becomes an empty object, so the request still goes out, holding
        // only the imageUrl an upload may add.
        val json = JsonParser.parseString(bundle.getString("PARAM_JSON_OBJECT") ?: "{}").asJsonObject
        // Only the first path in the list is uploaded.
        val photo = bundle.getStringArrayList("PARAM_PHOTOS")?.firstOrNull()
        if (photo == null) {
            send(bundle, json, startId)
        } else {
            FileUploadTask(File(photo), dataManager).apply {
                setCallback(object : UploadCallback {
                    override fun onProgress(progress: Long?) {}

                    override fun onSuccess(attachment: Attachment) {
                        // The uploaded file's URL goes into the body under imageUrl before the
                        // create or edit call.
                        json.addProperty("imageUrl", attachment.url)
                        send(bundle, json, startId)
                    }

                    // A failed upload skips the notification request entirely and reports the
                    // error text instead.
                    override fun onFailure(exception: Exception) {
                        report(bundle, exception.localizedMessage, startId)
                    }
                })
            }.execute()
        }
        // If the process is killed, the service is not restarted, so a send in progress is not
        // retried.
        return START_NOT_STICKY
    }

    private fun send(bundle: Bundle, json: JsonObject, startId: Int) {
        val api = dataManager.api(NotificationApi::class.java)
        // Any other tag, or none, creates a notification. If PARAM_ID is absent, Bundle.getInt
        // gives 0.
        val call = if (bundle.getString("PARAM_API_TAG") == "API_CREATE_EDIT_NEW_NOTIFICATION") {
            api.edit(bundle.getInt("PARAM_ID"), json)
        } else {
            api.create(json)
        }
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ report(bundle, getString(R.string.notification_sent), startId) },
                { report(bundle, it.localizedMessage, startId) })
    }

    private fun report(bundle: Bundle, message: String?, startId: Int) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on. Creating the same channel id again does not add a
        // second channel, so this can run on every report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.notification_text), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The id is fixed, so each report replaces the previous one instead of stacking.
        manager.notify(
            NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(bundle.getString("PARAM_NOTIF_TITLE"))
                .setContentText(message)
                .build()
        )
        stop(startId)
    }

    /**
     * Returns START_NOT_STICKY, so onStartCommand's early exit can return this call's value
     * directly.
     */
    private fun stop(startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "notification_sending"
        private const val NOTIFICATION_ID = 4101
    }
}
