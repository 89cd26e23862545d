/*
 * Stand-in for the droidninja FilePicker library (not served here): instead of its own gallery screens, this
 * activity opens the system's document picker and hands the picked files back in the library's result extras.
 */
package droidninja.filepicker

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException

/**
 * Picked content is copied into the app's cache, so the caller gets file:// Uris whose paths it can read
 * and upload. The result holds the already selected Uris first, then at most maxCount minus those.
 */
class FilePickerActivity : Activity() {

    private val docs get() = intent.getBooleanExtra(EXTRA_DOCS, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val pick = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, intent.getIntExtra(EXTRA_MAX_COUNT, 1) > 1)
        if (docs) pick.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, DOC_TYPES) else pick.type = "image/*"
        try {
            startActivityForResult(pick, PICK)
        } catch (e: ActivityNotFoundException) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK) return
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val picked = ArrayList<Uri>()
        data.clipData?.let { clip -> for (i in 0 until clip.itemCount) picked.add(clip.getItemAt(i).uri) }
        if (picked.isEmpty()) data.data?.let { picked.add(it) }

        val selected = intent.getParcelableArrayListExtra<Uri>(EXTRA_SELECTED) ?: ArrayList()
        var files = picked.mapNotNull { localCopy(it) }.filter { it !in selected }
        if (intent.getBooleanExtra(EXTRA_SORT_BY_NAME, false)) files = files.sortedBy { it.lastPathSegment?.lowercase() }
        val room = (intent.getIntExtra(EXTRA_MAX_COUNT, 1) - selected.size).coerceAtLeast(0)
        val result = ArrayList(selected).apply { addAll(files.take(room)) }
        val key = if (docs) FilePickerConst.KEY_SELECTED_DOCS else FilePickerConst.KEY_SELECTED_MEDIA
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra(key, result))
        finish()
    }

    /** A file:// Uri of the picked content: itself when it is a file already, else a copy in the cache. */
    private fun localCopy(uri: Uri): Uri? {
        if (uri.scheme == "file") return uri
        return try {
            val folder = File(cacheDir, "picked").apply { mkdirs() }
            val name = displayName(uri)
            var file = File(folder, name)
            var n = 1
            while (file.exists()) file = File(folder, "${n++}_$name")
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
            Uri.fromFile(file)
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }

    private fun displayName(uri: Uri): String {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0).replace('/', '_')
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }

    companion object {
        const val EXTRA_DOCS = "droidninja.filepicker.DOCS"
        const val EXTRA_MAX_COUNT = "droidninja.filepicker.MAX_COUNT"
        const val EXTRA_SORT_BY_NAME = "droidninja.filepicker.SORT_BY_NAME"
        const val EXTRA_SELECTED = "droidninja.filepicker.SELECTED"
        private const val PICK = 1
        private val DOC_TYPES = arrayOf(
            "application/pdf", "text/plain", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        )
    }
}
