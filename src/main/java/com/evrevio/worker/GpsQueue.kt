/*
 * Keeps tracking events as JSON lines in a queue file, uploads them in order and copies rejected
 * ones to an archive file. append and pending hold `lock` for each file access, while flush holds
 * `uploadLock` for a whole batch and takes `lock` only to snapshot the head and later to rewrite
 * the file, so appends continue during network calls. Because appends only add at the end, flush
 * removes the sent prefix by writing the remaining lines to a temporary file and renaming it over
 * the queue.
 */
package com.evrevio.worker

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object GpsQueue {
    private val lock = Any()
    private val uploadLock = Any()
    private fun file(context: Context) = File(context.filesDir, "tracking-queue.jsonl")
    private fun read(context: Context) = file(context).takeIf(File::isFile)?.readText()?.let(::recoverGpsQueueLines).orEmpty()
    fun append(context: Context, event: JSONObject): Boolean = synchronized(lock) {
        runCatching {
            FileOutputStream(file(context), true).use { stream ->
                stream.write((event.toString() + "\n").toByteArray())
                // Syncing before returning true means a reported success has reached storage; any
                // failure returns false instead of throwing.
                stream.fd.sync()
            }
            true
        }.getOrDefault(false)
    }
    fun pending(context: Context): Int = synchronized(lock) { read(context).size }

    // Sends up to 100 queued events in order; sent or archived ones are removed from the queue.
    @Throws(IOException::class, JSONException::class)
    fun flush(context: Context, api: WorkerApi): Boolean = synchronized(uploadLock) {
        val snapshot = synchronized(lock) { read(context).take(100) }
        if (snapshot.isEmpty()) return true
        var sent = 0
        for (raw in snapshot) {
            // A line that is not valid JSON is archived with status 400 and counted as sent.
            val event = runCatching { JSONObject(raw) }.getOrNull()
            val accepted = if (event == null) {
                archiveRejected(context, raw, 400)
            } else {
                val response = api.request("POST", when (event.optString("eventType")) {
                    "shift_location" -> "/api/v2/tracking/shift-location"
                    "shift_address" -> "/api/v2/tracking/shift-address"
                    else -> {
                        // A name-based UUID of the stored line gives retries of the same point the
                        // same id; the line in the file stays unchanged.
                        if (!event.has("eventId")) event.put("eventId", UUID.nameUUIDFromBytes(raw.toByteArray()).toString())
                        "/api/v2/tracking/points"
                    }
                }, event)
                when {
                    response.code in 200..201 -> true
                    response.code == 400 -> archiveRejected(context, raw, response.code)
                    // A 409 is archived for address events, or for other events when
                    // gpsConflictIsPermanent agrees; otherwise the batch stops here.
                    response.code == 409 -> (event.optString("eventType") == "shift_address" || gpsConflictIsPermanent(raw, response.body)) &&
                        archiveRejected(context, raw, response.code)
                    else -> false
                }
            }
            // Stopping at the first failure, including a failed archive write, keeps events in
            // order.
            if (!accepted) break
            sent += 1
        }
        if (sent == 0) return false
        synchronized(lock) {
            val current = read(context)
            // Throws if the queue head no longer matches the snapshot, leaving the file as it was.
            check(current.take(sent) == snapshot.take(sent))
            val updated = current.drop(sent)
            val temporary = File(context.filesDir, "tracking-queue.tmp")
            try {
                FileOutputStream(temporary).use { stream ->
                    updated.forEach { stream.write((it + "\n").toByteArray()) }
                    stream.fd.sync()
                }
                // True only when the queue is now empty: with 150 queued, 100 are sent, 50 stay,
                // and the result is false.
                temporary.renameTo(file(context)) && updated.isEmpty()
            } finally { temporary.delete() }
        }
    }
    private fun archiveRejected(context: Context, raw: String, code: Int): Boolean = runCatching {
        val event = runCatching { JSONObject(raw) }.getOrNull()
        val entry = JSONObject()
            .put("archivedAt", Instant.now().toString())
            .put("httpStatus", code)
            .put("event", event ?: raw)
        FileOutputStream(File(context.filesDir, "tracking-rejected.jsonl"), true).use { stream ->
            stream.write("$entry\n".toByteArray())
            stream.fd.sync()
        }
        true
    }.getOrDefault(false)
}

// A conflict is permanent when the server says it is not retryable or the event is at least five minutes old.
fun gpsConflictIsPermanent(raw: String, response: String?, nowMs: Long = System.currentTimeMillis()): Boolean =
    response?.substringAfter("retryable", "")?.substringAfter(':', "")?.trimStart()?.startsWith("false") == true ||
        runCatching {
            // The time is found by text search: after the first recordedAt, its colon, spaces and
            // quote, up to the next quote.
            val recordedAt = raw.substringAfter("recordedAt", "").substringAfter(':', "").trimStart(' ', '"').substringBefore('"', "")
            // An event recorded six minutes ago gives 360000 ms, at least 300000, so it counts as
            // permanent; an unparsable time gives false.
            nowMs - Instant.parse(recordedAt).toEpochMilli() >= 5L * 60_000L
        }.getOrDefault(false)

// Every non-blank line stays in file order; flush archives a line that does not parse.
fun recoverGpsQueueLines(text: String): List<String> = text.lines().filter { it.isNotBlank() }
