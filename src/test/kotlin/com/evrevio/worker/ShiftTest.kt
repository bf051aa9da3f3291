/*
 * Drives the dashboard's shift flow against a stub server. It covers the greeting and panels,
 * starting and ending a shift with GPS fixes, the strict start on PIOTR's account, the
 * intervention work type, and the counter shown for a running session. serve replaces the server,
 * so a test can change the seeded rules or simulate a restart partway through. timerSeconds reads
 * the counter back from the screen. Counter times are built in the Warsaw zone, so schedule hours
 * and work days are that zone's.
 */
package com.evrevio.worker

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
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
class ShiftTest {
    private var server: WorkerApiServer? = null
    private val warsaw = ZoneId.of("Europe/Warsaw")

    @Before fun setUp() = setUpPhone()
    @After fun tearDown() { closeActivities(); server?.stop() }

    /**
     * Stops any running server first so only one is up; change edits the seed before the new one
     * starts.
     */
    private fun serve(change: (JSONObject) -> Unit = {}) { server?.stop(); server = startServer(change) }

    /**
     * Takes the first text shaped like h:mm:ss, with at least two hour digits, and converts it to
     * seconds: 01:45:00 gives 6300.
     */
    private fun timerSeconds(activity: MainActivity): Long =
        activity.texts().first { it.matches(Regex("\\d{2,}:\\d{2}:\\d{2}")) }.split(':').map(String::toLong).let { (h, m, s) -> h * 3600 + m * 60 + s }

    @Test fun dashboardShowsGreetingShiftQuickJobNextJobAndStatus() {
        serve()
        val activity = logIn()
        val texts = activity.texts()
        assertTrue(texts.containsAll(listOf("CZAS PRACY", "Poza zmianą", "SZYBKIE ZLECENIE", "Nowe zlecenie", "PLAN NA DZIŚ", "Lokalizacja GPS", "Synchronizacja")))
        // Some text is a date ending in the current year.
        assertTrue(texts.any { it.endsWith(LocalDate.now().year.toString()) })
        activity.waitFor("Zobacz cały plan dnia")
        // Either of two planned jobs may be shown as next.
        assertTrue(activity.shows("Przegląd kotłowni") || activity.shows("Wymiana filtrów"))
    }

    @Test fun startAndEndShiftWithGpsFix() {
        // ANNA's rules ask for a fix at the start and at the end of a shift.
        serve { it.worker(ANNA).put("time_rules", JSONObject().put("gps", "start_end")) }
        val activity = logIn()
        grantLocation()
        activity.click("Rozpocznij pracę")
        deliverFix(fix(51.2465, 22.5684))
        activity.waitFor("Zmiana trwa")
        waitUntil("the start on the server") { server!!.state(ANNA).getJSONArray("sessions").length() == 1 }
        val started = server!!.state(ANNA).getJSONArray("sessions").getJSONObject(0)
        assertTrue(started.isNull("end"))
        assertEquals(51.2465, started.getJSONObject("startFix").getDouble("latitude"), 1e-6)
        // Real time passes and the main looper is idled for a second so the counter can tick; the
        // value must have moved on.
        val before = timerSeconds(activity)
        Thread.sleep(1_100)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(timerSeconds(activity) > before)
        activity.click("Zakończ pracę")
        // Ending the shift asks for confirmation first.
        assertEquals("Zakończyć pracę?", shadowOf(dialog()).title)
        confirmDialog()
        deliverFix(fix(51.2466, 22.5685))
        activity.waitFor("Poza zmianą")
        waitUntil("the end on the server") { !server!!.state(ANNA).getJSONArray("sessions").getJSONObject(0).isNull("end") }
    }

    @Test fun strictStartChecksZoneAndServerConfirms() {
        serve()
        val activity = logIn(PIOTR, PIOTR_PASSWORD)
        activity.click("Rozpocznij pracę")
        // Without location access, the strict start is refused at once.
        assertTrue(activity.shows("Nie można rozpocząć pracy: włącz dokładną lokalizację GPS i spróbuj ponownie."))
        grantLocation()
        activity.click("Rozpocznij pracę")
        // A fix outside the zone gets the zone refusal.
        deliverFix(fix(51.30, 22.60))
        assertTrue(activity.shows("Nie możesz rozpocząć pracy poza wyznaczoną strefą. Zmień lokalizację."))
        // The worker walks into the zone; the phone's current location follows.
        deliverFix(fix(51.2470, 22.5690))
        // With the new fix inside the zone, the start goes through and the server holds one
        // session.
        activity.click("Rozpocznij pracę")
        activity.waitFor("Zmiana rozpoczęta na podstawie zweryfikowanej lokalizacji")
        assertTrue(activity.shows("Zmiana trwa"))
        assertEquals(1, server!!.state(PIOTR).getJSONArray("sessions").length())
    }

    @Test fun strictStartShowsTheServersReasonForOtherRefusals() {
        serve()
        val activity = logIn(PIOTR, PIOTR_PASSWORD)
        // The server restarted and no longer knows this phone's session.
        serve()
        grantLocation()
        deliverFix(fix(51.2470, 22.5690))
        activity.click("Rozpocznij pracę")
        // The server's own reason is shown, and the worker stays off shift.
        activity.waitFor("Sesja wygasła.")
        assertTrue(activity.shows("Poza zmianą"))
    }

    @Test fun interventionWorkTypeStartsAnInterventionSession() {
        serve()
        val activity = logIn()
        assertTrue(activity.shows("Rodzaj pracy: Standardowa"))
        // One click switches the work type from standard to intervention.
        activity.click("Zmień rodzaj pracy")
        assertTrue(activity.shows("Rodzaj pracy: Interwencyjna (np. odśnieżanie)"))
        activity.click("Rozpocznij pracę")
        activity.waitFor("Praca interwencyjna – specjalne zasady menedżera.")
        waitUntil("session on the server") { server!!.state(ANNA).getJSONArray("sessions").length() == 1 }
        assertEquals("intervention", server!!.state(ANNA).getJSONArray("sessions").getJSONObject(0).getString("timeMode"))
    }

    // A session started on the server at [started] under [rules]; the dashboard's counter in seconds.
    private fun counter(rules: JSONObject, started: Instant, timeMode: String = "standard"): Long {
        serve { it.worker(ANNA).put("time_rules", rules) }
        recordOnServer("start" to started, timeMode = timeMode)
        // Logs in fresh so the dashboard reads this session, then closes the activities so the
        // next call starts clean.
        return timerSeconds(logIn()).also { closeActivities() }
    }

    @Test fun billingCounterFollowsScheduleOvertimeWorkDaysAndWorkType() {
        val yesterday = LocalDate.now(warsaw).minusDays(1)
        val at = { day: LocalDate, hour: Int -> day.atTime(hour, 0).atZone(warsaw).toInstant() }
        // The schedule runs from 10:30 to 12:00 with 15 minutes of grace and overtime approval, on
        // the single ISO weekday given (Monday is 1).
        val schedule = { days: Int -> JSONObject().put("intervention", true).put("start", "10:30").put("end", "12:00")
            .put("overtime", "approval").put("graceMinutes", 15).put("workDays", JSONArray().put(days)) }
        // From the scheduled start, capped at the scheduled end plus grace minutes.
        assertEquals(6300, counter(schedule(yesterday.dayOfWeek.value), at(yesterday, 10)))
        // An end before the start falls on the next day.
        val twoDaysAgo = yesterday.minusDays(1)
        val overnight = Duration.between(at(twoDaysAgo, 22), at(yesterday, 6)).seconds
        // Started at 21:00 under a 22:00 to 06:00 schedule with no grace, the count runs from
        // 22:00 until 06:00 the next day. Duration takes a clock change in between into account.
        assertEquals(overnight, counter(JSONObject().put("start", "22:00").put("end", "06:00").put("overtime", "approval"), at(twoDaysAgo, 21)))
        val plain = { from: Instant -> Duration.between(from, Instant.now()).seconds }
        // Outside the work days, and for intervention work, the plain elapsed time.
        assertEquals(plain(at(yesterday, 10)).toDouble(), counter(schedule(yesterday.plusDays(3).dayOfWeek.value), at(yesterday, 10)).toDouble(), 30.0)
        assertEquals(plain(at(yesterday, 10)).toDouble(), counter(schedule(yesterday.dayOfWeek.value), at(yesterday, 10), "intervention").toDouble(), 30.0)
        // Without overtime approval the counter runs past the scheduled end.
        val noCap = schedule(yesterday.dayOfWeek.value).put("overtime", "none")
        // With overtime set to none, only the start moves to 10:30, and the counter runs on until
        // now.
        assertEquals(plain(at(yesterday, 10).plusSeconds(1800)).toDouble(), counter(noCap, at(yesterday, 10)).toDouble(), 30.0)
    }
}
