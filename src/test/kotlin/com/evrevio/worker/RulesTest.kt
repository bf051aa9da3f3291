/*
 * Checks rules that need no Android host. These are which jobs each JobFilter shows and in what
 * order, and how one month of hours is parsed or refused. They also cover which update releases
 * are accepted, how a downloaded package is copied and verified, and when a GPS conflict counts as
 * final. Each test calls the rule directly with built objects or JSON, then compares the result or
 * asserts the exception it throws.
 */
package com.evrevio.worker

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on that need no Android host. */
class RulesTest {
    private val zone = ZoneId.of("Europe/Warsaw")
    private val day = LocalDate.of(2026, 3, 10)

    /**
     * Only the start time, status and worker vary. The two completed cases below show that DONE
     * takes a job when either status or worker is completed.
     */
    private fun job(id: String, starts: String?, status: String = "planned", worker: String = "planned") =
        WorkerJob(id, id, id, status, "", "", starts?.let(Instant::parse), null, "", "", worker, 1)

    @Test fun jobFilterSelectsAndOrders() {
        val jobs = listOf(
            job("late", "2026-03-10T14:00:00Z"), job("early", "2026-03-10T06:00:00Z"), job("undated", null),
            job("tomorrow", "2026-03-11T06:00:00Z"), job("doneToday", "2026-03-10T08:00:00Z", worker = "completed"),
            job("closedEarlier", "2026-03-09T08:00:00Z", status = "completed"),
        )
        // TODAY keeps only today's planned jobs, earliest first; tomorrow's, undated and completed
        // jobs drop out.
        assertEquals(listOf("early", "late"), JobFilter.TODAY.select(jobs, day, zone).map { it.jobId })
        // PLAN adds later and undated jobs, with dated ones by time and undated ones last.
        assertEquals(listOf("early", "late", "tomorrow", "undated"), JobFilter.PLAN.select(jobs, day, zone).map { it.jobId })
        // Both completed jobs are listed, the later one first.
        assertEquals(listOf("doneToday", "closedEarlier"), JobFilter.DONE.select(jobs, day, zone).map { it.jobId })
        // The day is the zone's: 23:30 UTC on the 10th is already the 11th in Warsaw.
        assertEquals(emptyList<WorkerJob>(), JobFilter.TODAY.select(listOf(job("night", "2026-03-10T23:30:00Z")), day, zone))
    }

    /**
     * One month with an open day and a closed day. The month and the open day's date can be
     * overridden to put data outside the requested month.
     */
    private fun hours(month: String = "2026-03", date: String = "2026-03-02") = JSONObject("""{"month":"$month","asOf":"2026-03-20T10:00:00Z",
        "activeStartedAt":null,"recordedMinutes":90,"creditedMinutes":80,"days":[
        {"date":"$date","from":"2026-03-02T07:00:00Z","to":null,"recordedMinutes":30,"creditedMinutes":30,"pauseMinutes":0,"open":true},
        {"date":"2026-03-05","from":"2026-03-05T07:00:00Z","to":"2026-03-05T08:00:00Z","recordedMinutes":60,"creditedMinutes":50,"pauseMinutes":5,"open":false}]}""")

    @Test fun hoursMonthParsesOnlyTheAskedMonth() {
        val month = WorkerHoursMonth.parse(hours(), YearMonth.of(2026, 3))
        // Days come back with the later day first.
        assertEquals(listOf(LocalDate.of(2026, 3, 5), LocalDate.of(2026, 3, 2)), month.days.map { it.date })
        assertNull(month.activeStartedAt)
        assertNull(month.days[1].to)
        // A different month, a day outside the month and null input all throw
        // IllegalArgumentException; a missing days array surfaces as the JSONException that
        // org.json throws.
        assertThrows(IllegalArgumentException::class.java) { WorkerHoursMonth.parse(hours(month = "2026-02"), YearMonth.of(2026, 3)) }
        assertThrows(IllegalArgumentException::class.java) { WorkerHoursMonth.parse(hours(date = "2026-04-01"), YearMonth.of(2026, 3)) }
        assertThrows(IllegalArgumentException::class.java) { WorkerHoursMonth.parse(null, YearMonth.of(2026, 3)) }
        assertThrows(JSONException::class.java) { WorkerHoursMonth.parse(hours().apply { remove("days") }, YearMonth.of(2026, 3)) }
    }

    /**
     * Sixty-four hex characters, the length of a SHA-256 hex digest. parse below is given this
     * same value as the app's own signer.
     */
    private val signer = "a".repeat(64)
    private val hash = "b".repeat(64)
    /**
     * A release that passes every check. change edits one field, so each refused case below breaks
     * exactly one rule.
     */
    private fun release(change: JSONObject.() -> Unit = {}) = JSONObject().put("versionCode", 16).put("channel", "production")
        .put("packageName", "com.evrevio.worker").put("signerSha256", signer).put("sha256", hash).put("versionName", "0.16")
        .put("sizeBytes", 1000).put("minSupportedVersion", 10).put("mandatory", false)
        .put("downloadUrl", "https://www.shiftdesk.example/api/v2/worker-updates/apk/com.evrevio.worker/$hash").apply(change)

    /**
     * The installed version is 15 in every call.
     */
    private fun parse(json: JSONObject) = WorkerUpdateRelease.parse(json, 15, signer, "com.evrevio.worker")

    @Test fun updateReleaseAcceptsOnlyANewerReleaseSignedLikeTheAppFromItsOrigin() {
        assertEquals(16L, parse(release())!!.version)
        // Each edit alone makes parse return null. The cases are: a version that is not newer, a
        // version beyond Int range, the wrong channel, package or signer, and an upper-case hash.
        // Also refused are a size of zero or one byte over 16 MiB, a minimum above 16, a blank
        // name and a URL on another host.
        val refused = listOf<JSONObject.() -> Unit>(
            { put("versionCode", 15) }, { put("versionCode", Int.MAX_VALUE + 1L) }, { put("channel", "beta") },
            { put("packageName", "com.other") }, { put("signerSha256", "c".repeat(64)) }, { put("sha256", "B".repeat(64)) },
            { put("sizeBytes", 0) }, { put("sizeBytes", 16L * 1024 * 1024 + 1) }, { put("minSupportedVersion", 17) },
            { put("versionName", " ") }, { put("downloadUrl", "https://evil.example/apk/com.evrevio.worker/$hash") },
        )
        refused.forEach { assertNull(parse(release(it))) }
        // A missing required field throws instead of returning null.
        assertThrows(JSONException::class.java) { parse(release { remove("mandatory") }) }
    }

    @Test fun copyVerifiedApkChecksLengthAndHash() {
        // The 70,000 bytes cycle through the values 0 to 250, so a short or misplaced copy changes
        // the digest.
        val apk = ByteArray(70_000) { (it % 251).toByte() }
        val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val out = ByteArrayOutputStream()
        var progress = 0L
        // The progress callback's last value equals the full length.
        copyVerifiedApk(ByteArrayInputStream(apk), out, apk.size.toLong(), digest) { progress = it }
        assertTrue(out.toByteArray().contentEquals(apk))
        assertEquals(apk.size.toLong(), progress)
        // Declaring one byte more than the stream holds fails.
        assertThrows(InvalidWorkerApk::class.java) { copyVerifiedApk(ByteArrayInputStream(apk), ByteArrayOutputStream(), apk.size + 1L, digest) }
        val longer = ByteArrayOutputStream()
        // Declaring a shorter length fails, and at most 40,000 bytes reached the output before the
        // failure.
        assertThrows(InvalidWorkerApk::class.java) { copyVerifiedApk(ByteArrayInputStream(apk), longer, 40_000, digest) }
        assertTrue(longer.size() <= 40_000)
        assertThrows(InvalidWorkerApk::class.java) { copyVerifiedApk(ByteArrayInputStream(apk), ByteArrayOutputStream(), apk.size.toLong(), "0".repeat(64)) }
    }

    @Test fun gpsConflictIsPermanentWhenNotRetryableOrFiveMinutesOld() {
        val now = Instant.parse("2026-03-10T12:05:00Z").toEpochMilli()
        val at = { time: String -> """{"eventId":"e","recordedAt":"$time"}""" }
        // With now at 12:05, retryable false makes a conflict only one minute old final.
        assertTrue(gpsConflictIsPermanent(at("2026-03-10T12:04:00Z"), """{"error":"x","retryable": false}""", now))
        assertFalse(gpsConflictIsPermanent(at("2026-03-10T12:04:00Z"), """{"retryable":true}""", now))
        // With no body, a point exactly five minutes old is final; one second younger is not.
        assertTrue(gpsConflictIsPermanent(at("2026-03-10T12:00:00Z"), null, now))
        assertFalse(gpsConflictIsPermanent(at("2026-03-10T12:00:01Z"), null, now))
        // With no recordedAt and an empty body, the conflict is not final.
        assertFalse(gpsConflictIsPermanent("""{"eventId":"e"}""", "", now))
    }
}
