/*
 * Reads the device id from the system's secure settings through the given context's content
 * resolver.
 */
package app.shared.core.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/** The device's id (Android's per-app ANDROID_ID). */
class DeviceIdProvider(private val context: Context) {
    /**
     * Silences lint's hardware-id warning; the result stays nullable because the settings lookup
     * returns null when no value is stored.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
