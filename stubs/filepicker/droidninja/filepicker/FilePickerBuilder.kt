/*
 * Stand-in for the droidninja FilePicker library (not served here): the builder the screens call. It opens
 * FilePickerActivity, which lets the user pick through the system's document picker.
 */
package droidninja.filepicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import droidninja.filepicker.models.sort.SortingTypes

/**
 * Picks up to maxCount files, counting the already selected ones, and returns the selected plus the
 * newly picked ones as ArrayList<Uri> under FilePickerConst.KEY_SELECTED_MEDIA (pickPhoto, request code
 * 233) or KEY_SELECTED_DOCS (pickFile, 234).
 */
class FilePickerBuilder {

    private var maxCount = 9
    private var selectedFiles = ArrayList<Uri>()
    private var sortingType = SortingTypes.NONE

    fun setMaxCount(maxCount: Int) = apply { this.maxCount = maxCount }

    fun setSelectedFiles(selectedFiles: ArrayList<Uri>) = apply { this.selectedFiles = selectedFiles }

    fun sortDocumentsBy(sortingType: SortingTypes) = apply { this.sortingType = sortingType }

    /** Kept for the callers: the system picker has its own look. */
    fun setActivityTheme(theme: Int) = this

    /** Kept for the callers: the system picker offers its own sources (camera apps among them). */
    fun enableCameraSupport(status: Boolean) = this

    /** Kept for the callers: the system picker shows folders its own way. */
    fun showFolderView(status: Boolean) = this

    fun pickPhoto(activity: Activity) = activity.startActivityForResult(intent(activity, false), FilePickerConst.REQUEST_CODE_PHOTO)

    fun pickPhoto(fragment: Fragment) = fragment.startActivityForResult(intent(fragment.requireContext(), false), FilePickerConst.REQUEST_CODE_PHOTO)

    fun pickFile(activity: Activity) = activity.startActivityForResult(intent(activity, true), FilePickerConst.REQUEST_CODE_DOC)

    /** Picks documents for the given request code (callers that pick for one of several rows). */
    fun pickFile(activity: Activity, requestCode: Int) = activity.startActivityForResult(intent(activity, true), requestCode)

    fun pickFile(fragment: Fragment) = fragment.startActivityForResult(intent(fragment.requireContext(), true), FilePickerConst.REQUEST_CODE_DOC)

    private fun intent(context: Context, docs: Boolean) = Intent(context, FilePickerActivity::class.java)
        .putExtra(FilePickerActivity.EXTRA_DOCS, docs)
        .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
        .putExtra(FilePickerActivity.EXTRA_SORT_BY_NAME, sortingType == SortingTypes.NAME)
        .putParcelableArrayListExtra(FilePickerActivity.EXTRA_SELECTED, selectedFiles)

    companion object {
        /** A fresh builder. */
        @JvmStatic
        val instance: FilePickerBuilder
            get() = FilePickerBuilder()
    }
}
