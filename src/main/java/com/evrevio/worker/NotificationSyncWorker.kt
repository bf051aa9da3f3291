/*
 * Background work that runs a notification sync and asks WorkManager to retry whenever the sync
 * reports failure.
 */
package com.evrevio.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationSyncWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result = if (WorkerNotifications.sync(applicationContext)) Result.success() else Result.retry()
}
