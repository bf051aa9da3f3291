/*
 * Keeps shift start and stop events in an append-only JSON-lines file under the app's files
 * directory and replays them in order to the server, while caching the user's local shift state in
 * shared preferences. Callers add events with enqueue and may attach a nearby GPS fix with
 * attachFix, and uploads run through flush, normally via uploadWith. The queue file is read and
 * written only under lock. flush also holds uploadLock for its whole run and sends outside lock,
 * so appends are not blocked by network calls. After an upload the server's session id is kept as
 * a receipt, so a fix that arrives later can still go to ShiftLocationCapture.
 */
package com.evrevio.worker

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONObject

object ShiftBoundaryOutbox {
    data class LocalState(val working: Boolean, val started: Instant?, val mode: String)
    private const val NAME = "evrevio-shift-boundaries"
    /**
     * Guards every read and rewrite of the queue file, and attachFix also holds it while
     * consulting receipts.
     */
    private val lock = Any()
    /**
     * Held for a whole flush so two replays never send the same head event.
     */
    private val uploadLock = Any()
    private fun file(context: Context) = File(context.filesDir, "shift-boundaries.jsonl")
    private fun prefs(context: Context) = context.getSharedPreferences("evrevio-shift-local", Context.MODE_PRIVATE)
    private fun receipts(context: Context) = context.getSharedPreferences("evrevio-shift-receipts", Context.MODE_PRIVATE)

    /**
     * The "cached" flag tells restoreState that a state was really saved rather than read from
     * preference defaults, and commit writes synchronously and reports success.
     */
    fun saveState(context: Context, state: LocalState): Boolean = prefs(context).edit()
        .putBoolean("cached", true)
        .putBoolean("working", state.working)
        .putString("started", state.started?.toString())
        .putString("mode", state.mode)
        .commit()

    /**
     * Removing everything, including the "cached" flag, makes restoreState return null afterwards.
     */
    fun clearState(context: Context) { prefs(context).edit().clear().commit() }
    fun restoreState(context: Context): LocalState? {
        val p = prefs(context)
        val cached = if (!p.getBoolean("cached", false)) null else LocalState(
            p.getBoolean("working", false),
            p.getString("started", null)?.let { runCatching { Instant.parse(it) }.getOrNull() },
            p.getString("mode", "off") ?: "off",
        )
        // The last non-blank queued event wins over the cache, since it has not yet reached the
        // server; an unreadable file or last line counts as no event.
        val newest = synchronized(lock) {
            runCatching {
                file(context).takeIf { it.exists() }?.readLines()?.lastOrNull { it.isNotBlank() }?.let(::JSONObject)
            }.getOrNull()
        } ?: return cached
        // Reached only when an event is queued: without a saved state the queue alone is not used,
        // and null is returned.
        if (cached == null) return null
        // A queued start sets working, with its occurredAt as the start time (null if unparsable),
        // and a stop clears both; mode always comes from the cache, and any other kind keeps the
        // cache unchanged.
        return when (newest.optString("kind")) {
            "start" -> LocalState(
                true,
                runCatching { Instant.parse(newest.getString("occurredAt")) }.getOrNull(),
                cached.mode,
            )
            "stop" -> LocalState(false, null, cached.mode)
            else -> cached
        }
    }

    fun enqueue(context: Context, event: JSONObject): Boolean = synchronized(lock) {
        try {
            FileOutputStream(file(context), true).use { out ->
                out.write((event.toString() + "\n").toByteArray())
                // The fsync happens before success is reported, so the event survives a crash
                // right after enqueue returns.
                out.fd.sync()
            }
            // The event is stored; a scheduling failure does not undo that.
            runCatching { schedule(context) }
            true
        } catch (_: Exception) {
            false
        }
    }
    /**
     * Counts non-blank lines, matching how flush and attachFix skip blank rows.
     */
    fun pending(context: Context): Int = synchronized(lock) { file(context).takeIf { it.exists() }?.useLines { s -> s.count { it.isNotBlank() } } ?: 0 }

    /**
     * Callers must hold lock. The whole queue is written to a temp file and renamed over the
     * queue, so readers see either the old list or the new one; an empty list leaves an empty
     * file, which flush treats as an empty queue.
     */
    private fun writeQueue(context: Context, rows: List<String>): Boolean {
        val tmp = File(context.filesDir, "shift-boundaries.tmp")
        return try {
            FileOutputStream(tmp).use { out ->
                out.write((if (rows.isEmpty()) "" else rows.joinToString("\n", postfix = "\n")).toByteArray())
                out.fd.sync()
            }
            if (!tmp.renameTo(file(context))) { tmp.delete(); false } else true
        } catch (_: Exception) { tmp.delete(); false }
    }

    fun attachFix(context: Context, eventId: String, point: Location) {
        // Fixes with no accuracy, or with accuracy worse than 200 m, are dropped.
        if (!point.hasAccuracy() || point.accuracy > 200f) return
        synchronized(lock) {
            val rows = file(context).takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() } ?: emptyList()
            val index = rows.indexOfFirst { row -> runCatching { JSONObject(row).optString("eventId") == eventId }.getOrDefault(false) }
            // While the event is still queued, the fix is stored inside it and goes up with the
            // upload.
            if (index >= 0) {
                val event = runCatching { JSONObject(rows[index]) }.getOrNull() ?: return
                val occurred = runCatching { Instant.parse(event.getString("occurredAt")) }.getOrNull() ?: return
                // The fix must lie within 180,000 ms (3 minutes) of the event, so a fix taken 4
                // minutes after a start is ignored.
                if (abs(point.time - occurred.toEpochMilli()) > 180_000) return
                event.put("fix", JSONObject()
                    .put("latitude", point.latitude).put("longitude", point.longitude)
                    .put("accuracyM", point.accuracy.toDouble())
                    .put("recordedAt", Instant.ofEpochMilli(point.time).toString()))
                // The result of writeQueue is not checked; if it fails, the queue keeps its old
                // rows.
                val next = rows.toMutableList(); next[index] = event.toString(); writeQueue(context, next)
                return
            }
            // An event no longer in the queue was already uploaded, so its stored receipt supplies
            // the session id; with no receipt the fix is dropped.
            val receipt = receipts(context).getString(eventId, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
            queueGps(context, receipt, point)
        }
    }

    private fun queueGps(context: Context, receipt: JSONObject, point: Location): Boolean {
        val sessionId = receipt.optString("sessionId"); val kind = receipt.optString("kind")
        val occurred = runCatching { Instant.parse(receipt.optString("occurredAt")) }.getOrNull()
        // All three conditions must hold, and a stop is passed to ShiftLocationCapture as "end".
        return sessionId.isNotBlank() && kind in listOf("start", "stop") && occurred != null &&
            ShiftLocationCapture.queue(context, sessionId, if (kind == "start") "start" else "end", occurred, point)
    }

    private fun receiptFor(event: JSONObject, body: JSONObject): JSONObject? {
        val sessionId = body.optString("id")
        // The response's "id" becomes the session id; a blank one gives no receipt, and flush then
        // stops.
        return if (sessionId.isBlank()) null else JSONObject()
            .put("sessionId", sessionId).put("kind", event.optString("kind"))
            .put("occurredAt", event.optString("occurredAt"))
    }

    private fun saveReceipt(context: Context, eventId: String, receipt: JSONObject): Boolean {
        val p = receipts(context)
        val edit = p.edit().putString(eventId, receipt.toString())
        val keys = p.all
        // The count is read before this put, so with 85 stored keys, 5 other keys are removed and
        // the new one is added, leaving 81.
        if (keys.size > 80) keys.keys.filter { it != eventId }.take(keys.size - 80).forEach(edit::remove)
        return edit.commit()
    }

    /** Ordered queue replay.  A successful response's receipt and its GPS record are
     *  both stored before the event leaves the queue. */
    fun flush(context: Context, send: (JSONObject) -> ApiResponse): Boolean = synchronized(uploadLock) {
        // One flush handles at most 500 events, and reaching that cap returns false even though
        // each upload succeeded.
        repeat(500) {
            // Only the head line is read under lock, and the lock is released before the network
            // call.
            val raw = synchronized(lock) { runCatching { file(context).takeIf { it.exists() }?.bufferedReader().use { reader -> reader?.lineSequence()?.firstOrNull { it.isNotBlank() } } }.getOrNull() } ?: return true
            // An unparsable head returns false and stays first, so later events wait behind it.
            val event = runCatching { JSONObject(raw) }.getOrNull() ?: return false
            val response = try { send(event) } catch (_: Exception) { return false }
            // Only 200 and 201 count as accepted; any other code, or a thrown send, keeps the
            // event queued for a later try.
            if (response.code != 200 && response.code != 201) return false
            val receipt = response.json()?.let { receiptFor(event, it) } ?: return false
            val eventId = event.optString("eventId")
            // The file is re-read because attachFix may have rewritten the head during send, and
            // the eventId check confirms the sent event is still first.
            val done = synchronized(lock) {
                val rows = file(context).readLines().filter { it.isNotBlank() }
                val head = rows.firstOrNull()?.let { runCatching { JSONObject(it) }.getOrNull() }
                // Steps run in order: save the receipt, queue GPS from any fix now on the head,
                // then drop the head; if any step fails, the event stays queued and is sent again.
                head?.optString("eventId") == eventId && saveReceipt(context, eventId, receipt) &&
                    (head.optJSONObject("fix")?.let { fix ->
                        val point = Location("evrevio-shift").apply {
                            latitude = fix.optDouble("latitude"); longitude = fix.optDouble("longitude")
                            accuracy = fix.optDouble("accuracyM").toFloat()
                            // A missing or unparsable recordedAt gives time 0.
                            time = runCatching { Instant.parse(fix.getString("recordedAt")).toEpochMilli() }.getOrDefault(0)
                        }
                        queueGps(context, receipt, point)
                    } ?: true) && writeQueue(context, rows.drop(1))
            }
            if (!done) return false
        }
        return false
    }

    fun uploadWith(context: Context, api: WorkerApi): Boolean {
        // Service-job uploads go first, and if they fail no boundary events are sent this round.
        if (!ServiceJobOutbox.upload(context, api)) return false
        // eventId, kind and occurredAt must be present, because getString throws otherwise; flush
        // catches that and returns false.
        return flush(context) { event -> api.request("POST", "/api/v2/time/boundary", JSONObject()
            .put("eventId", event.getString("eventId")).put("kind", event.getString("kind"))
            .put("occurredAt", event.getString("occurredAt"))
            .put("timeMode", event.optString("timeMode", "standard"))
            .also { body -> event.optJSONObject("fix")?.let { body.put("fix", it) } }) }
    }

    fun schedule(context: Context, retryNow: Boolean = false) {
        val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val manager = WorkManager.getInstance(context)
        // KEEP leaves an existing periodic schedule and its timing untouched.
        manager.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ShiftBoundarySyncWorker>(15, TimeUnit.MINUTES).setConstraints(network).build())
        // retryNow replaces a pending one-shot sync instead of keeping it.
        manager.enqueueUniqueWork(NAME + "-now", if (retryNow) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ShiftBoundarySyncWorker>().setConstraints(network).build())
    }
}
