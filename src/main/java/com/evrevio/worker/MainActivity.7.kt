package com.evrevio.worker

import android.Manifest
import android.app.Activity
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONObject

class MainActivity : Activity() {
    private enum class Tab(val label: String, val icon: Symbol) {
        HOME("Pulpit", Symbol.HOME),
        PLAN("Plan", Symbol.PLAN),
        TASKS("Zadania", Symbol.TASKS),
        MORE("Więcej", Symbol.MORE),
        HOURS("Moje godziny", Symbol.CLOCK)
    }

    private val shortTime = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    private val handler = Handler(Looper.getMainLooper())
    private var tab = Tab.HOME
    private var signedIn = false
    private var shift: Shift? = null
    private var serviceBusy = false
    private var shiftBusy = false
    private var syncing = false
    private var syncError: String? = null
    private var lastContact: Instant? = null
    private lateinit var content: LinearLayout
    private var canRetryRestore = false
    private var restoring = false
    private var accessForTracking: String? = null
    private var accountEpoch = 0
    private var messageLine: TextView? = null
    private var message: String? = null
    private var messageError = false
    private var timeRules = JSONObject()
    private var activeTimeRules = JSONObject()
    private var selectedTimeMode: String? = null
    private var activeTimeMode: String? = null
    private var busyReason: String? = null

    /**
     * Joins whichever ends are present, e.g. "08:00 – 16:00", just "08:00" when there is no end,
     * or "" when both are null.
     */
    private fun timeSlot(job: WorkerJob): String = listOfNotNull(
        job.starts?.let(shortTime::format), job.ends?.let(shortTime::format)
    ).joinToString(" – ")

    /**
     * Keeps a reference in messageLine so notice() can update the text in place without a full
     * render. The line stays hidden while message is null.
     */
    private fun showMessage(parent: LinearLayout = content) {
        ui.add(parent, ui.text(message.orEmpty(), 13, if (messageError) ui.danger else ui.mint, true).also {
            it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            it.background = ui.shape(ui.raised, 11, ui.border); ui.pad(it, 11, 9)
            it.visibility = if (message == null) View.GONE else View.VISIBLE; messageLine = it
        }, 10)
    }

    private fun notice(value: String?, error: Boolean = false) {
        message = value; messageError = error; messageLine?.let {
            it.text = value.orEmpty(); it.setTextColor(if (error) ui.danger else ui.mint)
            it.visibility = if (value == null) View.GONE else View.VISIBLE
        }
    }

    private fun loginError(code: Int): String = when (code) {
        401 -> "Nieprawidłowy login lub hasło."; 403 -> "Brak dostępu do logowania. Skontaktuj się z administratorem firmy."
        429 -> "Za dużo prób logowania. Spróbuj za kilka minut."
        -1 -> "Brak połączenia z Fieldnook. Sprawdź internet i spróbuj ponownie."
        else -> "Logowanie jest chwilowo niedostępne. Spróbuj ponownie."
    }

    private fun openAccount() {
        // Refuses to open the account while the stored job data is tied to a different session, so
        // queued jobs are never mixed between accounts.
        if (!ServiceJobOutbox.belongsToSession(this)) {
            signedIn = false
            notice("Dane zleceń na telefonie należą do poprzedniego konta. Zaloguj się na tamto konto i zsynchronizuj dane.", true)
            render(false); return
        }
        // Local boundary state is used only when nothing has set the shift yet. A shift already
        // accepted from the server is not overwritten.
        if (shift == null) ShiftBoundaryOutbox.restoreState(this)?.let {
            shift = Shift(it.working, it.started, it.mode)
        }
        ServiceJobOutbox.schedule(this); signedIn = true; restoring = false; canRetryRestore = false
        notice(null); render(false); PendingGpsWorker.schedule(this, true)
        ConfirmationOutbox.schedule(this)
        ShiftBoundaryOutbox.schedule(this, true); WorkerNotifications.schedule(this)
        startNotificationChecks(); updateTracking()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 && !WorkerNotifications.permissionGranted(this)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 110)
        }
        readQueues(); sync(); loadJobs()
    }

    private fun restore() {
        canRetryRestore = false; restoring = true; notice(null); render(false)
        background {
            val response = api.request("GET", "/api/v2/tracking/me")
            val token = api.trackingToken(); val stillHasSession = api.hasSession()
            onUi {
                restoring = false
                val local = ShiftBoundaryOutbox.restoreState(this)
                // A 403 while the session still exists counts as signed in. acceptShift records
                // the access error, and the account still opens.
                if (response.code == 200 || response.code == 403 && stillHasSession) {
                    if (local != null) shift = Shift(local.working, local.started, local.mode)
                    accessForTracking = token; acceptShift(response); openAccount()
                } else if (response.code == -1 || response.code in 500..599) {
                    // Offline start is allowed only when both a session and a stored shift exist.
                    // Otherwise there is no state to show.
                    if (stillHasSession && local != null) {
                        shift = Shift(local.working, local.started, local.mode); openAccount()
                        syncError = "Brak sieci. Godziny będą zapisane na telefonie i wysłane później."
                    } else {
                        canRetryRestore = stillHasSession
                        notice(if (stillHasSession) "Połączenie z serwerem jest niedostępne. Spróbuj ponownie." else "Sesja wygasła. Zaloguj się ponownie.", true)
                    }
                    render(false)
                } else {
                    canRetryRestore = stillHasSession
                    notice(if (stillHasSession) "Połączenie z serwerem jest niedostępne. Spróbuj ponownie." else "Sesja wygasła. Zaloguj się ponownie.", true)
                    render(false)
                }
            }
        }
    }

    private fun sync(showLoading: Boolean = false) {
        // Does nothing while signed out, while another sync runs, or while a shift change is in
        // flight, so concurrent syncs never overwrite each other's shift state.
        if (!signedIn || syncing || shiftBusy) return
        syncing = true
        if (showLoading) {
            notice(null); PendingGpsWorker.schedule(this, true)
            ConfirmationOutbox.schedule(this)
            ShiftBoundaryOutbox.schedule(this, true); loadJobs()
        }
        if (showLoading || shift == null) render()
        // Results from a sync started under an earlier account are dropped when they arrive.
        val epoch = accountEpoch
        background {
            // Upload failures are swallowed so the remote job list and shift state are still
            // fetched.
            runCatching { ServiceJobOutbox.upload(this, api) }
            val jobsResponse = api.request("GET", "/api/v2/service-jobs/mine")
            if (jobsResponse.code == 200) jobsResponse.json()?.optJSONArray("items")
                ?.let { ServiceJobOutbox.acceptRemote(this, it) }
            if (showLoading) runCatching { ConfirmationOutbox.uploadWith(this, api) }
            // Boundaries are sent on a manual refresh, or automatically only when some are queued.
            if (showLoading || ShiftBoundaryOutbox.pending(this) > 0) {
                runCatching { ShiftBoundaryOutbox.uploadWith(this, api) }
            }
            val response = api.request("GET", "/api/v2/tracking/me")
            val token = api.trackingToken(); val stillHasSession = api.hasSession()
            onUi {
                if (epoch != accountEpoch) return@onUi
                syncing = false
                // A 401 signs out only if the session is really gone. Otherwise the response goes
                // through acceptShift like any other failure.
                if (response.code == 401 && !stillHasSession) closeAccount("Sesja wygasła. Zaloguj się ponownie.")
                else {
                    accessForTracking = token; acceptShift(response)
                    if (tab == Tab.HOME || tab == Tab.MORE) render()
                    readQueues()
                }
            }
        }
    }

    private fun acceptShift(response: ApiResponse) {
        // Only a 200 that carries "working" is treated as shift data. Anything else just sets
        // syncError.
        val value = response.json()?.takeIf { response.code == 200 && it.has("working") }
        if (value == null) {
            syncError = when (response.code) {
                403 -> "Konto nie ma dostępu do danych pracownika."
                -1 -> "Brak połączenia z serwerem"; else -> "Nie udało się odświeżyć stanu"
            }
            return
        }
        // If the jobs on the phone belong to another worker, the shift and rules are left
        // unchanged.
        if (!ServiceJobOutbox.bind(this, value.optString("worker_id"))) {
            notice("Na telefonie są niewysłane zlecenia innego konta. Zaloguj się ponownie na tamto konto.", true)
            return
        }
        busyReason = value.string("busy_reason")
        timeRules = value.optJSONObject("time_rules") ?: JSONObject()
        // Rules for the running shift are replaced only when no boundary is queued, so a queued
        // end is judged by the rules it started under.
        if (ShiftBoundaryOutbox.pending(this) == 0) {
            activeTimeRules = value.optJSONObject("shift_rules") ?: timeRules
        }
        activeTimeMode = value.optString("time_mode", "standard").ifBlank { "standard" }
        // When intervention is not allowed, the selection falls back to standard.
        if (!timeRules.optBoolean("intervention", false)) selectedTimeMode = "standard"
        if (ShiftBoundaryOutbox.pending(this) > 0) {
            // Unsynchronized boundaries keep the shift state stored on the phone.
            lastContact = Instant.now(); syncError = "Niezsynchronizowane godziny pracy — zachowujemy stan z telefonu."; return
        }
        val accepted = Shift(value.optBoolean("working"), instant(value.string("started_at")), value.string("mode").ifBlank { "off" })
        shift = accepted
        ShiftBoundaryOutbox.saveState(this, ShiftBoundaryOutbox.LocalState(accepted.working, accepted.started, accepted.mode))
        lastContact = Instant.now(); syncError = null; updateTracking()
    }

    /**
     * Start is governed by the selected time mode. Ending uses the accepted
     * shift-start rule.
     */
    private fun gpsPolicyMode(start: Boolean): String {
        val rules = if (start) timeRules else activeTimeRules
        val mode = if ((if (start) selectedTimeMode else activeTimeMode) == "intervention") "interventionGps" else "gps"
        return rules.optString(mode, "off")
    }

    private fun locationWithinRules(fix: Location): Boolean {
        val key = if (selectedTimeMode == "intervention") "interventionLocations" else "locations"
        val locations = timeRules.optJSONArray(key) ?: return false
        for (index in 0 until locations.length()) {
            val item = locations.optJSONObject(index) ?: continue
            val latitude = item.optDouble("latitude", Double.NaN)
            val longitude = item.optDouble("longitude", Double.NaN)
            val radius = item.optDouble("radiusM", 0.0)
            // Entries without coordinates, or with a radius under 50 m, are ignored.
            if (latitude.isNaN() || longitude.isNaN() || radius < 50) continue
            val distance = FloatArray(1)
            Location.distanceBetween(fix.latitude, fix.longitude, latitude, longitude, distance)
            // GPS accuracy widens the zone. For example, with radius 100 m and accuracy 20 m, a
            // fix 115 m away is accepted.
            if (distance[0] <= radius + fix.accuracy) return true
        }
        return false
    }

    private fun changeShift(start: Boolean) {
        val current = shift ?: return
        // A tap that would leave the shift in its current state is ignored, as is a tap during
        // another change.
        if (!signedIn || shiftBusy || serviceBusy || current.working == start) return
        if (!start && ServiceJobOutbox.active(this) != null) {
            notice("Masz aktywne zlecenie. Najpierw zakończ zlecenie, a następnie zakończ zmianę", true); return
        }
        // A new start waits until the previous boundaries are uploaded, so server-side events stay
        // in order.
        if (start && ShiftBoundaryOutbox.pending(this) > 0) {
            notice("Najpierw zsynchronizuj poprzednią zmianę. Odśwież dane.", true); return
        }
        // The tap time is taken before any GPS wait, so the recorded time excludes the capture
        // delay.
        val pressed = Instant.ofEpochMilli(System.currentTimeMillis()); shiftBusy = true
        // GPS is also tried when the current shift has a non-off mode, even if the policy for this
        // boundary is off.
        val gpsBoundary = gpsPolicyMode(start); val checkGps = gpsBoundary != "off" || current.mode != "off"
        if (start && gpsBoundary == "block") {
            if (!hasLocation() || !locationEnabled()) {
                shiftBusy = false; if (!hasLocation()) requestLocation()
                notice("Nie można rozpocząć pracy: włącz dokładną lokalizację GPS i spróbuj ponownie.", true)
                render(); return
            }
            val epoch = accountEpoch; var responded = false
            notice("Weryfikacja dozwolonej lokalizacji przez serwer…"); render()
            // After 13.5 s without a verified fix, the strict start is abandoned. The responded
            // flag keeps this from firing once a fix has come in.
            handler.postDelayed({
                if (epoch == accountEpoch && !responded && shiftBusy && shift?.working != true) {
                    shiftBusy = false
                    notice("Nie uzyskano dokładnej lokalizacji GPS. Praca nie została rozpoczęta.", true)
                    render()
                }
            }, 13_500L)
            // Fixes arriving after an account switch, after the timeout released shiftBusy, or
            // after the shift already started are discarded.
            ShiftLocationCapture.capture(this) { verified ->
                if (epoch != accountEpoch || !shiftBusy || shift?.working == true) return@capture
                responded = true
                if (!locationWithinRules(verified)) {
                    shiftBusy = false
                    notice("Nie możesz rozpocząć pracy poza wyznaczoną strefą. Zmień lokalizację.", true)
                    render(); return@capture
                }
                startStrictShift(pressed, verified, epoch)
            }
            return
        }
        // The event is saved at most 13.5 s after the tap. A fix that arrives in time is attached,
        // otherwise the event is saved without a location. Both paths share the same guard.
        if (checkGps && hasLocation() && locationEnabled()) {
            val epoch = accountEpoch
            handler.postDelayed({
                if (epoch == accountEpoch && shiftBusy && shift?.working != start) {
                    saveShiftEvent(start, pressed, null)
                }
            }, 13_500L)
            ShiftLocationCapture.capture(this) { verified ->
                if (epoch == accountEpoch && shiftBusy && shift?.working != start) {
                    saveShiftEvent(start, pressed, verified)
                }
            }
        } else saveShiftEvent(start, pressed, null)
    }

    private fun startStrictShift(pressed: Instant, fix: Location, epoch: Int) {
        val current = shift ?: run { shiftBusy = false; return }
        // Each strict start gets a fresh eventId, so the server can tell separate attempts apart.
        val request = JSONObject().put("eventId", UUID.randomUUID().toString())
            .put("kind", "start").put("occurredAt", pressed.toString())
            .put("timeMode", selectedTimeMode)
            .put("fix", JSONObject().put("latitude", fix.latitude)
                .put("longitude", fix.longitude).put("accuracyM", fix.accuracy.toDouble())
                .put("recordedAt", Instant.ofEpochMilli(fix.time).toString()))
        background {
            val response = api.request("POST", "/api/v2/time/boundary", request)
            onUi {
                // The identity check drops the reply if the shift object was replaced while the
                // request was in flight, for example by a sync.
                if (epoch != accountEpoch || shift !== current || !shiftBusy || shift?.working != false) return@onUi
                shiftBusy = false
                // A start counts only on a 200 with accepted set to true and a summary present.
                // Every other outcome leaves the shift off.
                val accepted = response.json()?.optJSONObject("summary")
                    ?.takeIf { response.code == 200 && response.json()?.optBoolean("accepted") == true }
                if (accepted == null) {
                    notice(when {
                        response.code == -1 || response.code in 500..599 ->
                            "Połączenie z serwerem jest niedostępne. Spróbuj ponownie."
                        response.code == 409 -> "Lokalizacja znajduje się poza dozwoloną strefą."
                        response.code == 422 -> "Weryfikacja dokładnej lokalizacji nie powiodła się. Spróbuj ponownie."
                        response.code == 403 -> "Brak dostępu do danych pracownika. Odśwież sesję lub zaloguj się ponownie."
                        else -> response.message()
                    }, true); render(false); return@onUi
                }
                shift = Shift(accepted.optBoolean("working"), instant(accepted.string("started_at")),
                    accepted.string("mode").ifBlank { "off" })
                // The accepted state is persisted so a later restore without network shows the
                // shift as started.
                ShiftBoundaryOutbox.saveState(this,
                    ShiftBoundaryOutbox.LocalState(shift!!.working, shift!!.started, shift!!.mode))
                notice("Zmiana rozpoczęta na podstawie zweryfikowanej lokalizacji"); render(false)
                updateTracking()
            }
        }
    }
}
