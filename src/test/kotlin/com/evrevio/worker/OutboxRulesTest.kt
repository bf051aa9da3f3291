/*
 * Exercises four local queues on the phone against a stub API server under Robolectric: status
 * confirmations, shift boundaries, quick service jobs and the GPS queue. Each test enqueues
 * through the queue's object, then drives flush or upload. The network is either a lambda or a
 * WorkerApi logged in as ANNA. The test then checks pending counts, the queue files in filesDir
 * and the stub server's state for the worker. setUp must call setUpPhone before startServer and
 * the login, because the session and every queue live on the shared app context.
 */
package com.evrevio.worker

import android.location.Location
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.WorkerApiServer

/** Order, ownership and retry rules of the phone's queues. */
@RunWith(RobolectricTestRunner::class)
class OutboxRulesTest {
    /**
     * A new stub server is started for each test. Its state(ANNA) shows what the server actually
     * accepted.
     */
    private lateinit var server: WorkerApiServer
    private lateinit var api: WorkerApi

    @Before fun setUp() {
        setUpPhone()
        server = startServer()
        // The login's response is not checked here; the later uploads that succeed are what show
        // it worked.
        api = WorkerApi(SecureSession(app)).also { it.login(ANNA, ANNA_PASSWORD) }
    }
    /**
     * Each test starts its own server, so the one from the previous test is stopped here.
     */
    @After fun tearDown() = server.stop()

    /**
     * Builds a status confirmation with expectedVersion 1 by default; passing 7 makes the stub
     * answer with a stale-version conflict.
     */
    private fun status(eventId: String, version: Long = 1) =
        JSONObject().put("assignmentId", "as-1").put("eventId", eventId).put("status", "in_progress").put("expectedVersion", version)

    @Test fun confirmationsGoInOrderStopAtTheFirstFailureAndKeepConflicts() {
        listOf("e1", "e2", "e3").forEach { ConfirmationOutbox.enqueue(app, status(it)) }
        val sent = mutableListOf<String>()
        // The lambda records each event and reports failure only for e2. flush returns false and
        // stops there, so e3 is never offered, sent ends at e2, and e2 and e3 stay queued.
        assertFalse(ConfirmationOutbox.flush(app) { sent += it.getString("eventId"); it.getString("eventId") != "e2" })
        assertEquals(listOf("e1", "e2"), sent)
        assertEquals(2, ConfirmationOutbox.pending(app))
        // A sender that accepts everything drains both remaining events, so flush reports true.
        assertTrue(ConfirmationOutbox.flush(app) { true })
        // A stale version is a 409: the event stays for reconciliation.
        ConfirmationOutbox.enqueue(app, status("e4", version = 7))
        // uploadWith goes through the real API. The conflict makes it return false without
        // removing the event.
        assertFalse(ConfirmationOutbox.uploadWith(app, api))
        assertEquals(1, ConfirmationOutbox.pending(app))
        // statusPayload keeps only eventId, status and expectedVersion; assignmentId from the
        // queued item is not part of it.
        assertEquals(setOf("eventId", "status", "expectedVersion"), ConfirmationOutbox.statusPayload(status("e5")).keys().asSequence().toSet())
    }

    /**
     * The id defaults to the kind, so "start" is both this event's eventId and the name that
     * attachFix is given later.
     */
    private fun boundary(kind: String, at: Instant, id: String = kind) =
        JSONObject().put("eventId", id).put("kind", kind).put("occurredAt", at.toString())

    /**
     * Accuracy is 10 m unless given. The fix time is what attachFix compares with the event's
     * occurredAt.
     */
    private fun location(at: Instant, accuracy: Float = 10f) = Location("gps").apply {
        latitude = 51.2; longitude = 22.5; this.accuracy = accuracy; time = at.toEpochMilli()
    }

    @Test fun shiftBoundariesRestoreLocalStateAttachFixesAndNeedTheServersReceipt() {
        // The start is ten minutes back, so fixes at +30 s and +200 s are still in the past.
        val start = Instant.now().minusSeconds(600)
        ShiftBoundaryOutbox.enqueue(app, boundary("start", start))
        // Queued events alone never make a state; with a cached one, the newest event decides.
        assertNull(ShiftBoundaryOutbox.restoreState(app))
        // The cached state says off shift with no start. The queued start event turns it into on
        // shift since start, and the third field is kept as cached.
        ShiftBoundaryOutbox.saveState(app, ShiftBoundaryOutbox.LocalState(false, null, "every_5_min"))
        assertEquals(ShiftBoundaryOutbox.LocalState(true, start, "every_5_min"), ShiftBoundaryOutbox.restoreState(app))
        // Fixes coarser than 200 m or over three minutes from the event are dropped.
        ShiftBoundaryOutbox.attachFix(app, "start", location(start, accuracy = 250f))
        // 200 s after the event is beyond three minutes (180 s), so this fix is dropped as well.
        ShiftBoundaryOutbox.attachFix(app, "start", location(start.plusSeconds(200)))
        assertFalse(File(app.filesDir, "shift-boundaries.jsonl").readText().contains("\"fix\""))
        // This fix is 30 s after the event with 10 m accuracy, inside both limits, so it is
        // written into the queued line.
        ShiftBoundaryOutbox.attachFix(app, "start", location(start.plusSeconds(30)))
        assertTrue(File(app.filesDir, "shift-boundaries.jsonl").readText().contains("\"fix\""))
        // An answer without the session id is no receipt: the event stays queued.
        assertFalse(ShiftBoundaryOutbox.flush(app) { ApiResponse(200, "{}") })
        assertEquals(1, ShiftBoundaryOutbox.pending(app))
        // The stub server's answer carries the session id, so the queue empties.
        assertTrue(ShiftBoundaryOutbox.uploadWith(app, api))
        assertEquals(0, ShiftBoundaryOutbox.pending(app))
        // The attached fix became the session's start location; a late fix for an event that left
        // the queue goes the same way through its receipt.
        ShiftBoundaryOutbox.enqueue(app, boundary("stop", Instant.now().minusSeconds(60)))
        assertTrue(ShiftBoundaryOutbox.uploadWith(app, api))
        // The two GPS items are the start and stop locations. Sending them gives the server
        // session both a start and an end entry.
        ShiftBoundaryOutbox.attachFix(app, "stop", location(Instant.now().minusSeconds(50)))
        assertEquals(2, GpsQueue.pending(app))
        assertTrue(GpsQueue.flush(app, api))
        val locations = server.state(ANNA).getJSONArray("sessions").getJSONObject(0).getJSONObject("locations")
        assertEquals(setOf("start", "end"), locations.keys().asSequence().toSet())
    }

    /**
     * A quick-job start with a missing-photo reason instead of a photo. The eventId is built from
     * the jobId.
     */
    private fun serviceStart(jobId: String, at: Instant = Instant.now()) = JSONObject().put("jobId", jobId).put("eventId", "ev-$jobId")
        .put("kind", "start").put("occurredAt", at.toString()).put("serviceType", "Koszenie").put("objectName", "Park")
        .put("missingPhotoReason", "Brak aparatu")

    @Test fun quickJobsBelongToOneWorkerAndGoInOrder() {
        // The store is not bound yet, so binding it to w-101 succeeds.
        assertTrue(ServiceJobOutbox.bind(app, "w-101"))
        assertTrue(ServiceJobOutbox.saveEvent(app, serviceStart("sj-1")))
        // One active job; a finish must name it; points before the start are dropped.
        assertFalse(ServiceJobOutbox.saveEvent(app, serviceStart("sj-2")))
        // Refused, because this finish names sj-2, which is not the active job.
        assertFalse(ServiceJobOutbox.saveEvent(app, JSONObject().put("jobId", "sj-2").put("eventId", "f").put("kind", "finish").put("occurredAt", Instant.now().toString())))
        // The point was recorded an hour ago, before sj-1 started, so it is dropped and only the
        // start remains pending.
        ServiceJobOutbox.point(app, JSONObject().put("recordedAt", Instant.now().minusSeconds(3600).toString()))
        assertEquals(1, ServiceJobOutbox.pending(app))
        // Another worker can't take the phone while this one's job is open.
        assertFalse(ServiceJobOutbox.bind(app, "w-102"))
        // Server rows don't overwrite a queue not yet sent.
        ServiceJobOutbox.acceptRemote(app, org.json.JSONArray())
        assertEquals("sj-1", ServiceJobOutbox.active(app)!!.getString("id"))
        // A head held for its GPS fix blocks the queue until the fix is attached or given up.
        ServiceJobOutbox.saveEvent(app, JSONObject().put("jobId", "sj-1").put("eventId", "fin").put("kind", "finish")
            .put("occurredAt", Instant.now().toString()).put("missingPhotoReason", "Brak aparatu").put("_fixPendingUntil", System.currentTimeMillis() + 60_000))
        // The start goes out; the held finish then heads the queue and stops the upload, leaving
        // one item.
        assertFalse(ServiceJobOutbox.upload(app, api))
        assertEquals(1, ServiceJobOutbox.pending(app))
        // The fix is matched by eventId "fin", which releases the finish.
        ServiceJobOutbox.attachFix(app, "fin", JSONObject().put("latitude", 51.2).put("longitude", 22.5))
        assertTrue(ServiceJobOutbox.upload(app, api))
        assertFalse(server.state(ANNA).getJSONArray("serviceJobs").getJSONObject(0).isNull("ended_at"))
        // A store bound to another identity is hidden, and uploads only for the worker the server names.
        SecureSession(app).save(SecureSession(app).load()!!, "org-7:w-102")
        assertFalse(ServiceJobOutbox.belongsToSession(app))
        assertTrue(ServiceJobOutbox.items(app).isEmpty())
        // No job is open any more, so the store can be rebound to w-102.
        assertTrue(ServiceJobOutbox.bind(app, "w-102"))
        ServiceJobOutbox.saveEvent(app, serviceStart("sj-3"))
        // The server knows this session as ANNA, not w-102. The upload is refused, sj-3 stays
        // queued, and the server still holds only the one job.
        assertFalse(ServiceJobOutbox.upload(app, api))
        assertEquals(1, ServiceJobOutbox.pending(app))
        assertEquals(1, server.state(ANNA).getJSONArray("serviceJobs").length())
    }

    @Test fun gpsQueueSendsInOrderArchivesRejectsAndKeepsWhatTheServerDidNotTake() {
        val point = JSONObject().put("latitude", 51.2).put("longitude", 22.5).put("accuracyM", 9).put("recordedAt", Instant.now().toString())
        GpsQueue.append(app, point)
        // A line that is not JSON is written straight into the queue file.
        File(app.filesDir, "tracking-queue.jsonl").appendText("{broken\n")
        // A shift location for a session the server does not know.
        GpsQueue.append(app, JSONObject().put("eventType", "shift_location").put("sessionId", "nope").put("kind", "start"))
        // The same line again gets the same derived eventId: the server's 409 is permanent.
        GpsQueue.append(app, point)
        // While the server is unavailable, flush fails and all four lines stay queued.
        server.unavailable = true
        assertFalse(GpsQueue.flush(app, api))
        assertEquals(4, GpsQueue.pending(app))
        server.unavailable = false
        assertTrue(GpsQueue.flush(app, api))
        assertEquals(0, GpsQueue.pending(app))
        // Only the first copy of the point is stored. The broken line and the unknown session each
        // get 400, and the duplicate gets 409. Each is archived with its status, in queue order.
        assertEquals(1, server.state(ANNA).getJSONArray("points").length())
        val rejected = File(app.filesDir, "tracking-rejected.jsonl").readLines().map { JSONObject(it).getInt("httpStatus") }
        assertEquals(listOf(400, 400, 409), rejected)
    }
}
