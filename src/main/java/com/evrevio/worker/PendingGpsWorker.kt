/*
 * Delivers queued GPS points in the background. schedule registers two unique jobs that wait for a
 * network: a 15-minute periodic one and a one-off run. Each run succeeds at once on an empty
 * GpsQueue. Otherwise it flushes the queue with a WorkerApi on the stored session and asks
 * WorkManager to retry when flush returns false or throws.
 */
package com.evrevio.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class PendingGpsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (GpsQueue.pending(applicationContext) == 0) return Result.success()
        return try {
            if (GpsQueue.flush(applicationContext, WorkerApi(SecureSession(applicationContext)))) Result.success() else Result.retry()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val NAME = "evrevio-pending-gps"

        fun schedule(context: Context, retryNow: Boolean = false) {
            val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val manager = WorkManager.getInstance(context)
            manager.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<PendingGpsWorker>(15, TimeUnit.MINUTES).setConstraints(network).build())
            // REPLACE starts the one-off run afresh; KEEP leaves an already queued one alone, so
            // repeat calls add none.
            manager.enqueueUniqueWork("$NAME-now", if (retryNow) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<PendingGpsWorker>().setConstraints(network).build())
        }
    }
}
