/*
 * Checks that queued data reaches the server without a screen doing it. The first test fills every
 * outbox directly, runs the one-off jobs by name through the test driver and compares the server's
 * stored state. The second test drives a real shift start, then builds the tracking service from
 * its start intent and feeds it fixes under a shifted clock.
 */
package com.evrevio.worker

import android.app.Application
import androidx.work.WorkInfo
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.WorkerApiServer

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private lateinit var server: WorkerApiServer

    @Before fun setUp() { setUpPhone(); server = startServer() }
    /**
     * closeActivities matters here: the tracking test launches a screen, and a leftover entry in
     * launched would make recordOnServer in a later test skip its own login.
     */
    @After fun tearDown() { closeActivities(); server.stop() }

    @Test fun workersDeliverQueuedConfirmationsQuickJobsBoundariesAndGps() {
        // A direct login with no screen, so the jobs below find a stored session.
        WorkerApi(SecureSession(app)).login(ANNA, ANNA_PASSWORD)
        ServiceJobOutbox.bind(app, "w-101")
        val now = Instant.now().toString()
        ConfirmationOutbox.enqueue(app, JSONObject().put("assignmentId", "as-1").put("eventId", UUID.randomUUID().toString())
            .put("status", "in_progress").put("expectedVersion", 1).put("accept", true))
        ServiceJobOutbox.saveEvent(app, JSONObject().put("jobId", "sj-1").put("eventId", UUID.randomUUID().toString()).put("kind", "start")
            .put("occurredAt", now).put("serviceType", "Koszenie").put("objectName", "Park").put("missingPhotoReason", "Brak aparatu"))
        ShiftBoundaryOutbox.enqueue(app, JSONObject().put("eventId", UUID.randomUUID().toString()).put("kind", "start").put("occurredAt", now).put("timeMode", "standard"))
        GpsQueue.append(app, JSONObject().put("latitude", 51.25).put("longitude", 22.57).put("accuracyM", 8).put("recordedAt", now))
        // runWork throws unless work exists under its name, so the enqueue calls above must have
        // scheduled the confirmation and boundary jobs; only the GPS job is scheduled by hand.
        PendingGpsWorker.schedule(app)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("evrevio-confirmations-now"))
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("evrevio-shift-boundaries-now"))
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("evrevio-pending-gps-now"))
        val state = server.state(ANNA)
        // Index 0 assumes as-1 is the first job row of the seed.
        assertEquals(true, state.getJSONArray("jobs").getJSONObject(0).getBoolean("worker_accepted"))
        assertEquals("Park", state.getJSONArray("serviceJobs").getJSONObject(0).getString("object_name"))
        assertEquals(1, state.getJSONArray("sessions").length())
        assertEquals(1, state.getJSONArray("points").length())
        assertEquals(0, ConfirmationOutbox.pending(app) + ServiceJobOutbox.pending(app) + ShiftBoundaryOutbox.pending(app) + GpsQueue.pending(app))
    }

    @Test fun trackingServiceRecordsPointsAndTheShiftLocationDuringAShift() {
        val activity = logIn()
        grantLocation()
        activity.click("Rozpocznij pracę")
        deliverFix(fix(51.2465, 22.5684))
        waitUntil("the start on the server") { server.state(ANNA).getJSONArray("sessions").length() == 1 }
        // nextStartedService pops one recorded start per call and gives null at the end, which
        // ends the sequence. last keeps the newest start that carries an access token.
        val start = generateSequence { shadowOf(app as Application).nextStartedService }.last { it.hasExtra(TrackingService.EXTRA_ACCESS_TOKEN) }
        assertEquals("every_5_min", start.getStringExtra(TrackingService.EXTRA_MODE))
        // Robolectric only records startService, so the service is created and started by hand
        // with that intent.
        val service = Robolectric.buildService(TrackingService::class.java, start).create().startCommand(0, 1)
        assertEquals(true, TrackingService.isRecording())
        // The next fix comes at the service's five-minute interval.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        deliverFix(fix(51.2470, 22.5690))
        // Two entries: the shift's start location from the first fix and the point from this one.
        waitUntil("the point and the start location queued") { GpsQueue.pending(app) == 2 }
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("evrevio-pending-gps-now"))
        val session = server.state(ANNA).getJSONArray("sessions").getJSONObject(0)
        assertEquals(51.2465, session.getJSONObject("locations").getJSONObject("start").getDouble("latitude"), 1e-6)
        // The first point is the second fix, so the start fix went to the session's locations
        // instead.
        assertEquals(51.2470, server.state(ANNA).getJSONArray("points").getJSONObject(0).getDouble("latitude"), 1e-6)
        service.destroy()
        assertEquals(false, TrackingService.isRecording())
    }
}
