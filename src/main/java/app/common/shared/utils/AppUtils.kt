package app.common.shared.utils

/** Small helpers for system calls. */
object AppUtils {

    /** The permissions as the array a permission request takes. */
    fun toPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)
}
