/*
 * Schedules a unique WorkManager job that polls for notifications about every 15 minutes; each run
 * polls once and reports success when poll returns.
 */
package ru.sytanex.app

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class PollWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        PushPoller.poll(applicationContext)
        return Result.success()
    }

    companion object {
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<PollWorker>(15, TimeUnit.MINUTES).build()
            // KEEP leaves an already scheduled sytanex_poll job in place, so calling schedule
            // again does not reset its timing.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "sytanex_poll", ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}
