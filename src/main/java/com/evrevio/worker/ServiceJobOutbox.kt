/*
 * Keeps one JSON store in app files that holds the bound worker and identity, the open job, the
 * job rows shown locally and a first-in-first-out queue of pending HTTP requests. Callers bind the
 * store to a worker and session identity first. After that, saveEvent, attachFix and point change
 * the queue and schedule ServiceJobSyncWorker, whose upload posts entries in order and drops each
 * one after a 2xx reply. acceptRemote takes server rows only while the queue is empty. Every store
 * change holds lock, while upload holds uploadLock for a whole run and takes lock only briefly
 * around each store access, so network calls do not block local writes.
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
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit

object ServiceJobOutbox {
    private val lock = Any()
    /**
     * Held for a whole upload run, so two upload calls in this process never post the same queue
     * head at once.
     */
    private val uploadLock = Any()

    private fun file(c: Context) = File(c.filesDir, "service-jobs.json")
    /**
     * A missing file reads as an empty store with no owner, while a file holding invalid JSON
     * makes the JSONObject constructor throw.
     */
    private fun read(c: Context) = if (file(c).exists()) JSONObject(file(c).readText()) else JSONObject().put("pending", JSONArray()).put("items", JSONArray())
    // Writes to a temporary file and renames it over the store, so a failed write leaves the old data intact.
    private fun write(c: Context, data: JSONObject) = try {
        File(c.filesDir, "service-jobs.tmp").also {
            FileOutputStream(it).use { stream -> stream.write(data.toString().toByteArray()); stream.fd.sync() }
            // check throws when the rename fails, and the catch turns that into false.
            check(it.renameTo(file(c)))
        }
        true
    } catch (e: Exception) {
        false
    }
    // An unbound store belongs to anyone; a bound one only to the session with the stored identity.
    private fun owns(c: Context, data: JSONObject): Boolean {
        val identity = data.optString("identity")
        // An owned store with a blank identity matches no session, because the identity must be
        // non-blank.
        return data.optString("owner").isBlank() || identity.isNotBlank() && identity == SecureSession(c).identity()
    }

    fun belongsToSession(c: Context): Boolean = synchronized(lock) { owns(c, read(c)) }

    fun active(c: Context): JSONObject? = synchronized(lock) {
        val data = read(c)
        if (!owns(c, data)) return null
        data.optJSONObject("active")
    }
    /**
     * Counts queued entries without checking who owns the store.
     */
    fun pending(c: Context): Int = synchronized(lock) { read(c).optJSONArray("pending")?.length() ?: 0 }
    fun error(c: Context): String? = synchronized(lock) {
        val data = read(c)
        if (!owns(c, data)) return null
        data.optString("error").takeIf { it.isNotBlank() }
    }
    fun items(c: Context): List<JSONObject> = synchronized(lock) {
        val data = read(c)
        if (!owns(c, data)) return emptyList()
        (data.optJSONArray("items") ?: JSONArray()).let { rows -> (0 until rows.length()).mapNotNull { rows.optJSONObject(it) } }
    }

    fun bind(c: Context, worker: String): Boolean = synchronized(lock) {
        // With no signed-in identity or a blank worker, this returns false and leaves the store
        // untouched.
        val identity = SecureSession(c).identity() ?: return false
        if (worker.isBlank()) return false
        val data = read(c)
        val previous = data.optString("owner")
        // Refuse to switch owners while another owner's job or queued uploads are still open.
        if (previous.isNotBlank() && (previous != worker || data.optString("identity") != identity)) {
            if (data.optJSONObject("active") != null || (data.optJSONArray("pending")?.length() ?: 0) > 0) return false
        }
        // A change of worker or identity clears the open job and the rows but keeps pending;
        // rebinding the same pair only clears the error.
        if (previous != worker || data.optString("identity") != identity) { data.remove("active"); data.put("items", JSONArray()) }
        data.put("owner", worker).put("identity", identity).remove("error")
        write(c, data)
    }

    fun acceptRemote(c: Context, rows: JSONArray): Boolean = synchronized(lock) {
        val data = read(c)
        if (!owns(c, data)) return false
        // While local changes are still queued, server rows are ignored but the call reports
        // success, so queued edits are not overwritten.
        if ((data.optJSONArray("pending")?.length() ?: 0) > 0) return true
        data.put("items", rows)
        // The first row whose ended_at is missing or null becomes the open job; rows [ended A,
        // open B, open C] make B active.
        val open = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.firstOrNull { it.isNull("ended_at") }
        if (open == null) data.remove("active") else data.put("active", open)
        write(c, data)
    }

    fun saveEvent(c: Context, event: JSONObject): Boolean = synchronized(lock) {
        val data = read(c)
        // Events need a bound owner, not just an unbound store.
        if (!owns(c, data) || data.optString("owner").isBlank()) return false
        val start = event.optString("kind") == "start"
        val active = data.optJSONObject("active")
        // A start needs no open job, and an end needs its jobId to match the open job; ending job
        // 7 while job 9 is open returns false and writes nothing.
        if (start && active != null || !start && active?.optString("id") != event.optString("jobId")) return false
        // getString throws when a required event field is missing; an end copies the open job
        // through a string round trip before stamping ended_at.
        val row = if (start) JSONObject().put("id", event.getString("jobId")).put("object_name", event.getString("objectName")).put("service_type", event.getString("serviceType")).put("started_at", event.getString("occurredAt")).put("ended_at", JSONObject.NULL)
        else JSONObject(checkNotNull(active).toString()).put("ended_at", event.getString("occurredAt"))
        if (start) data.put("active", row) else data.remove("active")
        // The new or ended row goes first, and any older row with the same id is dropped, so rows
        // stay unique by id with the latest first.
        val next = JSONArray().put(row)
        val current = data.optJSONArray("items") ?: JSONArray()
        for (i in 0 until current.length()) current.optJSONObject(i)?.takeIf { it.optString("id") != row.optString("id") }?.let(next::put)
        data.put("items", next)
        val queue = data.optJSONArray("pending") ?: JSONArray()
        // The eventId becomes the queueId, which lets attachFix find this entry later.
        queue.put(JSONObject().put("queueId", event.getString("eventId")).put("path", "/api/v2/service-jobs/events").put("payload", event))
        data.put("pending", queue).remove("error")
        write(c, data).also { if (it) schedule(c) }
    }

    fun attachFix(c: Context, eventId: String, fix: JSONObject?): Boolean = synchronized(lock) {
        val data = read(c)
        if (!owns(c, data)) return false
        val queue = data.optJSONArray("pending") ?: JSONArray()
        // An entry that is no longer queued, for example one already uploaded, counts as success.
        val row = (0 until queue.length()).mapNotNull { queue.optJSONObject(it) }.firstOrNull { it.optString("queueId") == eventId } ?: return true
        // This edits the queued row in place. Removing _fixPendingUntil releases upload's hold on
        // the entry, and a null fix releases it without adding a fix.
        row.getJSONObject("payload").let { payload -> payload.remove("_fixPendingUntil"); fix?.let { payload.put("fix", it) } }
        write(c, data).also { if (it) schedule(c) }
    }

    fun point(c: Context, point: JSONObject): Boolean = synchronized(lock) {
        val data = read(c)
        if (!owns(c, data)) return false
        // Points outside an open job, with an unparsable recordedAt or from before the job
        // started, are dropped but reported as handled.
        val active = data.optJSONObject("active") ?: return true
        val recorded = runCatching { Instant.parse(point.getString("recordedAt")) }.getOrNull() ?: return true
        if (recorded < Instant.parse(active.getString("started_at"))) return true
        val queue = data.optJSONArray("pending") ?: JSONArray()
        // Points have no event id, so each one gets a random queueId and its own request.
        queue.put(JSONObject().put("queueId", UUID.randomUUID().toString()).put("path", "/api/v2/service-jobs/${active.getString("id")}/points").put("payload", JSONObject().put("points", JSONArray().put(point))))
        data.put("pending", queue)
        write(c, data).also { if (it) schedule(c) }
    }

    // Sends queued requests in order; only uploads while the server session matches the stored owner.
    fun upload(c: Context, api: WorkerApi): Boolean = synchronized(uploadLock) {
        if (!belongsToSession(c)) return false
        // An empty queue counts as success.
        if (pending(c) == 0) return true
        val session = api.request("GET", "/api/v2/tracking/me")
        val owner = synchronized(lock) { read(c).optString("owner") }
        // Nothing is posted unless the server's current worker_id equals the stored owner.
        if (session.code != 200 || session.json()?.optString("worker_id") != owner) return false
        // A run handles at most 1000 entries. Reaching the cap returns false, so the worker
        // retries for the rest.
        repeat(1000) {
            // The head is re-read each round, so entries added during the run are sent in it too;
            // an empty queue ends with success.
            val item = synchronized(lock) { read(c).optJSONArray("pending")?.optJSONObject(0) } ?: return true
            val payload = JSONObject(item.getJSONObject("payload").toString())
            // A head still waiting for its fix halts the whole queue, so the entries behind it
            // keep their order.
            if (payload.optLong("_fixPendingUntil", 0) > System.currentTimeMillis()) return false
            // The marker is stripped only from the copy that is sent.
            payload.remove("_fixPendingUntil")
            val response = api.request("POST", item.getString("path"), payload)
            // On a non-2xx reply, the server's error text or a fallback message is stored and the
            // head stays queued for the next run.
            if (response.code !in 200 until 300) { synchronized(lock) { val data = read(c); data.put("error", response.json()?.optString("error").takeUnless { it.isNullOrBlank() } ?: "Zlecenie zapisane na telefonie. Oczekuje na synchronizację."); write(c, data) }; return false }
            val removed = synchronized(lock) {
                val data = read(c)
                val queue = data.optJSONArray("pending") ?: JSONArray()
                // The head is removed only if it is still the entry just sent.
                if (queue.optJSONObject(0)?.optString("queueId") != item.optString("queueId")) return@synchronized false
                val next = JSONArray(); for (i in 1 until queue.length()) next.put(queue.get(i))
                data.put("pending", next).remove("error")
                write(c, data)
            }
            // A failed removal write also stops the run, so the entry is sent again next time.
            if (!removed) return false
        }
        false
    }
    fun schedule(c: Context) {
        val manager = WorkManager.getInstance(c)
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // KEEP leaves an already queued one-time request in place, so repeated calls do not stack
        // runs.
        manager.enqueueUniqueWork("evrevio-service-jobs-now", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<ServiceJobSyncWorker>().setConstraints(constraints).build())
        // The periodic request retries every 15 minutes with network, and KEEP does not restart an
        // existing schedule.
        manager.enqueueUniquePeriodicWork("evrevio-service-jobs", ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<ServiceJobSyncWorker>(15, TimeUnit.MINUTES).setConstraints(constraints).build())
    }
}
