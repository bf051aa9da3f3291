/*
 * Uploads ShiftBoundaryOutbox entries in the background: an empty queue succeeds without building
 * an API client, and a failed upload asks WorkManager to retry.
 */
package com.evrevio.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class ShiftBoundarySyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (ShiftBoundaryOutbox.pending(applicationContext) == 0) return Result.success()
        return if (ShiftBoundaryOutbox.uploadWith(applicationContext, WorkerApi(SecureSession(applicationContext)))) Result.success() else Result.retry()
    }
}
