/*
 * Gives JavaScript the app version and lets it read and toggle background polling through
 * PollService. Turning polling on may also open the system screen for exempting the app from
 * battery optimization.
 */
package ru.sytanex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface

/** Мост к «фоновому» тумблеру. */
class AppBridge(private val activity: Activity) {

    @JavascriptInterface
    fun version(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun isBackground(): Boolean = PollService.isEnabled(activity)

    @JavascriptInterface
    fun setBackground(on: Boolean) {
        // Interface calls arrive on a non-UI thread, so the toggle and the activity launch are
        // moved to the UI thread.
        activity.runOnUiThread {
            PollService.setEnabled(activity, on)
            if (on) askIgnoreBattery()
        }
    }

    private fun askIgnoreBattery() {
        val pm = activity.getSystemService(PowerManager::class.java)
        // The prompt opens only when the app is not already exempt, and a failure to launch it is
        // swallowed.
        if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
            try {
                activity.startActivity(Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${activity.packageName}")))
            } catch (_: Exception) { /* запрос недоступен — игнорируем */ }
        }
    }
}
