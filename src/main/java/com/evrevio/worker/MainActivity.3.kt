package com.evrevio.worker

import android.app.Activity
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var content: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    private var accountEpoch = 0
    private var readingPhoto = false

    private var serviceForm = false
    private var servicePhoto: String? = null
    private var servicePhotoPicking = false
    private var serviceBusy = false
    private var serviceTimer: TextView? = null
    private var serviceTypeDraft = ""
    private var serviceObjectDraft = ""
    private var serviceAddressDraft = ""
    private var serviceDescriptionDraft = ""
    private var serviceNoteDraft = ""
    private var serviceMissingDraft = ""

    private fun serviceElapsed(): String {
        val start = ServiceJobOutbox.active(this) ?: return "00:00:00"
        // An unparsable started_at shows as zero, and a start time in the future is clamped to
        // zero. For example, 3725 s displays as "01:02:05".
        val seconds = runCatching {
            java.time.Duration.between(java.time.Instant.parse(start.getString("started_at")), java.time.Instant.now()).seconds.coerceAtLeast(0)
        }.getOrDefault(0L)
        return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    private fun serviceCard() {
        val active = ServiceJobOutbox.active(this)
        ui.add(content, ui.card().also { card ->
            ui.add(card, ui.eyebrow("SZYBKIE ZLECENIE"))
            if (active != null) {
                ui.add(card, ui.text(active.optString("object_name"), 18, ui.ink, true), 8)
                ui.add(card, ui.text("${active.optString("service_type")} · W trakcie", 14, ui.mint), 5)
                serviceTimer = ui.text(serviceElapsed(), 24, ui.ink, true)
                ui.add(card, checkNotNull(serviceTimer), 8)
                ui.add(card, ui.button("Zakończ zlecenie", ui.danger, filled = true) {
                    servicePhoto = null
                    serviceNoteDraft = ""
                    serviceMissingDraft = ""
                    serviceForm = true
                    render(false)
                }.also { it.isEnabled = !serviceBusy }, 10)
            } else {
                ui.add(card, ui.text("Rozpocznij usługę i przygotuj protokół wykonania.", 14, ui.muted), 8)
                ui.add(card, ui.button("Nowe zlecenie", ui.blue, filled = true) {
                    // The service type draft is kept between jobs. The other start fields are
                    // cleared.
                    servicePhoto = null
                    serviceObjectDraft = ""
                    serviceAddressDraft = ""
                    serviceDescriptionDraft = ""
                    serviceMissingDraft = ""
                    serviceForm = true
                    render(false)
                }.also { it.isEnabled = !serviceBusy }, 10)
            }
            val pending = ServiceJobOutbox.pending(this)
            if (pending > 0) ui.add(card, ui.text("Zapisane na telefonie · do synchronizacji: $pending", 13, ui.muted), 8)
            ServiceJobOutbox.error(this)?.let { ui.add(card, ui.text(it, 13, ui.danger), 8) }
            // Shows at most the first three finished jobs, in the outbox's order.
            ServiceJobOutbox.items(this).filter { !it.isNull("ended_at") }.take(3).forEach {
                ui.add(card, ui.text("${it.optString("object_name")} · Wykonane", 13, ui.muted), 8)
            }
        }, 16)
    }

    private fun serviceJobForm() {
        val active = ServiceJobOutbox.active(this)
        val starting = active == null
        ui.add(content, ui.button("Wróć", ui.blue, filled = true) { serviceForm = false; render(false) }.also { it.isEnabled = !serviceBusy }, 4)
        ui.add(content, ui.title(if (starting) "Nowe zlecenie" else "Zakończ zlecenie"), 22)
        ui.add(content, ui.card().also { card ->
            fun input(label: String, value: String, length: Int = 200, multi: Boolean = false, save: (String) -> Unit) {
                ui.add(card, ui.text(label, 14, ui.ink, true), 12)
                val field = EditText(this).also {
                    it.contentDescription = label
                    it.hint = label
                    it.setText(value)
                    it.setTextColor(ui.ink)
                    it.setHintTextColor(ui.muted)
                    it.inputType = InputType.TYPE_CLASS_TEXT or if (multi) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
                    it.filters = arrayOf(InputFilter.LengthFilter(length))
                    it.isEnabled = !serviceBusy
                }
                field.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(text: Editable?) = Unit
                    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    // The draft is saved on every keystroke so the text survives re-renders of the
                    // form.
                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) { save(text.toString()) }
                })
                ui.add(card, field, 5)
            }
            if (starting) {
                input("Rodzaj usługi", serviceTypeDraft, 100) { serviceTypeDraft = it }
                input("Nazwa obiektu lub klienta", serviceObjectDraft) { serviceObjectDraft = it }
                input("Adres (opcjonalnie)", serviceAddressDraft, 500) { serviceAddressDraft = it }
                input("Opis (opcjonalnie)", serviceDescriptionDraft, 2000, true) { serviceDescriptionDraft = it }
            } else {
                field(card, "Obiekt", active?.optString("object_name") ?: "")
                input("Notatka (opcjonalnie)", serviceNoteDraft, 2000, true) { serviceNoteDraft = it }
            }
            ui.add(card, ui.text(if (starting) "Zdjęcie PRZED" else "Zdjęcie PO", 14, ui.ink, true), 14)
            ui.add(card, ui.text(if (servicePhoto == null) "Dodaj zdjęcie usługi" else "Zdjęcie gotowe", 13, ui.muted), 5)
            // Marks the next photo result as belonging to this form.
            ui.add(card, ui.button("Zrób zdjęcie", ui.blue, filled = true) { servicePhotoPicking = true; chooseReportPhoto(true) }.also { it.isEnabled = !serviceBusy && !readingPhoto }, 8)
            ui.add(card, ui.button("Wybierz zdjęcie", ui.blue, filled = true) { servicePhotoPicking = true; chooseReportPhoto(false) }.also { it.isEnabled = !serviceBusy && !readingPhoto }, 8)
            input("Przyczyna braku zdjęcia (jeśli nie możesz go dodać)", serviceMissingDraft, 500) { serviceMissingDraft = it }
            ui.add(card, ui.button(if (serviceBusy) "Zapisywanie…" else if (starting) "Rozpocznij zlecenie" else "Zakończ zlecenie", ui.blue, filled = true) { saveService(starting) }.also { it.isEnabled = !serviceBusy && !readingPhoto }, 16)
        }, 16)
    }

    private fun saveService(starting: Boolean) {
        if (serviceBusy) return
        val active = ServiceJobOutbox.active(this)
        if (starting && (serviceTypeDraft.isBlank() || serviceObjectDraft.isBlank())) {
            notice("Podaj rodzaj usługi i nazwę obiektu.", true); return
        }
        // Either a photo or a reason for its absence is required, for both start and finish.
        if (servicePhoto == null && serviceMissingDraft.isBlank()) {
            notice("Dodaj zdjęcie lub podaj przyczynę jego braku.", true); return
        }
        // Finishing with no active job returns without any notice.
        if (!starting && active == null) return
        val event = JSONObject()
            .put("jobId", if (starting) UUID.randomUUID().toString() else active!!.getString("id"))
            .put("eventId", UUID.randomUUID().toString())
            .put("kind", if (starting) "start" else "finish")
            .put("occurredAt", java.time.Instant.now().toString())
        // The start fields and the note are mutually exclusive. A finish event carries only the
        // note.
        if (starting) event.put("serviceType", serviceTypeDraft.trim())
            .put("objectName", serviceObjectDraft.trim())
            .put("address", serviceAddressDraft.trim())
            .put("description", serviceDescriptionDraft.trim())
        else event.put("note", serviceNoteDraft.trim())
        servicePhoto?.let { event.put("photoBase64", it) }
        // The reason is sent only when there is no photo.
        if (servicePhoto == null) event.put("missingPhotoReason", serviceMissingDraft.trim())
        if (hasLocation() && locationEnabled()) {
            // Saved only when a capture will actually be attempted below, using the same
            // condition.
            event.put("_fixPendingUntil", System.currentTimeMillis() + 14_000)
        }
        // The event is written to the outbox before any location wait, so the job survives even if
        // the fix never arrives.
        if (!runCatching { ServiceJobOutbox.saveEvent(this, event) }.getOrDefault(false)) {
            notice("Nie udało się zapisać zlecenia. Sprawdź wolne miejsce na telefonie.", true); return
        }
        // serviceBusy stays true until commit runs and disables every form button meanwhile.
        serviceBusy = true
        serviceForm = false
        servicePhoto = null
        updateTracking()
        render()
        val epoch = accountEpoch
        val committed = booleanArrayOf(false)
        // Runs once: with the captured location, or without it after the timeout.
        fun commit(fix: Location?) {
            // Runs at most once: whichever of the timeout or the location callback comes first
            // wins. A result that arrives after the account epoch has changed is dropped.
            if (committed[0] || epoch != accountEpoch) return
            committed[0] = true
            // A fix is kept only if it reports an accuracy of 200 m or better and was taken within
            // 180 s of occurredAt, before or after. For example, a fix 190 s old or with 250 m
            // accuracy is ignored and the event syncs without one.
            val acceptedFix = fix?.takeIf {
                it.hasAccuracy() && it.accuracy <= 200 &&
                    Math.abs(it.time - java.time.Instant.parse(event.getString("occurredAt")).toEpochMilli()) <= 180_000
            }
            acceptedFix?.let {
                event.put("fix", JSONObject()
                    .put("latitude", it.latitude)
                    .put("longitude", it.longitude)
                    .put("accuracyM", it.accuracy)
                    .put("recordedAt", java.time.Instant.ofEpochMilli(it.time).toString()))
            }
            // Called even when no fix was accepted, passing null, so the stored event is always
            // updated after the wait. A failure here is ignored because the event itself is
            // already saved.
            runCatching { ServiceJobOutbox.attachFix(this, event.getString("eventId"), event.optJSONObject("fix")) }
            serviceBusy = false
            notice("Zlecenie zapisane na telefonie. Trwa synchronizacja.")
            sync(true)
            render()
        }
        if (hasLocation() && locationEnabled()) {
            // This timeout is 500 ms shorter than the 14 s _fixPendingUntil stored in the event,
            // so commit runs before that deadline passes.
            handler.postDelayed({ commit(null) }, 13_500)
            ShiftLocationCapture.capture(this) { commit(it) }
        } else {
            // Without location, commit at once. Permission is requested only when it is missing,
            // not when location is merely switched off.
            commit(null)
            if (!hasLocation()) requestLocation()
        }
    }
}
