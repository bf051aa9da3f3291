@file:JvmName("WorkerJobKt")

package com.evrevio.worker

import java.time.Duration
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

// optString yields the literal "null" for JSON nulls; treat that as empty.
internal fun JSONObject.string(key: String) =
    optString(key).takeUnless { it == "null" }.orEmpty()

/**
 * Empty or malformed text yields null instead of throwing.
 */
internal fun String.instant() = runCatching { Instant.parse(this) }.getOrNull()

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
        // A start later than now clamps to zero rather than showing a negative time.
        Duration.between(started, now).seconds.coerceAtLeast(0)
    } else 0L
    // Hours do not wrap at 24, so 90061 seconds gives 25:01:01.
    return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}
