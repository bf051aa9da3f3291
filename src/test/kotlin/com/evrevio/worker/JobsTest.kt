/*
 * UI tests of the job list, job detail, status changes and photo report against the seeded server.
 * openJob logs in, opens the "Zadania" list, taps a job by title and waits for the detail header.
 * job reads one assignment row back from the server, so each step can be checked there. Native
 * graphics mode is on so bitmaps really encode and decode in the photo test.
 */
package com.evrevio.worker

import android.app.Activity
import android.content.ContentProvider
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.WorkerApiServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    private lateinit var server: WorkerApiServer

    @Before fun setUp() { setUpPhone(); server = startServer() }
    @After fun tearDown() { closeActivities(); server.stop() }

    /**
     * first throws NoSuchElementException when the assignment is not on the server.
     */
    private fun job(assignmentId: String): JSONObject = server.state(ANNA).getJSONArray("jobs").let { rows ->
        (0 until rows.length()).map(rows::getJSONObject).first { it.getString("assignment_id") == assignmentId }
    }

    private fun openJob(title: String): MainActivity = logIn().apply {
        click("Zadania")
        waitFor(title)
        click(title)
        waitFor("SZCZEGÓŁY ZLECENIA")
    }

    @Test fun planGroupsAssignedJobsByDay() {
        val activity = logIn()
        activity.click("Plan")
        activity.waitFor("Odśnieżanie parkingu")
        val texts = activity.texts()
        // indexOf gives -1 for a missing text, and the list must equal its sorted copy, so the
        // headers and titles must appear top to bottom in this order.
        val order = listOf("Mój plan", "DZISIAJ", "Przegląd kotłowni", "Wymiana filtrów", "JUTRO", "Odśnieżanie parkingu").map(texts::indexOf)
        assertEquals(order.sorted(), order)
        // A missing "Mój plan" would be -1 at the front and still sorted, so -1 is rejected here
        // as well.
        assertFalse(order.contains(-1) || activity.shows("Naprawa bramy"))
    }

    @Test fun taskFiltersSelectTodayPlanAndFinished() {
        val activity = logIn()
        activity.click("Zadania")
        activity.waitFor("Wymiana filtrów")
        // The first view lists today's jobs only: tomorrow's and the finished one stay hidden.
        assertFalse(activity.shows("Odśnieżanie parkingu") || activity.shows("Naprawa bramy"))
        activity.click("Plan")
        assertTrue(activity.shows("Odśnieżanie parkingu") && activity.shows("Przegląd kotłowni") && !activity.shows("Naprawa bramy"))
        activity.click("Zakończone")
        assertTrue(activity.shows("Naprawa bramy") && !activity.shows("Przegląd kotłowni"))
    }

    @Test fun jobDetailAndAcceptance() {
        val activity = openJob("Przegląd kotłowni")
        assertTrue(activity.texts().containsAll(listOf("Szkoła nr 4", "Lipowa 7, Lublin", "Sprawdzić ciśnienie i zawory.", "Klucze u woźnego.")))
        activity.click("Akceptuję")
        waitUntil("acceptance on the server") { job("as-1").getBoolean("worker_accepted") }
        assertEquals("in_progress", job("as-1").getString("worker_status"))
        activity.waitFor("W trakcie")
        // The button goes only once the job reloads, hence a wait rather than a single check.
        waitUntil("no Akceptuję after the reload") { !activity.shows("Akceptuję") }
    }

    @Test fun statusChangeWithReportNoteAndUndo() {
        val activity = openJob("Wymiana filtrów")
        activity.click("Zmień status")
        // Item 1 of the status list opens the report form checked for below.
        shadowOf(dialog()).clickOnItem(1)
        idle()
        activity.waitFor("Zgłoś wykonanie")
        activity.type("Co zostało zrobione?", "Wymieniono 4 filtry.")
        activity.click("Zapisz zgłoszenie")
        waitUntil("the report on the server") { job("as-2").getString("worker_status") == "completed" }
        assertEquals("Wymieniono 4 filtry.", server.state(ANNA).getJSONArray("reports").getJSONObject(0).getString("note"))
        activity.waitFor("Cofnij ostatnią zmianę")
        activity.click("Cofnij ostatnią zmianę")
        waitUntil("the undo on the server") { job("as-2").getString("worker_status") == "planned" }
        assertEquals(3, job("as-2").getLong("worker_status_version"))
    }

    @Test fun reportPhotoFromTheCamera() {
        // The manifest's photo provider, which Android creates at start.
        val info = app.packageManager.getProviderInfo(ComponentName(app, FileProvider::class.java), PackageManager.GET_META_DATA)
        // Creating it with its provider info, meta-data included, lets it resolve the URI handed
        // to the camera.
        Robolectric.buildContentProvider(FileProvider::class.java as Class<out ContentProvider>).create(info)
        val activity = openJob("Wymiana filtrów")
        activity.click("Zmień status")
        // Item 2 opens the form with the "Zrób zdjęcie" button.
        shadowOf(dialog()).clickOnItem(2)
        idle()
        activity.click("Zrób zdjęcie")
        // Robolectric records the camera intent instead of starting a camera.
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera writes its picture to the file behind EXTRA_OUTPUT.
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The URI path is resolved under cacheDir, where the provider's mapping is expected to
        // place it. A PNG goes in, so the JPEG check below shows the app re-encodes it.
        File(app.cacheDir, output.path!!).outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The data is null, as a camera that writes to EXTRA_OUTPUT returns no payload.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        activity.waitFor("Zdjęcie gotowe do wysłania")
        activity.click("Zapisz zgłoszenie")
        waitUntil("the photo on the server") { server.state(ANNA).getJSONArray("reports").length() == 1 }
        val photo = Base64.decode(server.state(ANNA).getJSONArray("reports").getJSONObject(0).getString("photoBase64"), Base64.DEFAULT)
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), photo[0])
        assertEquals(0xD8.toByte(), photo[1])
    }
}
