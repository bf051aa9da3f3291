/*
 * Runs the service job upload in the background; only a fully drained queue succeeds, while
 * failures and exceptions ask WorkManager to retry.
 */
package com.evrevio.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class ServiceJobSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = try {
        if (ServiceJobOutbox.upload(applicationContext, WorkerApi(SecureSession(applicationContext)))) Result.success() else Result.retry()
    } catch (e: Exception) {
        Result.retry()
    }
}
