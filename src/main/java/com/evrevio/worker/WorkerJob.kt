/*
 * Builds assignment records from JSON items and provides display helpers for worker status and
 * elapsed time. The constructor reads each field through the string and instant extensions, so
 * missing or null values become empty strings and unparseable timestamps become null.
 */
package com.evrevio.worker

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

data class WorkerJob(
    val assignmentId: String,
    val jobId: String,
    val title: String,
    val status: String,
    val site: String,
    val address: String,
    val starts: Instant?,
    val ends: Instant?,
    val notes: String,
    val assignmentNotes: String,
    val workerStatus: String,
    val version: Long,
    val accepted: Boolean = false,
) {
    /**
     * Blank titles and worker statuses get defaults, and absent version or accepted keys read as 0
     * and false.
     */
    constructor(item: JSONObject) : this(
        assignmentId = item.string("assignment_id"),
        jobId = item.string("id"),
        title = item.string("title").ifBlank { "Zlecenie" },
        status = item.string("status"),
        site = item.string("site_name"),
        address = item.string("site_address"),
        starts = item.string("starts_at").instant(),
        ends = item.string("ends_at").instant(),
        notes = item.string("job_notes"),
        assignmentNotes = item.string("assignment_notes"),
        workerStatus = item.string("worker_status").ifBlank { "planned" },
        version = item.optLong("worker_status_version"),
        accepted = item.optBoolean("worker_accepted"),
    )

    /**
     * Either the job or the worker status being completed counts as finished.
     */
    val finished: Boolean
        get() = status == "completed" || workerStatus == "completed"

    fun day(zone: ZoneId): LocalDate? = starts?.atZone(zone)?.toLocalDate()
}

// optString yields the literal "null" for JSON nulls; treat that as empty.
internal fun JSONObject.string(key: String) =
    optString(key).takeUnless { it == "null" }.orEmpty()

/**
 * Any parse failure, including an empty string, gives null rather than throwing.
 */
internal fun String.instant() = runCatching { Instant.parse(this) }.getOrNull()

/**
 * Any unlisted value, including the planned default, maps to the not-started label.
 */
internal fun workerStatusLabel(status: String) = when (status) {
    "active", "in_progress" -> "W trakcie"
    "completed" -> "Wykonane"
    "partial" -> "Częściowo wykonane"
    "not_done" -> "Niewykonane"
    else -> "Do rozpoczęcia"
}

internal fun formatElapsed(working: Boolean, started: Instant?, now: Instant): String {
    val seconds = if (working) {
        // Working without a known start time shows a placeholder instead of a duration.
        if (started == null) return "––:––:––"
        // A start later than now clamps to zero instead of showing a negative time.
        Duration.between(started, now).seconds.coerceAtLeast(0)
    } else 0L
    // Hours are not wrapped at 24, so 3725 seconds gives 01:02:05 and 90000 seconds gives
    // 25:00:00.
    return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}
