@file:JvmName("GpsQueueKt")

package com.evrevio.worker

import java.time.Instant

// A conflict is permanent when the server says it is not retryable or the event is at least five minutes old.
fun gpsConflictIsPermanent(raw: String, response: String?, nowMs: Long = System.currentTimeMillis()): Boolean =
    response?.substringAfter("retryable", "")?.substringAfter(':', "")?.trimStart()?.startsWith("false") == true ||
        runCatching {
            // Reads recordedAt as text; a missing or unparseable time counts as not permanent.
            // Recorded 12:00:00, checked 12:05:00 → permanent.
            val recordedAt = raw.substringAfter("recordedAt", "").substringAfter(':', "").trimStart(' ', '"').substringBefore('"', "")
            nowMs - Instant.parse(recordedAt).toEpochMilli() >= 5L * 60_000L
        }.getOrDefault(false)

// Every non-blank line stays in file order; flush archives a line that does not parse.
fun recoverGpsQueueLines(text: String): List<String> = text.lines().filter { it.isNotBlank() }
