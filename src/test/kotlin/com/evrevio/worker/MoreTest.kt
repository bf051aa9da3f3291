/*
 * UI tests of the "Więcej" screen: setting and ending busy status, monthly hours with paging and
 * refresh, the queue status with a manual resend, and logging out. Data for the hours test is put
 * on the server through recordOnServer, both before any screen exists and while one is open.
 */
package com.evrevio.worker

import android.widget.EditText
import java.time.DayOfWeek
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WorkerApiServer

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    private lateinit var server: WorkerApiServer

    @Before fun setUp() { setUpPhone(); server = startServer() }
    @After fun tearDown() { closeActivities(); server.stop() }

    @Test fun availabilityBusyReasonSetAndEnded() {
        val activity = logIn()
        activity.click("Więcej")
        // The dialog this opens has the reason field as its own view.
        activity.click("Ustaw zajęty")
        (shadowOf(dialog()).view as EditText).setText("Serwis samochodu")
        confirmDialog()
        activity.waitFor("Zajęty · ustawione przez Ciebie")
        assertEquals("Serwis samochodu", server.state(ANNA).getString("busy_reason"))
        activity.click("Zakończ zajętość")
        activity.waitFor("Zakończono zajętość.")
        // Ending busy leaves an empty reason on the server rather than removing it.
        assertEquals("", server.state(ANNA).getString("busy_reason"))
    }

    @Test fun myHoursByMonthWithPreviousNextAndRefresh() {
        val zone = ZoneId.of("Europe/Warsaw")
        val month = YearMonth.now(zone)
        // The first Monday of the previous month is always a weekday of that month, so the data
        // never falls in the current one.
        val monday = month.minusMonths(1).atDay(1).with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY))
        // No screen is open yet, so recordOnServer signs in and out on its own.
        recordOnServer("start" to monday.atTime(8, 0).atZone(zone).toInstant(), "stop" to monday.atTime(16, 0).atZone(zone).toInstant())
        val activity = logIn()
        activity.click("Więcej")
        activity.click("Moje godziny")
        activity.waitFor("Brak zapisanych godzin w tym miesiącu.")
        // The current month is the newest, so the next-month button starts disabled.
        assertFalse(activity.view("Następny miesiąc").isEnabled)
        activity.click("Poprzedni miesiąc")
        activity.waitFor("Od 08:00   Do 16:00")
        // The amount to settle is 45 min below the 8-hour span between start and stop.
        assertTrue(activity.texts().containsAll(listOf("8 godz. 0 min", "Do rozliczenia · 7 godz. 15 min", "Dni z ewidencją · 1")))
        activity.click("Następny miesiąc")
        activity.waitFor("Brak zapisanych godzin w tym miesiącu.")
        // A day recorded meanwhile shows only once the month is loaded again.
        val first = month.atDay(1)
        // With the screen open, this reuses its session instead of logging out.
        recordOnServer("start" to first.atTime(9, 0).atZone(zone).toInstant(), "stop" to first.atTime(10, 0).atZone(zone).toInstant())
        activity.click("Odśwież godziny")
        activity.waitFor("Od 09:00   Do 10:00")
        assertTrue(activity.shows("Dni z ewidencją · 1"))
    }

    @Test fun syncStatusQueueAndManualResend() {
        val activity = logIn()
        server.unavailable = true
        activity.click("Rozpocznij pracę")
        activity.waitFor("Godzina jest bezpiecznie zapisana w kolejce. Synchronizacja nastąpi po odzyskaniu połączenia.")
        activity.click("Więcej")
        // The double spaces around the dots must match the screen text exactly, as shows compares
        // substrings.
        activity.waitFor("W kolejce  ·  godziny: 1  ·  GPS: 0  ·  zadania: 0")
        // Logging out would strand the queued hours.
        activity.click("Wyloguj się")
        // Checked without a wait: with hours still queued, logout shows this message instead of
        // proceeding.
        assertTrue(activity.shows("Nie wylogowuj się przed wysłaniem zapisanych godzin."))
        server.unavailable = false
        activity.click("Odśwież dane i ponów wysyłkę")
        // Only the prefix is matched, since the connection time that follows varies.
        activity.waitFor("Kolejka pusta  ·  Połączenie o")
        assertEquals(1, server.state(ANNA).getJSONArray("sessions").length())
    }

    @Test fun logOutAfterConfirmation() {
        val activity = logIn()
        activity.click("Więcej")
        activity.click("Wyloguj się")
        assertEquals("Wylogować się z Evrevio?", shadowOf(dialog()).title)
        confirmDialog()
        activity.waitFor("Wylogowano z aplikacji.")
        assertTrue(activity.shows("Zaloguj się"))
        waitUntil("the logout on the server") { !server.state(ANNA).getBoolean("signedIn") }
        assertFalse(SecureSession(app).hasStoredSession())
    }
}
