/*
 * Tests WorkerApi's token handling and WorkerNotifications.sync against a stub server. The first
 * test follows one stored session through a missing token, an expired token, an offline server and
 * a server that no longer knows it. The second shows when sync displays events and reports them.
 * Robolectric's NotificationManager shadow shows what the phone displayed, and the server's
 * displayedOn lists show what it was told. server is nullable because a test may replace it, and
 * tearDown stops whichever one is current.
 */
package com.evrevio.worker

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WorkerApiServer

/** WorkerApi's refresh and retry, and the rules of the notification sync. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private var server: WorkerApiServer? = null

    @Before fun setUp() = setUpPhone()
    @After fun tearDown() { server?.stop() }

    @Test fun apiRefreshesOnceOnRejectionAndDropsARejectedSession() {
        // Access tokens last two seconds, so the sleep below outlives the first client's token.
        server = startServer { it.put("accessTokenSeconds", 2) }
        val session = SecureSession(app)
        // Before any login there is no session, so the answer is 401.
        assertEquals(401, WorkerApi(session).request("GET", "/api/v2/tracking/me").code)
        val api = WorkerApi(session)
        assertEquals(200, api.login(ANNA, ANNA_PASSWORD).code)
        // The stored session before any refresh, kept to compare after rotation.
        val cookie = session.load()
        // A new client has no token: it refreshes first, and the refresh cookie rotates.
        assertEquals(200, WorkerApi(session).request("GET", "/api/v2/tracking/me").code)
        assertNotEquals(cookie, session.load())
        // The first client's token expired: one refresh and one retry.
        Thread.sleep(2_100)
        assertEquals(200, api.request("GET", "/api/v2/tracking/me").code)
        // Offline keeps the session; a server that no longer knows it drops it.
        server!!.unavailable = true
        // -1 means no answer was received; the stored session survives.
        assertEquals(-1, WorkerApi(session).request("GET", "/api/v2/tracking/me").code)
        assertTrue(session.hasStoredSession())
        server!!.stop()
        // A fresh server has no record of the session, so the refresh fails and the stored session
        // is removed.
        server = startServer()
        assertEquals(401, WorkerApi(session).request("GET", "/api/v2/tracking/me").code)
        assertFalse(session.hasStoredSession())
    }

    /**
     * Notifications posted on the phone.
     */
    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size

    /**
     * How many of the server's notifications list at least one display.
     */
    private fun displayed() = server!!.state(ANNA).getJSONArray("notifications").let { rows ->
        (0 until rows.length()).count { rows.getJSONObject(it).getJSONArray("displayedOn").length() > 0 }
    }

    @Test fun notificationSyncShowsEventsOnlyDuringASettledShiftAndSendsAcknowledgementsFirst() {
        server = startServer()
        val api = WorkerApi(SecureSession(app)).apply { login(ANNA, ANNA_PASSWORD) }
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        WorkerNotifications.schedule(app)
        // No open work session: nothing is shown.
        assertTrue(WorkerNotifications.sync(app))
        assertEquals(0, shown())
        // A boundary waiting on the phone: the server's view may be stale, so nothing is shown.
        val boundary = { kind: String -> JSONObject().put("eventId", "$kind-${System.nanoTime()}").put("kind", kind).put("occurredAt", Instant.now().toString()) }
        api.request("POST", "/api/v2/time/boundary", boundary("start"))
        ShiftBoundaryOutbox.enqueue(app, boundary("stop"))
        assertTrue(WorkerNotifications.sync(app))
        assertEquals(0, shown() + displayed())
        // Sending the stop closes the session. The direct start then opens a new one with nothing
        // left queued.
        assertTrue(ShiftBoundaryOutbox.uploadWith(app, api))
        api.request("POST", "/api/v2/time/boundary", boundary("start"))
        // Blocked notifications are not reported as displayed.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // With notifications disabled, sync still succeeds but reports no display.
        notifications.setNotificationsEnabled(false)
        assertTrue(WorkerNotifications.sync(app))
        assertEquals(0, displayed())
        notifications.setNotificationsEnabled(true)
        // A non-positive id is ignored. Acknowledgements go out before display, so the events
        // shown come from a snapshot without the acknowledged one.
        WorkerNotifications.enqueueAcknowledgement(app, 0)
        // Only 502 is queued, and it is kept as a string.
        WorkerNotifications.enqueueAcknowledgement(app, 502)
        assertEquals(listOf("502"), WorkerNotifications.pendingAcks(app))
        // The ack queue empties, and one event is shown and reported. The acknowledged
        // notification, second on the server, is marked acknowledged and was never displayed.
        assertTrue(WorkerNotifications.sync(app))
        assertEquals(listOf<String>(), WorkerNotifications.pendingAcks(app))
        assertEquals(1, shown())
        assertEquals(1, displayed())
        val urgent = server!!.state(ANNA).getJSONArray("notifications").getJSONObject(1)
        assertTrue(urgent.getBoolean("acknowledged"))
        assertEquals(0, urgent.getJSONArray("displayedOn").length())
        // Offline asks for a retry; without a session there is nothing to do.
        server!!.unavailable = true
        // An ack queued while offline makes sync return false.
        WorkerNotifications.enqueueAcknowledgement(app, 501)
        assertFalse(WorkerNotifications.sync(app))
        // After clear, sync returns true even though the ack is still queued and the server is
        // down.
        SecureSession(app).clear()
        assertTrue(WorkerNotifications.sync(app))
    }
}
