/*
 * Tests job notifications end to end. After a shift starts, the one-off notification job shows two
 * notifications and reports them displayed. The urgent one's action queues an acknowledgement that
 * the next run sends, and the new-assignment action accepts the job through the open screen.
 */
package com.evrevio.worker

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WorkerApiServer

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private lateinit var server: WorkerApiServer

    @Before fun setUp() {
        setUpPhone()
        // Without this grant, posting notifications is denied on newer Android versions.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server = startServer()
    }
    @After fun tearDown() { closeActivities(); server.stop() }

    /**
     * Keyed by title, so two notifications with one title keep only the last; a notification
     * without a title throws on !!.
     */
    private fun shown(): Map<String, Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .associateBy { it.extras.getString(Notification.EXTRA_TITLE)!! }

    private fun event(id: Long): JSONObject = server.state(ANNA).getJSONArray("notifications").let { rows ->
        (0 until rows.length()).map(rows::getJSONObject).first { it.getLong("id") == id }
    }

    @Test fun jobNotificationsShownConfirmedAndAccepted() {
        val activity = logIn()
        activity.click("Rozpocznij pracę")
        waitUntil("the shift on the server") { server.state(ANNA).getJSONArray("sessions").length() == 1 }
        runWork("evrevio-job-notifications-once")
        waitUntil("two notifications") { shown().size == 2 }
        waitUntil("both reported as displayed") { event(501).getJSONArray("displayedOn").length() == 1 && event(502).getJSONArray("displayedOn").length() == 1 }
        val urgent = shown().getValue("Pilna zmiana")
        assertEquals("Potwierdzam", urgent.actions.single().title)
        // The worker taps "Potwierdzam": Android delivers the broadcast to NotificationAckReceiver.
        app.sendBroadcast(shadowOf(urgent.actions.single().actionIntent).savedIntent)
        idle()
        // The acknowledgement waits locally as an id string until the next job run sends it.
        assertEquals(listOf("502"), WorkerNotifications.pendingAcks(app))
        runWork("evrevio-job-notifications-once")
        waitUntil("the acknowledgement on the server") { event(502).getBoolean("acknowledged") }
        // The worker taps "Akceptuję" on the new assignment: the open screen gets the intent.
        val accept = shown().getValue("Nowe zlecenie").actions.single { it.title == "Akceptuję" }
        // newIntent delivers it to the last launched screen, as Android would to the open
        // activity.
        launched.last().newIntent(shadowOf(accept.actionIntent).savedIntent)
        waitUntil("the acceptance on the server") {
            // Index 1 assumes the accepted assignment is the second job row of the seed.
            server.state(ANNA).getJSONArray("jobs").getJSONObject(1).getBoolean("worker_accepted")
        }
    }
}
