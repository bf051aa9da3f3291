/*
 * UI tests of signing in: the login screen's fields and errors, and the password toggle. They also
 * cover refusing a different account while data of the previous one waits, and reopening the
 * account from the stored session online, offline and after a retry.
 */
package com.evrevio.worker

import android.text.method.PasswordTransformationMethod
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

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: WorkerApiServer

    @Before fun setUp() { setUpPhone(); server = startServer() }
    @After fun tearDown() { closeActivities(); server.stop() }

    @Test fun opensOnLoginScreenWithVersion() {
        val activity = launch()
        assertTrue(activity.texts().containsAll(listOf("Zaloguj się", "Wersja 0.15", "[Twój login]", "[Twoje hasło]")))
    }

    @Test fun logInChecksFieldsPasswordAndShowsDashboard() {
        val activity = launch()
        activity.click("Zaloguj się")
        // Checked at once, without a wait, after pressing with both fields empty.
        assertTrue(activity.shows("Uzupełnij login i hasło."))
        // The spaces are kept in the field. The later greeting, after only the password is
        // retyped, shows the login is trimmed before use.
        activity.type("Twój login", " $ANNA ")
        activity.type("Twoje hasło", "zle-haslo")
        val password = activity.field("Twoje hasło")
        activity.click("Pokaż")
        // No transformation method means the password shows as plain text.
        assertNull(password.transformationMethod)
        activity.click("Ukryj")
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        activity.click("Zaloguj się")
        activity.waitFor("Nieprawidłowy login lub hasło.")
        activity.type("Twoje hasło", ANNA_PASSWORD)
        activity.click("Zaloguj się")
        activity.waitFor("Cześć, anna.kowalska")
        assertTrue(server.state(ANNA).getBoolean("signedIn"))
        // The stored identity has the org:sub form.
        assertEquals("org-7:w-101", SecureSession(app).identity())
    }

    @Test fun anotherLoginIsRefusedWhileDataOfThePreviousWaits() {
        val activity = logIn()
        // One queued point is enough to count as data of this account still waiting.
        GpsQueue.append(app, org.json.JSONObject().put("latitude", 51.2).put("longitude", 22.5).put("recordedAt", "2026-01-01T10:00:00Z"))
        activity.click("Więcej")
        activity.click("Wyloguj się")
        confirmDialog()
        activity.waitFor("Wylogowano z aplikacji.")
        activity.type("Twój login", PIOTR)
        activity.type("Twoje hasło", PIOTR_PASSWORD)
        activity.click("Zaloguj się")
        activity.waitFor("Zaloguj się na poprzednie konto, aby wysłać dane zapisane na tym telefonie.")
        // The refused login never leads to a sign-in on the server for that account.
        assertFalse(server.state(PIOTR).getBoolean("signedIn"))
        activity.type("Twój login", ANNA)
        activity.type("Twoje hasło", ANNA_PASSWORD)
        activity.click("Zaloguj się")
        activity.waitFor("Cześć, anna.kowalska")
    }

    @Test fun restoresSessionOfflineAndAfterRetry() {
        logIn()
        // Closing the screens leaves the stored session in SharedPreferences for the next launch.
        closeActivities()
        // A restart with the server reachable opens the account from the stored session.
        launch().waitFor("Cześć, anna.kowalska")
        closeActivities()
        // Offline with a stored shift: the account opens from the phone's state.
        server.unavailable = true
        val offline = launch()
        offline.waitFor("Brak połączenia z serwerem")
        assertTrue(offline.shows("Cześć, anna.kowalska") && offline.shows("Poza zmianą"))
        closeActivities()
        // Offline without a stored shift: the retry card, which opens the account once online.
        ShiftBoundaryOutbox.clearState(app)
        val retry = launch()
        retry.waitFor("Spróbuj ponownie")
        assertTrue(retry.shows("Połączenie z serwerem jest niedostępne. Spróbuj ponownie."))
        // With the server back, the retry opens the account on the same screen.
        server.unavailable = false
        retry.click("Spróbuj ponownie")
        retry.waitFor("Cześć, anna.kowalska")
    }
}
