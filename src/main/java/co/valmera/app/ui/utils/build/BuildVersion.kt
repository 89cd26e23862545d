/*
 * Reads the installed package's version name and code, formatted like "2.3 (45)".
 */
package co.valmera.app.ui.utils.build

import co.valmera.app.ValmeraApplication

/** The installed build's version, as "name (code)". */
object BuildVersion {
    /**
     * versionCode is deprecated on newer platform levels.
     */
    @Suppress("DEPRECATION")
    fun current(): String {
        val context = ValmeraApplication.context
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return "${info.versionName} (${info.versionCode})"
    }
}
