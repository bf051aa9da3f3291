/*
 * Shared Robolectric helpers for the UI and worker tests: each test calls setUpPhone and
 * startServer first and closeActivities last. Screens are driven by their visible texts and hints,
 * with waits that idle the main looper and poll until a condition holds. The global launched list
 * records every opened screen. recordOnServer reads it to decide whether to sign in by itself, and
 * closeActivities empties it so no screen leaks into the next test.
 */
package com.evrevio.worker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import start.screenTexts
import stubs.WorkerApiServer

const val ANNA = "anna.kowalska@firma.pl"
const val ANNA_PASSWORD = "Zmiana-2026"
const val PIOTR = "piotr.nowak@firma.pl"
const val PIOTR_PASSWORD = "Strefa-2026"

val app: Context get() = RuntimeEnvironment.getApplication()

/** The stand-in server on stubs/seed.json, after [change] edits a copy of the seed. */
fun startServer(change: (JSONObject) -> Unit = {}): WorkerApiServer {
    // The seed path is relative to the working directory, and change edits the parsed object
    // before it is written out.
    val seed = JSONObject(File("stubs/seed.json").readText()).also(change)
    // Each server gets its own copy in a fresh temporary directory, so edits never touch the
    // shared seed file.
    val file = File(Files.createTempDirectory("seed").toFile(), "seed.json").apply { writeText(seed.toString()) }
    return WorkerApiServer(file).start()
}

/**
 * first throws NoSuchElementException when no row has that login.
 */
fun JSONObject.worker(login: String): JSONObject = getJSONArray("workers").let { rows ->
    (0 until rows.length()).map(rows::getJSONObject).first { it.getString("login") == login }
}

/** The phone: WorkManager for tests (work runs when [runWork] says so) and a Polish time zone. */
fun setUpPhone() {
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"))
    // SynchronousExecutor runs a job on the calling thread as soon as the test driver releases it,
    // so runWork can read the final state right away.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** A GPS fix taken now, as the phone's location provider reports it. */
fun fix(latitude: Double, longitude: Double, accuracy: Float = 12f) = Location(LocationManager.GPS_PROVIDER).apply {
    this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy
    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
}

fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

fun deliverFix(location: Location) {
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    // idle runs the main-looper callbacks the fix triggered before the test goes on.
    idle()
}

/** Runs the unique work [name] as if its constraints were met, and returns its state. */
fun runWork(name: String): WorkInfo.State {
    val manager = WorkManager.getInstance(app)
    // last takes the newest request under the name, such as one that REPLACE just enqueued; an
    // unknown name throws NoSuchElementException.
    val info = manager.getWorkInfosForUniqueWork(name).get().last()
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(info.id)
    // A one-off job reads SUCCEEDED or FAILED here, while periodic work returns to ENQUEUED after
    // a run.
    return manager.getWorkInfoById(info.id).get()!!.state
}

/**
 * Anna's shift boundaries recorded on the server as (kind, time) pairs. While a screen is open its
 * stored session is used and kept, as a logout would sign the app out too; else a login of its own.
 */
fun recordOnServer(vararg boundaries: Pair<String, Instant>, timeMode: String = "standard") = WorkerApi(SecureSession(app)).run {
    // Any launched screen counts as signed in, since only closeActivities empties launched.
    val signedIn = launched.isNotEmpty()
    if (!signedIn) login(ANNA, ANNA_PASSWORD)
    for ((kind, at) in boundaries) request("POST", "/api/v2/time/boundary", JSONObject().put("eventId", UUID.randomUUID().toString())
        .put("kind", kind).put("occurredAt", at.toString()).put("timeMode", timeMode))
    if (!signedIn) logout()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun waitUntil(what: String, timeoutMs: Long = 15_000, check: () -> Boolean) {
    // Checks run after idling, so UI work posted by the last action has run. The loop polls every
    // 15 ms and fails after timeoutMs, 15 s by default.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (check()) return
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        Thread.sleep(15)
    }
}

fun Activity.texts(): List<String> = screenTexts(window.decorView)

fun Activity.shows(text: String) = texts().any { it.contains(text) }

/**
 * The failure message is built when waitFor is called, so it lists the texts seen before waiting,
 * not those at the timeout.
 */
fun Activity.waitFor(text: String) = waitUntil("\"$text\" on screen, saw ${texts()}") { shows(text) }

private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The first clickable view showing [text], itself or a parent of its label. */
fun Activity.view(text: String): View = window.decorView.all()
    .filter { it is TextView && it.visibility == View.VISIBLE && it.text.toString() == text }
    .firstNotNullOfOrNull { label -> generateSequence(label) { it.parent as? View }.firstOrNull { it.isClickable } }
    ?: fail("Nothing to press for \"$text\" in ${texts()}") as Nothing

fun Activity.click(text: String) {
    view(text).performClick()
    idle()
}

/**
 * The hint must match exactly. fail throws, so the cast to Nothing only satisfies the elvis type.
 */
fun Activity.field(hint: String): EditText = window.decorView.all().filterIsInstance<EditText>().firstOrNull { it.hint == hint }
    ?: fail("No field \"$hint\"") as Nothing

fun Activity.type(hint: String, value: String) = field(hint).setText(value)

val launched = mutableListOf<ActivityController<MainActivity>>()

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }.get()

/** Closes the screens launched so far, as leaving the app does. */
fun closeActivities() {
    launched.forEach { it.pause().stop().destroy() }
    launched.clear()
}

fun logIn(login: String = ANNA, password: String = ANNA_PASSWORD, activity: MainActivity = launch()): MainActivity {
    activity.type("Twój login", login)
    activity.type("Twoje hasło", password)
    activity.click("Zaloguj się")
    // The greeting uses the login up to '@', or the whole login when there is none. Waiting for
    // "Kolejka pusta" as well holds the test until the queue status shows empty.
    activity.waitFor("Cześć, ${login.substringBefore('@')}")
    activity.waitFor("Kolejka pusta")
    return activity
}

/**
 * ShadowAlertDialog keeps the most recently shown dialog; with none, the test fails.
 */
fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() ?: fail("No dialog") as Nothing

fun confirmDialog(button: Int = AlertDialog.BUTTON_POSITIVE) {
    dialog().getButton(button).performClick()
    idle()
}
