package app.ui.date

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Where the app keeps recorded voice notes, downloaded files and downloaded videos. */
object AudioRecorderUtils {

    /** A new file for a voice note (MPEG-4 audio), named by the time; null when its folder can't be made. */
    fun createAudioFile(context: Context): File? {
        val folder = folder(context, "Audio") ?: return null
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        return File(folder, "voice_note_$stamp.m4a")
    }

    fun getDownloadDirectory(context: Context): String = (folder(context, "Downloads") ?: context.filesDir).path

    fun getDownloadedFile(context: Context, fileName: String): File = File(getDownloadDirectory(context), fileName)

    /** The file a video of this title is downloaded to; null when its folder can't be made. */
    fun getVideoFile(context: Context, title: String): File? =
        folder(context, "Videos")?.let { File(it, title.replace('/', '_') + ".mp4") }

    private fun folder(context: Context, name: String): File? =
        File(context.getExternalFilesDir(null) ?: context.filesDir, name).takeIf { it.isDirectory || it.mkdirs() }
}
