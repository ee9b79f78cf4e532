/*
 * Keeps polling for notifications in a foreground service while the user is logged in and
 * background work is enabled. onStartCommand shows a minimum-priority ongoing notification, enters
 * the foreground, and starts one polling thread guarded by the volatile running flag; onDestroy
 * clears the flag so the loop ends. Each round the thread checks login and the enabled preference,
 * stops the service if either fails, polls, then sleeps for the configured interval. The companion
 * stores the enabled switch and starts or stops the service to match it.
 */
package ru.sytanex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class PollService : Service() {

    /**
     * Read by the poll thread and written on the main thread; while it is true, another start
     * command does not launch a second loop.
     */
    @Volatile private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Работа в фоне", NotificationManager.IMPORTANCE_MIN)
            )
        }
        val n: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(getString(R.string.app_name) + " работает в фоне")
            .setContentText("Получаем уведомления о заказах")
            .setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN).build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(1, n)
            }
        } catch (e: Exception) { stopSelf(); return START_NOT_STICKY }
        if (!running) {
            running = true
            // Само-гашение: если выключили тумблер или вышли из аккаунта — службу останавливаем.
            Thread {
                while (running) {
                    if (!LoginActivity.isLoggedIn(this) || !isEnabled(this)) { stopSelf(); return@Thread }
                    try { PushPoller.poll(applicationContext) } catch (_: Exception) {}
                    // pollSeconds is re-read each round, so 30 gives a 30000 ms sleep; an
                    // interrupt ends the loop.
                    try { Thread.sleep(AppConfig.cached(applicationContext).pollSeconds * 1000L) } catch (_: InterruptedException) { break }
                }
            }.start()
        }
        return START_STICKY
    }

    override fun onDestroy() { running = false; super.onDestroy() }

    companion object {
        private const val CHANNEL = "sytanex_bg"

        fun isEnabled(ctx: Context): Boolean =
            ctx.getSharedPreferences("sytanex_bg", Context.MODE_PRIVATE).getBoolean("on", true)

        fun setEnabled(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences("sytanex_bg", Context.MODE_PRIVATE).edit().putBoolean("on", on).apply()
            if (on) start(ctx) else stop(ctx)
        }

        fun start(ctx: Context) {
            // Does nothing unless the user is logged in and background work is enabled.
            if (!LoginActivity.isLoggedIn(ctx) || !isEnabled(ctx)) return
            try {
                val i = Intent(ctx, PollService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (_: Exception) {}
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, PollService::class.java))
        }
    }
}
