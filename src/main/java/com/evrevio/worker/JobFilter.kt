/*
 * Splits jobs into tabs. TODAY keeps unfinished jobs on the given day in the zone, PLAN keeps all
 * unfinished jobs, and DONE keeps finished jobs newest first. The other two tabs sort by start,
 * with missing starts last.
 */
package com.evrevio.worker

import java.time.LocalDate
import java.time.ZoneId

enum class JobFilter(val label: String) {
    TODAY("Dzisiaj"),
    PLAN("Plan"),
    DONE("Zakończone");

    fun select(jobs: List<WorkerJob>, day: LocalDate, zone: ZoneId): List<WorkerJob> = jobs
        .filter { job ->
            when (this) {
                TODAY -> !job.finished && job.day(zone) == day
                PLAN -> !job.finished
                DONE -> job.finished
            }
        }
        .let { selected ->
            if (this == DONE) selected.sortedByDescending { job -> job.starts }
            else selected.sortedWith(compareBy(nullsLast()) { job -> job.starts })
        }
}
