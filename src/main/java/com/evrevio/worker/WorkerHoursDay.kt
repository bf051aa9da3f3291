/*
 * Holds one day of worker hours: a start, an optional end, minute totals and an open flag.
 */
package com.evrevio.worker

import java.time.Instant
import java.time.LocalDate

data class WorkerHoursDay(
    val date: LocalDate,
    val from: Instant,
    val to: Instant?,
    val recordedMinutes: Int,
    val creditedMinutes: Int,
    val pauseMinutes: Int,
    val open: Boolean,
)
