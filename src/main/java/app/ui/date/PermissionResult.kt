package app.ui.date

/**
 * A runtime-permission request: its request code, the permissions asked for and, once the user has
 * answered (BaseActivity.requestPermission), whether all of them were granted. The subclass says
 * what the screen asked for, so its onPermissionResult can resume that action.
 */
sealed class PermissionResult(val requestCode: Int, val permissions: Array<String>) {

    private var granted = false

    fun isGranted(): Boolean = granted

    fun setGranted(granted: Boolean) {
        this.granted = granted
    }

    class CameraPermissionResult(requestCode: Int, permissions: Array<String>) : PermissionResult(requestCode, permissions)

    class StoragePermissionResult(requestCode: Int, permissions: Array<String>) : PermissionResult(requestCode, permissions)

    class MicrophonePermissionResult(requestCode: Int, permissions: Array<String>) : PermissionResult(requestCode, permissions)
}
