package platform.storage

import android.os.Build

/** Scoped storage: from Android 11 on, apps reach shared storage through read access, not write. */
object ScopedStorage {
    @JvmStatic
    fun isEnforced(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
