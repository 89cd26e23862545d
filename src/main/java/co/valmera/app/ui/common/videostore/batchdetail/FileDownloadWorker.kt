/*
 * Downloads one file in the background as a WorkManager job and shows its progress in a
 * notification. enqueue packs the URL and file name into input data and schedules unique work
 * named after the file. doWork then shows an indeterminate notification, starts a PRDownloader
 * download and blocks on a latch. A listener callback or onStopped releases the latch, and doWork
 * returns whatever result the callbacks stored. Progress callbacks refresh the notification at
 * most about once a second; completion or error replace it with a result notification, which on
 * success carries a tap action to open the file.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import co.valmera.app.ValmeraApplication
import co.valmera.mark.R

import app.ui.date.AudioRecorderUtils
import app.ui.date.FileUtils
import app.shared.core.ui.common.utils.ViewUtils

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Progress

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class FileDownloadWorker(appContext: Context, workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {

    /**
     * Created by showDownloadingNotification. The progress and result methods return early while
     * it or notificationManager is still null, so they do nothing before the first notification is
     * shown.
     */
    private var notificationBuilder : NotificationCompat.Builder? = null
    private var notificationManager: NotificationManager? = null
    private var bigTextStyle: NotificationCompat.BigTextStyle? = null
    /**
     * Percentage from the previous progress callback. It stays 0 until the first callback, so the
     * first callback never updates the notification.
     */
    private var lastProgress = 0
    /**
     * Shared by the progress notification, the result notification and the cancel action's extra,
     * so each new notification replaces the one before it.
     */
    private val notificationId = 112
    private val progressMax = 100

    private var fileName: String? = ""
    /**
     * A one-element array lets the download listeners store the outcome for doWork to return. If
     * onStopped releases the latch before any callback sets a value, doWork returns the initial
     * retry.
     */
    private var results: Array<Result> = arrayOf(Result.retry())
    /**
     * Released by the first countDown from completion, error, cancel, pause or onStopped; later
     * countDowns have no further effect.
     */
    private var doneLatch = CountDownLatch(1)
    private var updateIntervalMs = 1000
    private var lastUpdateTime = System.currentTimeMillis()
    /**
     * Id returned by PRDownloader; onStopped uses it to cancel this download.
     */
    private var downloadId = 0

    override fun doWork(): Result {
        val downloadUrl = inputData.getString(PARAM_DOWNLOAD_URL)
        fileName = inputData.getString(PARAM_FILE_NAME)

        // this is kept to retry only one time if it failed
        if (runAttemptCount > 1) {
            return Result.failure()
        }

        // With an invalid URL no download starts, and the work fails at once.
        if (ViewUtils.isNotEmpty(downloadUrl)) {
            showDownloadingNotification()
            startDownload(downloadUrl)
        } else return Result.failure()

        /**
         * ensure this method will wait for downloading process
         * and NOT return result to worker directly.
         */
        try {
            // Blocks the worker thread until a callback or onStopped counts down. An interrupt
            // only prints the trace and falls through to the stored result.
            doneLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return results[0]
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        val importance = NotificationManager.IMPORTANCE_HIGH
        // The same channel id is passed to both NotificationCompat builders below.
        val mChannel = NotificationChannel("co.valmera.mark.notifications_default", "Default", importance)
        mChannel.enableLights(true)
        mChannel.lightColor = Color.BLUE
        mChannel.enableVibration(true)
        // The sound is a raw resource addressed by an android.resource URI built from the package
        // name and the resource id.
        mChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + applicationContext.packageName + "/" + R.raw.sample_ring), audioAttributes)
        // The pattern alternates off and on durations: no delay, then 100 ms of vibration.
        mChannel.vibrationPattern = longArrayOf(0, 100)
        // Needs notificationManager to be set first; showDownloadingNotification sets it just
        // before calling this.
        notificationManager!!.createNotificationChannel(mChannel)
    }

    private fun startDownload(downloadUrl: String?) {
        // Saves into the download directory under fileName and keeps the returned id for
        // onStopped. A pause is routed to onDownloadFailed, so pausing ends the work as a failure.
        downloadId = PRDownloader.download(downloadUrl, AudioRecorderUtils.getDownloadDirectory(applicationContext), fileName).build()
            .setOnStartOrResumeListener { onDownloadStart() }
            .setOnCancelListener { onDownloadCancel() }
            .setOnPauseListener { onDownloadFailed() }
            .setOnProgressListener { progress ->
                onDownloadProgress(progress)
            }.start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    // The result is stored before the latch is released, so doWork reads success
                    // and not the initial retry.
                    results[0] = Result.success()
                    doneLatch.countDown()
                    val message = applicationContext.getString(R.string.downloaded_successfully)
                    showResultNotification(message, fileName, true)
                    PRDownloader.cleanUp(1)
                }

                override fun onError(error: com.downloader.Error) {
                    results[0] = Result.failure()
                    doneLatch.countDown()
                    val message = applicationContext.getString(R.string.download_failed)
                    showResultNotification(message, fileName)
                    PRDownloader.cleanUp(1)
                }
            })
    }

    private fun onDownloadStart() {}
    /**
     * A cancel stores failure and releases doWork without posting a result notification.
     */
    private fun onDownloadCancel() { results[0] = Result.failure(); doneLatch.countDown() }

    /**
     * Called when WorkManager stops the work. It cancels this download and releases doWork, which
     * returns the initial retry unless a callback has already stored another result.
     */
    override fun onStopped() {
        super.onStopped()
        PRDownloader.cancel(downloadId)
        doneLatch.countDown()
    }

    private fun onDownloadFailed() {
        results[0] = Result.failure()
        doneLatch.countDown()
        val message = applicationContext.getString(R.string.download_failed)
        showResultNotification(message, fileName)
        PRDownloader.cleanUp(1)
    }

    private fun onDownloadProgress(progress: Progress) {
        // Unknown or empty sizes are skipped, which avoids a division by zero below.
        if (progress.totalBytes <= 0) return

        // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 51200 /
        // 2048 = 25.
        val currentProgress = ((progress.currentBytes * 100) / progress.totalBytes).toInt()

        // update progress every second
        if (lastProgress != 0 && lastProgress != currentProgress
            && System.currentTimeMillis() - lastUpdateTime > updateIntervalMs
        ) {
            updateProgressNotification(currentProgress)
            // update last update time
            lastUpdateTime = System.currentTimeMillis()
        }

        lastProgress = currentProgress
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private fun showDownloadingNotification() {
        notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        // The explicit intent targets ZIPFileReceiver and carries the notification id so that the
        // receiver can dismiss this notification.
        val cancelIntent = Intent(ValmeraApplication.context, ZIPFileReceiver::class.java).apply {
            putExtra("NOTIFICATION_ID", notificationId)
        }

        val cancelRequestCode = 101

        val cancelIntentFlags = PendingIntent.FLAG_IMMUTABLE

        val cancelPendingIntent = PendingIntent.getBroadcast(ValmeraApplication.context,
            cancelRequestCode, cancelIntent, cancelIntentFlags)

        // Starts indeterminate and ongoing (max 100, value 0); onlyAlertOnce keeps later progress
        // updates from sounding or vibrating again.
        notificationBuilder = NotificationCompat.Builder(applicationContext, "co.valmera.mark.notifications_default")
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(applicationContext.getString(R.string.downloading_file))
            .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
            .setContentText(applicationContext.getString(R.string.downloading))
            .setPriority(1)
            .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_doc))
            .setOngoing(true)
            .setProgress(progressMax, 0, true)
            .setAutoCancel(false).setOnlyAlertOnce(true)
            .addAction(R.drawable.ic_close, applicationContext.getString(R.string.cancel), cancelPendingIntent)
        notificationManager?.notify(notificationId, notificationBuilder?.build())
    }

    private fun showResultNotification(result: String, fileName: String?, openFile: Boolean = false) {
        // Returns without posting if no progress notification was shown first.
        if (notificationBuilder == null || notificationManager == null) return
        notificationBuilder?.let {
            // The ongoing progress notification is removed and a fresh builder replaces the old
            // one, so neither the ongoing flag nor the cancel action carries over.
            notificationManager?.cancel(notificationId)
            bigTextStyle = NotificationCompat.BigTextStyle().bigText(fileName + " " + result)
            notificationBuilder = NotificationCompat.Builder(applicationContext, "co.valmera.mark.notifications_default")
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(result)
                .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                .setContentText(fileName)
                .setProgress(0, 0, false)
                .setPriority(1)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_doc))
                .setAutoCancel(true)
                .setStyle(bigTextStyle)

            // Only the success path passes openFile as true.
            if (openFile) {
                try {
                    val file = fileName?.let { name -> AudioRecorderUtils.getDownloadedFile(applicationContext, name) }
                    val intent = FileUtils.getOpenFileIntent(applicationContext, file)
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    // The request code comes from the current time truncated to Int, so each
                    // result notification gets its own PendingIntent rather than sharing an
                    // earlier one.
                    val pendingIntent = PendingIntent.getActivity(applicationContext, System.currentTimeMillis().toInt(), intent, flags)
                    notificationBuilder?.setContentIntent(pendingIntent)
                } catch (ignored: Exception) {
                    // If building the open intent throws, the notification is still posted without
                    // a tap action, and a toast reports that no app can open the file.
                    Toast.makeText(applicationContext, applicationContext.getString(R.string.no_application_found_to_open_the_file), Toast.LENGTH_SHORT).show()
                }
            }
            notificationManager?.notify(notificationId, notificationBuilder?.build())
        }
    }

    private fun updateProgressNotification(progress: Int) {
        if (notificationBuilder == null || notificationManager == null) return
        notificationBuilder?.let {
            // At 100 the notification becomes a dismissable, completed state; otherwise it shows
            // the percentage with a determinate bar.
            if (progress == 100) {
                val message = applicationContext.getString(R.string.downloaded_successfully)
                it.setContentText(message).setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
            } else {
                it.setContentText("$progress%")
                    .setProgress(progressMax, progress, false)
                    .setOngoing(true)
                    .setAutoCancel(false)
            }
            notificationManager?.notify(notificationId, it.build())
        }
    }

    companion object Launcher {

        /**
         * Input data keys, written by enqueue and read back in doWork.
         */
        const val PARAM_DOWNLOAD_URL = "param_download_url"
        const val PARAM_FILE_NAME = "param_file_name"

        fun enqueue(
            context: Context,
            downloadUrl: String?,
            fileName: String?
        ): Pair<WorkManager, OneTimeWorkRequest> {
            val instance = WorkManager.getInstance(context)

            val data = Data.Builder()
                .putString(PARAM_DOWNLOAD_URL, downloadUrl)
                .putString(PARAM_FILE_NAME, fileName)
                .build()

            // The work runs only while a network connection is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.SECONDS)
                .build()

            // Unique work is named by the file name, so enqueueing the same name replaces an
            // unfinished download of that file. With a null name the request is built and returned
            // but never enqueued.
            if (fileName != null) {
                instance.beginUniqueWork(fileName, ExistingWorkPolicy.REPLACE, workRequest).enqueue()
            }
            return Pair(instance, workRequest)
        }
    }

    class ZIPFileReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // Falls back to -1 when the extra is missing.
            val notificationId = intent.getIntExtra("NOTIFICATION_ID", -1)

            // stop download
            PRDownloader.cancelAll()
            // cancel notification
            if (context != null) NotificationManagerCompat.from(context).cancel(notificationId)
        }
    }
}
