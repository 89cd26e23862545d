/* Stand-in for the droidninja FilePicker library (not served here): its request codes and result keys. */
package droidninja.filepicker

object FilePickerConst {
    /** Request code of pickPhoto; the picked images come back under [KEY_SELECTED_MEDIA]. */
    const val REQUEST_CODE_PHOTO = 233

    /** Request code of pickFile; the picked documents come back under [KEY_SELECTED_DOCS]. */
    const val REQUEST_CODE_DOC = 234

    /** Result extra: ArrayList<Uri> of the picked images. */
    const val KEY_SELECTED_MEDIA = "SELECTED_PHOTOS"

    /** Result extra: ArrayList<Uri> of the picked documents. */
    const val KEY_SELECTED_DOCS = "SELECTED_DOCS"
}
