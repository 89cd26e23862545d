package co.valmera.app.utils

import android.content.Context
import android.content.pm.PackageManager

/** Finds which of a list of packages (apps the organisation blocks, such as screen recorders) are installed. */
class PackageChecker(private val context: Context) {

    interface Listener {
        fun onPackagesChecked(harmfulPackageNames: List<String>)
    }

    fun checkHarmfulPackages(packages: ArrayList<String>, listener: Listener) {
        listener.onPackagesChecked(packages.filter { isInstalled(it) })
    }

    private fun isInstalled(packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
