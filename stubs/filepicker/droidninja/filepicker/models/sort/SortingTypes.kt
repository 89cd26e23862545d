/* Stand-in for the droidninja FilePicker library (not served here): the order of the picked files. */
package droidninja.filepicker.models.sort

enum class SortingTypes {
    NAME,
    NONE
}
