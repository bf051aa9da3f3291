/*
 * Keeps job status confirmations as one JSON object per line in an app-private file and delivers
 * them to the server strictly in order. enqueue appends and fsyncs a line, then schedules
 * WorkManager delivery. flush sends lines through a caller-supplied sender and rewrites the file
 * with whatever is undelivered. Every file read or rewrite holds the shared lock, so appends,
 * counts and flushes never interleave. statusPath and statusPayload turn a stored event into the
 * request that both uploadWith and the sync worker send.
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
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object ConfirmationOutbox {
    private const val NAME = "evrevio-confirmations"

    val lock = Object()

    private fun file(context: Context): File =
        File(context.filesDir, "job-confirmations.jsonl")

    /** Append one event, fsync, then schedule background delivery. */
    fun enqueue(context: Context, event: JSONObject): Boolean = synchronized(lock) {
        try {
            // Append mode keeps earlier queued events, and fsync puts the line on disk before true
            // is returned.
            FileOutputStream(file(context), true).use { output ->
                output.write((event.toString() + "\n").toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            schedule(context)
            true
        } catch (_: Exception) {
            // Also returned when schedule throws after the write succeeded, so the event can still
            // be queued.
            false
        }
    }

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val periodic = PeriodicWorkRequestBuilder<ConfirmationSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        val oneTime = OneTimeWorkRequestBuilder<ConfirmationSyncWorker>()
            .setConstraints(constraints)
            .build()
        val workManager = WorkManager.getInstance(context)
        // The one-time worker delivers promptly once online; the periodic
        // worker keeps retrying whatever is still queued.
        workManager.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, periodic)
        // KEEP leaves an existing periodic schedule running, while REPLACE restarts the immediate
        // request on every enqueue.
        workManager.enqueueUniqueWork("$NAME-now", ExistingWorkPolicy.REPLACE, oneTime)
    }

    fun pending(context: Context): Int = synchronized(lock) {
        val file = file(context)
        if (!file.exists()) return 0
        // Blank lines are skipped, matching flush, so this counts deliverable events only.
        file.useLines { lines -> lines.count { it.isNotBlank() } }
    }

    @Throws(IOException::class)
    internal fun uploadWith(context: Context, api: WorkerApi): Boolean = flush(context) { event ->
        val status = api.request("POST", statusPath(event), statusPayload(event)).code
        // Any code other than 200 or 201 blocks the queue at this event.
        status == 200 || status == 201
    }

    internal fun statusPath(event: JSONObject): String =
        "/api/v2/tracking/my-jobs/${event.getString("assignmentId")}/status"

    internal fun statusPayload(event: JSONObject): JSONObject = JSONObject()
        .put("eventId", event.getString("eventId"))
        .put("status", event.optString("status", "completed"))
        .put("expectedVersion", event.optLong("expectedVersion", 0))
        .apply {
            // Optional fields are copied only when present on the stored event.
            listOf("undoOf", "accept", "note", "photoBase64").forEach { key ->
                if (event.has(key)) put(key, event.get(key))
            }
        }

    /** Ordered prefix flush: stop at the first failed delivery and keep it and everything after it. */
    @Throws(IOException::class)
    fun flush(context: Context, send: (JSONObject) -> Boolean): Boolean = synchronized(lock) {
        val file = file(context)
        // A missing or empty file counts as fully delivered.
        if (!file.exists() || file.length() == 0L) return true
        val remaining = mutableListOf<String>()
        var blocked = false
        file.readLines().filter { it.isNotBlank() }.forEach { line ->
            if (blocked) { remaining += line; return@forEach }
            // An unparsable line or a throwing sender counts as a failed delivery.
            val delivered = try { send(JSONObject(line)) } catch (_: Exception) { false }
            if (!delivered) { blocked = true; remaining += line }
        }
        val tmp = File(context.filesDir, "job-confirmations.tmp")
        FileOutputStream(tmp).use { output ->
            output.write(remaining.joinToString("\n", postfix = if (remaining.isEmpty()) "" else "\n")
                .toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        // The rename replaces the queue with the remainder; if it fails, the temp file is removed
        // and the old file is left as it was.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            return false
        }
        // True only when every line was delivered.
        remaining.isEmpty()
    }
}
