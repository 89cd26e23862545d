/*
 * Runs as a started service that downloads one receipt per start request with PRDownloader into
 * the directory from AudioRecorderUtils.getDownloadDirectory, naming the file after the URL.
 * Completion or failure posts a notification through notify and then stops the service for that
 * start id.
 */
package co.valmera.app.ui.tutor.feemanagement.downloadreceipt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.ui.date.AudioRecorderUtils
import co.valmera.mark.R
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader

/**
 * Downloads a payment receipt (param_bundle: param_download_url) into the app's downloads folder and
 * says in a notification whether it was saved.
 */
class DownloadPaymentReceiptService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent, bundle or URL ends this start at once without a download.
        val url = intent?.getBundleExtra("param_bundle")?.getString("param_download_url")
        if (url == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Takes the last path segment without its query; for example, a/b/fee_12.pdf?v=2 becomes
        // fee_12.pdf, and a URL ending in a slash falls back to receipt.
        val fileName = url.substringAfterLast('/').substringBefore('?').ifEmpty { "receipt" }
        PRDownloader.download(url, AudioRecorderUtils.getDownloadDirectory(this), fileName).build()
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    notify(getString(R.string.receipt_downloaded, fileName))
                    // stopSelf with the start id stops the service only if no later start has
                    // arrived, so a second download still in progress keeps it running.
                    stopSelf(startId)
                }

                override fun onError(error: Error) {
                    notify(getString(R.string.receipt_download_failed))
                    stopSelf(startId)
                }
            })
        // Not sticky: if the process is killed, the service is not restarted to retry.
        return START_NOT_STICKY
    }

    private fun notify(text: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from API 26 on; creating one that already exists leaves it
        // as it is, so calling this on each result changes nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.receipts), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The id is fixed, so each result replaces the previous receipt notification.
        manager.notify(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(getString(R.string.receipts))
            .setContentText(text)
            .build())
    }

    companion object {
        private const val CHANNEL = "receipts"
        private const val NOTIFICATION_ID = 4521
    }
}
