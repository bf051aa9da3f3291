package com.evrevio.worker

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.location.Location
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class MainActivity : Activity() {
    private enum class Tab(val label: String, val icon: Symbol) {
        HOME("Pulpit", Symbol.HOME), PLAN("Plan", Symbol.PLAN),
        TASKS("Zadania", Symbol.TASKS), MORE("Więcej", Symbol.MORE),
        HOURS("Moje godziny", Symbol.CLOCK)
    }

    private var signedIn = false
    private var accountEpoch = 0
    private var tab = Tab.HOME
    private var detail: String? = null

    private var jobs: List<WorkerJob>? = null
    private var jobsError: String? = null
    private var jobsLoading = false
    private var pendingAcceptance: String? = null
    private var reportDraft: ReportDraft? = null
    private var statusBusy = false

    private var shift: Shift? = null
    private var shiftBusy = false
    private var pendingGpsBoundaryEventId: String? = null
    private lateinit var timeRules: JSONObject
    private lateinit var activeTimeRules: JSONObject
    private var activeTimeMode: String? = null
    private var selectedTimeMode: String? = null
    private val localStatuses = HashMap<String, LocalStatus>()

    private fun onStrictShiftResponse(epoch: Int, response: ApiResponse, instant: Instant, pendingShift: Shift, fix: Location?) {
        // A response that arrives after accountEpoch has changed belongs to an earlier sign-in and
        // is dropped without touching state.
        if (epoch != accountEpoch) return
        shiftBusy = false
        // Only 200 and 201 count as confirmation. On any other code the shift stays as it was,
        // because nothing was started locally beforehand.
        if (response.code != 200 && response.code != 201) {
            notice(
                when (response.code) {
                    -1 -> "Nie ma połączenia z serwerem. Praca nie została rozpoczęta."
                    403 -> "Nie masz uprawnienia do wybranego rodzaju pracy."
                    422 -> "Nie możesz rozpocząć pracy poza wyznaczoną strefą GPS."
                    else -> response.json()?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "Serwer nie potwierdził rozpoczęcia pracy."
                },
                error = true
            )
            render()
            sync(retry = true)
            return
        }
        val body = response.json()
        val eventId = body?.optString("id").orEmpty()
        WorkerNotifications.localBoundary(this)
        shift = Shift(true, instant, pendingShift.mode)
        activeTimeMode = selectedTimeMode
        activeTimeRules = timeRules
        ShiftBoundaryOutbox.saveState(this, ShiftBoundaryOutbox.LocalState(true, instant, pendingShift.mode))
        // The start location is queued only when the server returned an event id to attach it to.
        if (eventId.isNotBlank()) ShiftLocationCapture.queue(this, eventId, "start", instant, fix)
        updateTracking()
        notice("Praca rozpoczęta. Serwer potwierdził dozwoloną strefę GPS.")
        render()
        readQueues()
    }

    private fun saveShiftEvent(
        start: Boolean,
        occurredAt: Instant,
        verifiedFix: Location?
    ) {
        // With no known shift there is nothing to toggle, so only the busy flag is released.
        val before = shift ?: return run { shiftBusy = false }
        val eventId = UUID.randomUUID().toString()
        // A stop records the active session's effective time mode, not the selector for the next session.
        val event = JSONObject()
            .put("eventId", eventId)
            .put("kind", if (start) "start" else "stop")
            .put("occurredAt", occurredAt.toString())
            .put("timeMode", if (start) selectedTimeMode else activeTimeMode)
        if (verifiedFix != null) {
            event.put("fix", JSONObject()
                .put("latitude", verifiedFix.latitude)
                .put("longitude", verifiedFix.longitude)
                .put("accuracyM", verifiedFix.accuracy.toDouble())
                .put("recordedAt", Instant.ofEpochMilli(verifiedFix.time).toString()))
        }
        // If the event cannot be stored, shift and saved state are left untouched, so the phone
        // never shows a boundary it cannot later upload.
        if (!ShiftBoundaryOutbox.enqueue(this, event)) {
            shiftBusy = false
            notice("Nie można zapisać godziny na telefonie. Zwolnij miejsce i spróbuj ponownie.", true)
            render()
            return
        }
        WorkerNotifications.localBoundary(this)
        // A stop clears the start time but keeps the mode, so the next start reuses it.
        shift = if (start) Shift(true, occurredAt, before.mode) else Shift(false, null, before.mode)
        // Mode and rules are frozen only on start, so a later stop reports the session's mode even
        // if the selector changed.
        if (start) { activeTimeMode = selectedTimeMode; activeTimeRules = timeRules }
        ShiftBoundaryOutbox.saveState(this, ShiftBoundaryOutbox.LocalState(start, shift?.started, before.mode))
        shiftBusy = false

        // Attach a fix when one is at hand or can be captured; without a location grant, ask for it.
        val captureWindowActive = before.mode != "off" || activeTimeRules.optString(
            if (activeTimeMode == "intervention") "interventionGps" else "gps",
            "off"
        ) != "off"
        if (!captureWindowActive) {
            // No GPS stream exists for this mode, so its absence is not a missing location grant.
        } else if (verifiedFix != null) {
            ShiftBoundaryOutbox.attachFix(this, eventId, verifiedFix)
        } else if (hasLocation() && locationEnabled()) {
            ShiftLocationCapture.capture(this) { fix ->
                ShiftBoundaryOutbox.attachFix(this, eventId, fix)
            }
        } else if (!hasLocation()) {
            // The event id is remembered so a fix can be attached once the grant arrives.
            pendingGpsBoundaryEventId = eventId
            requestLocation()
        }
        if (start) updateTracking() else {
            stopService(Intent(this, TrackingService::class.java))
            PendingGpsWorker.schedule(this)
        }
        notice("Godzina zapisana na telefonie. Zostanie potwierdzona przez serwer.")
        render()
        readQueues()

        val epoch = accountEpoch
        background {
            // The upload runs only after the local state is committed. A failed upload leaves the
            // event in the outbox.
            val uploaded = ShiftBoundaryOutbox.uploadWith(this, api)
            onUi {
                if (epoch != accountEpoch) return@onUi
                if (uploaded) {
                    notice(if (start) "Praca rozpoczęta." else "Zakończenie pracy zostało zapisane.")
                    sync(retry = true)
                } else {
                    notice("Godzina jest bezpiecznie zapisana w kolejce. Synchronizacja nastąpi po odzyskaniu połączenia.")
                    readQueues()
                }
            }
        }
    }

    private fun loadJobs() {
        if (!signedIn || jobsLoading) return
        jobsLoading = true; jobsError = null
        val epoch = accountEpoch
        // Rendering first shows the loading state, but only while the job list itself is on
        // screen.
        if ((tab == Tab.PLAN || tab == Tab.TASKS) && detail == null) render()
        background {
            val response = api.request("GET", "/api/v2/tracking/my-jobs")
            // This is read right after the request. A 401 closes the account only when the api no
            // longer holds a session.
            val apiKept = api.hasSession()
            val body = response.json()
            val loaded = body?.optJSONArray("jobs")?.let { array ->
                if (response.code == 200) (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::WorkerJob) } else null
            }
            onUi {
                if (epoch != accountEpoch) return@onUi
                jobsLoading = false
                if (response.code == 401 && !apiKept) return@onUi closeAccount("Sesja wygasła. Zaloguj się ponownie.")
                if (loaded != null) {
                    jobs = loaded
                    // The open detail is cleared when its assignment is no longer in the list.
                    if (loaded.none { it.assignmentId == detail }) detail = null
                    // Drop a local status once the server reports a newer version of the job.
                    loaded.forEach { job ->
                        val local = localStatuses[job.jobId] ?: return@forEach
                        // A local status survives until the server version passes it. With local
                        // 5, server 5 keeps it and server 6 drops it.
                        if (local.version < job.version) localStatuses.remove(job.jobId)
                    }
                } else jobsError = when (response.code) { -1 -> "Sprawdź połączenie z internetem."; 403 -> "Konto nie ma uprawnień do zleceń pracownika."; else -> "Spróbuj ponownie za chwilę." }
                if (tab != Tab.MORE) render()
                if (loaded != null) applyPendingAcceptance() else if (pendingAcceptance != null) notice("Odśwież zadania, aby dokończyć akceptację.", true)
            }
        }
    }

    private fun applyPendingAcceptance() {
        // While a status is being queued this waits; queueStatus calls it again when it finishes.
        if (statusBusy) return
        val pending = pendingAcceptance ?: return
        // It is cleared before the checks, so each pending acceptance is attempted at most once.
        pendingAcceptance = null
        val target = jobs?.firstOrNull { it.assignmentId == pending }?.let(::withLocalStatus)
        if (target == null || target.status == "paused" || target.status == "completed") {
            notice("Zlecenie nie jest już dostępne do akceptacji.", true); return
        }
        tab = Tab.TASKS; reportDraft = null; detail = pending
        if (canAccept(target)) queueStatus(target, "in_progress", accept = true) else { notice("Zlecenie ma już zapisany status."); render(keepScroll = false) }
    }

    private fun queueStatus(
        job: WorkerJob,
        status: String,
        undoOf: String? = null,
        accept: Boolean = false,
        report: ReportDraft? = null
    ) {
        if (statusBusy) return
        statusBusy = true; render()
        val epoch = accountEpoch
        val eventId = UUID.randomUUID().toString()
        val event = JSONObject()
            .put("assignmentId", job.assignmentId).put("eventId", eventId)
            .put("status", status).put("expectedVersion", job.version)
        if (undoOf != null) event.put("undoOf", undoOf)
        if (accept) event.put("accept", true)
        if (report != null) {
            event.put("note", report.note.trim())
            report.photo?.let { event.put("photoBase64", it) }
        }
        background {
            val queued = ConfirmationOutbox.enqueue(this, event)
            onUi {
                if (epoch != accountEpoch) return@onUi
                statusBusy = false
                if (queued) {
                    localStatuses[job.jobId] = LocalStatus(
                        if (undoOf != null || accept) null else eventId,
                        job.workerStatus,
                        status,
                        job.version + if (accept && job.workerStatus == status) 0 else 1,
                        job.assignmentId
                    )
                    // The identity check clears only the draft that was submitted, not one started
                    // since.
                    if (reportDraft === report) reportDraft = null
                    notice(
                        when {
                            accept -> "Akceptacja zapisana na telefonie. Trwa synchronizacja."
                            report != null -> "Zgłoszenie zapisane na telefonie. Trwa synchronizacja."
                            else -> "Status zapisany na telefonie."
                        }
                    )
                    readQueues()
                } else notice("Nie udało się zapisać statusu. Spróbuj ponownie.", true)
                render(); applyPendingAcceptance()
            }
            // The event is already stored; an immediate upload only confirms it sooner.
            if (queued && runCatching { ConfirmationOutbox.uploadWith(this, api) }.getOrDefault(false)) {
                onUi {
                    if (epoch != accountEpoch) return@onUi
                    notice(when {
                        accept -> "Zlecenie przyjęte."
                        report != null -> "Zgłoszenie zostało wysłane."
                        else -> "Status zapisany."
                    })
                    readQueues(); loadJobs()
                }
            }
        }
    }

    private fun confirmLogout() {
        // Logout waits for any in-flight status or shift write.
        if (statusBusy || shiftBusy) return
        // Queued or active service jobs and unsent shift boundaries would be stranded by logout,
        // so it is refused until they are gone.
        if (ServiceJobOutbox.active(this) != null || ServiceJobOutbox.pending(this) > 0) {
            notice("Zakończ samodzielne zlecenie i zsynchronizuj je przed wylogowaniem.", true)
            return
        }
        if (ShiftBoundaryOutbox.pending(this) > 0) {
            notice("Nie wylogowuj się przed wysłaniem zapisanych godzin. Połącz się z internetem i uruchom synchronizację.", true)
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Wylogować się z Evrevio?")
            .setMessage(
                if (shift?.working == true)
                    "Zmiana na serwerze pozostanie otwarta. Zapis GPS na tym telefonie zostanie zatrzymany."
                else "Przy następnym logowaniu podasz login i hasło."
            )
            .setNegativeButton("Anuluj", null)
            .setPositiveButton("Wyloguj się") { _, _ ->
                closeAccount("Wylogowano z aplikacji.")
                // The server logout runs in the background after local close, so a slow or failed
                // call does not keep the account open.
                background { api.logout() }
            }
        showStyled(dialog)
    }

    private fun showStyled(builder: AlertDialog.Builder): AlertDialog {
        val dialog = builder.show()
        // The window may be null, so styling is skipped in that case.
        dialog.window?.setBackgroundDrawable(InsetDrawable(ui.shape(ui.surface, 18, ui.border), ui.dp(10)))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
            isAllCaps = false; setTextColor(ui.blue)
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            isAllCaps = false; setTextColor(ui.coral)
        }
        return dialog
    }

}
