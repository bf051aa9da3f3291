/*
 * Walks one quick service job through the UI against a stub server. The start is refused until a
 * photo or a reason is given. Then the start with its GPS fix, one route point from the tracking
 * service and the finish with its note each reach the server. The test drives the activity by its
 * visible texts, feeds fixes through deliverFix, and waits on the server's state because uploads
 * happen in the background.
 */
package com.evrevio.worker

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WorkerApiServer

@RunWith(RobolectricTestRunner::class)
class ServiceJobTest {
    private lateinit var server: WorkerApiServer

    @Before fun setUp() { setUpPhone(); server = startServer() }
    @After fun tearDown() { closeActivities(); server.stop() }

    /**
     * The only service job ANNA has on the server.
     */
    private fun serviceJob() = server.state(ANNA).getJSONArray("serviceJobs").getJSONObject(0)

    @Test fun quickJobStartsRecordsRouteAndFinishes() {
        val activity = logIn()
        grantLocation()
        activity.click("Nowe zlecenie")
        activity.type("Nazwa obiektu lub klienta", "Parking Tesco")
        activity.click("Rozpocznij zlecenie")
        // The first try without a photo or a reason is refused with this hint.
        assertTrue(activity.shows("Dodaj zdjęcie lub podaj przyczynę jego braku."))
        activity.type("Przyczyna braku zdjęcia (jeśli nie możesz go dodać)", "Aparat nie działa")
        activity.click("Rozpocznij zlecenie")
        // The start is sent only after this fix arrives, which the wait below confirms.
        deliverFix(fix(51.25, 22.57))
        waitUntil("the start on the server") { server.state(ANNA).getJSONArray("serviceJobs").length() == 1 }
        assertEquals("Aparat nie działa", serviceJob().getJSONObject("start").getString("missingPhotoReason"))
        assertEquals(51.25, serviceJob().getJSONObject("start").getJSONObject("fix").getDouble("latitude"), 1e-6)
        activity.waitFor("Odśnieżanie · W trakcie")
        // The app started location recording for the active job; Android runs the service.
        val service = Robolectric.buildService(TrackingService::class.java, shadowOf(app as android.app.Application).nextStartedService).create().startCommand(0, 1)
        deliverFix(fix(51.2510, 22.5710))
        // The point is the only pending item until the named work runs and sends it.
        waitUntil("the route point queued") { ServiceJobOutbox.pending(app) == 1 }
        runWork("evrevio-service-jobs-now")
        waitUntil("the route point on the server") { server.state(ANNA).getJSONArray("servicePoints").length() == 1 }
        service.destroy()
        activity.click("Zakończ zlecenie")
        activity.type("Notatka (opcjonalnie)", "Parking odśnieżony.")
        activity.type("Przyczyna braku zdjęcia (jeśli nie możesz go dodać)", "Aparat nie działa")
        activity.click("Zakończ zlecenie")
        // As with the start, the finish reaches the server only once this fix arrives.
        deliverFix(fix(51.25, 22.57))
        waitUntil("the finish on the server") { !serviceJob().isNull("ended_at") }
        activity.waitFor("Parking Tesco · Wykonane")
        assertEquals("Parking odśnieżony.", serviceJob().getJSONObject("finish").getString("note"))
    }
}
