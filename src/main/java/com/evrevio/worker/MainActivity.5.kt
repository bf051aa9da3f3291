package com.evrevio.worker

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

class MainActivity : Activity() {
    private enum class Tab(
        val label: String,
        val icon: Symbol
    ) {
        HOME("Pulpit", Symbol.HOME),
        PLAN("Plan", Symbol.PLAN),
        TASKS("Zadania", Symbol.TASKS),
        MORE("Więcej", Symbol.MORE),
        HOURS("Moje godziny", Symbol.CLOCK)
    }

    private var tab: Tab? = null
    private var detail: String? = null
    private var accountEpoch = 0
    private lateinit var content: LinearLayout
    private var gpsLine: TextView? = null
    private var syncLine: TextView? = null
    private var jobs: List<WorkerJob>? = null
    private var jobsLoading = false
    private var jobsError: String? = null
    private var shift: Shift? = null
    private var syncing = false
    private var taskFilter = JobFilter.TODAY
    private val localStatuses = mutableMapOf<String, LocalStatus>()
    private val zone = ZoneId.systemDefault()
    private val locale: Locale = Locale.forLanguageTag("pl-PL")
    private val fullDay = DateTimeFormatter.ofPattern("d MMMM", locale)
    private var busyReason = ""
    private var availabilitySaving = false

    private fun availabilityCard() {
        val card = ui.card()
        ui.add(card, ui.text("Dostępność", 16, ui.ink, true))
        if (busyReason.isNotBlank()) {
            ui.add(card, ui.text("Zajęty · ustawione przez Ciebie", 13, ui.coral, true), 6)
            ui.add(card, ui.text(busyReason, 14, ui.muted), 5)
        }
        ui.add(
            card,
            ui.button(
                if (busyReason.isBlank()) "Ustaw zajęty" else "Zmień powód",
                ui.blue,
                outline = true
            ) {
                val input = EditText(this).apply {
                    hint = "Co teraz robisz?"
                    setTextColor(ui.ink)
                    setHintTextColor(ui.muted)
                    filters = arrayOf(InputFilter.LengthFilter(400))
                    setText(busyReason)
                }
                val dialog = AlertDialog.Builder(this)
                    .setTitle("Zajęty z powodu")
                    .setView(input)
                    .setNegativeButton("Anuluj", null)
                    .setPositiveButton("Zapisz", null)
                    .showStyled()
                // Replaces the default listener so the dialog stays open when the reason is blank.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // The reason is trimmed, so input of only spaces is rejected like empty input.
                    // The length filter above caps the input at 400 characters.
                    val reason = input.text.toString().trim()
                    if (reason.isBlank()) {
                        input.error = "Podaj powód"
                    } else {
                        dialog.dismiss()
                        saveAvailability(reason)
                    }
                }
            }.apply { isEnabled = !availabilitySaving },
            10
        )
        if (busyReason.isNotBlank()) {
            ui.add(
                card,
                ui.button("Zakończ zajętość", ui.blue, outline = true) { saveAvailability(null) }
                    .apply { isEnabled = !availabilitySaving },
                8
            )
        }
        ui.add(content, card, 14)
    }

    private fun saveAvailability(reason: String?) {
        // Ignores a second tap while a save is in flight, so only one request is sent at a time.
        if (availabilitySaving) return
        availabilitySaving = true
        // Renders before the request starts so the availability buttons show as disabled while it
        // runs.
        render()
        // The epoch is captured now so that a reply for an account that has since changed can be
        // recognised and dropped.
        val epoch = accountEpoch
        background {
            val response = api.request(
                "POST",
                "/api/v2/tracking/my-availability",
                JSONObject().put("reason", reason ?: JSONObject.NULL)
            )
            onUi {
                // Drop responses that arrive after the account has changed.
                if (epoch != accountEpoch) return@onUi
                availabilitySaving = false
                if (response.code == 200) {
                    // The reason is taken from the server reply, not from the input, and a missing
                    // "busy_reason" becomes an empty string, which counts as not busy.
                    busyReason = response.json()?.string("busy_reason").orEmpty()
                    notice(if (busyReason.isBlank()) "Zakończono zajętość." else "Ustawiono zajętość na mapie.")
                } else {
                    notice("Nie udało się zapisać dostępności. Sprawdź połączenie.", true)
                }
                render()
            }
        }
    }

    private fun statusCards(expanded: Boolean) {
        val location = ui.card()
        val locationRow = ui.row()
        locationRow.addView(ui.icon(Symbol.PIN))
        val locationText = ui.column()
        ui.add(locationText, ui.text("Lokalizacja GPS", 15, ui.ink, true))
        // Reassigned on every render, so the field always refers to the view of the latest render.
        gpsLine = ui.text(gpsStatus(), 13, ui.muted).also {
            ui.add(locationText, it, 5)
        }
        locationRow.addView(
            locationText,
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = ui.dp(11) }
        )
        ui.add(location, locationRow)
        if (expanded) {
            ui.add(location, ui.text("Tryb menedżera  ·  ${modeLabel()}", 13, ui.muted), 10)
            if (shift?.mode?.let { continuous(it) } == true) {
                ui.add(
                    location,
                    ui.button("Ustawienia lokalizacji", ui.blue, outline = true) {
                        // Without location permission the button asks for it. With permission it
                        // opens the system location settings.
                        if (!hasLocation()) {
                            requestLocation()
                        } else {
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                    },
                    12
                )
            }
        }
        ui.add(content, location, if (expanded) 18 else 9)

        val sync = ui.card()
        val syncRow = ui.row()
        syncRow.addView(ui.icon(Symbol.SYNC))
        val syncText = ui.column()
        ui.add(syncText, ui.text("Synchronizacja", 15, ui.ink, true))
        syncLine = ui.text(syncStatus(), 13, ui.muted).also {
            ui.add(syncText, it, 5)
        }
        syncRow.addView(
            syncText,
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = ui.dp(11) }
        )
        ui.add(sync, syncRow)
        if (expanded) {
            ui.add(
                sync,
                ui.button(
                    if (syncing) "Odświeżanie…" else "Odśwież dane i ponów wysyłkę",
                    ui.blue,
                    outline = true
                ) { this@MainActivity.sync(true) }.apply { isEnabled = !syncing },
                12
            )
        }
        ui.add(content, sync, 8)
    }

    private fun jobScreen() {
        serviceCard()
        val plan = tab == Tab.PLAN
        ui.add(content, ui.title(if (plan) "Mój plan" else "Zadania"), 24)
        ui.add(
            content,
            ui.text(
                if (plan) "Harmonogram Twoich przypisanych zleceń."
                else "Sprawdź zlecenia i aktualizuj ich status.",
                14,
                ui.muted
            ),
            7
        )
        // The plan tab always uses the PLAN filter and shows no filter segments. The chosen
        // taskFilter applies only to the tasks tab.
        val filter = if (plan) JobFilter.PLAN else taskFilter
        if (!plan) {
            val filters = ui.row()
            filters.background = ui.shape(ui.surface, 14, ui.border)
            ui.pad(filters, 4, 4)
            JobFilter.entries.forEach { item ->
                val selected = filter == item
                ui.button(
                    item.label,
                    if (selected) ui.coral else ui.muted,
                    if (selected) ui.raised else ui.surface
                ) {
                    taskFilter = item
                    // Only the stored filter changes; the jobs are filtered again from memory on
                    // the next render.
                    render(false)
                }.also { segment ->
                    segment.isSelected = selected
                    segment.textSize = 13f
                    ui.pad(segment, 3, 9)
                    // The TODAY segment gets weight 0 and each other segment weight 3, so the
                    // others share the remaining width.
                    ui.weight(filters, segment, if (item == JobFilter.TODAY) 0 else 3)
                }
            }
            ui.add(content, filters, 17)
        }
        val jobs = selectedJobs(filter)
        // The error message wins over the empty and loading messages. While jobs are loading or
        // not yet fetched, no second line is shown.
        if (jobsError != null || jobs.isEmpty()) {
            val state = ui.card()
            ui.add(
                state,
                ui.text(
                    when {
                        jobsError != null -> "Nie udało się odświeżyć zleceń"
                        jobsLoading || this.jobs == null -> "Pobieranie zleceń…"
                        filter == JobFilter.DONE -> "Brak zakończonych zadań"
                        filter == JobFilter.TODAY -> "Brak otwartych zleceń na dziś"
                        else -> "Brak zaplanowanych zleceń"
                    },
                    16,
                    ui.ink,
                    true
                )
            )
            (jobsError ?: if (!jobsLoading && this.jobs != null) {
                "Gdy pojawią się zlecenia w tej sekcji, zobaczysz je tutaj."
            } else {
                null
            })?.let {
                ui.add(state, ui.text(it, 13, ui.muted), 7)
            }
            if (jobsError != null) {
                ui.add(
                    state,
                    ui.button("Spróbuj ponownie", ui.blue, outline = true) {
                        loadJobs()
                    },
                    12
                )
            }
            ui.add(content, state, 16)
        }
        var currentDay: LocalDate? = null
        jobs.forEachIndexed { index, job ->
            val day = job.day(zone)
            // A heading is added whenever the day changes between neighbours, so jobs of one day
            // that are not adjacent get a second heading. The index check is needed because a
            // first job with no day equals the initial null and would otherwise get no heading.
            if (index == 0 || currentDay != day) {
                currentDay = day
                val heading = when (day) {
                    // Today and tomorrow are worked out again for every heading, in the device's
                    // time zone.
                    LocalDate.now(zone) -> "DZISIAJ"
                    LocalDate.now(zone).plusDays(1) -> "JUTRO"
                    null -> "BEZ TERMINU"
                    else -> day.format(fullDay).uppercase(locale)
                }
                ui.add(content, ui.eyebrow(heading), 19)
            }
            ui.add(content, jobTile(job), 8)
        }
    }

    private fun selectedJobs(filter: JobFilter): List<WorkerJob> {
        return (jobs ?: emptyList()).map(::withLocalStatus).let { withStatus ->
            val today = LocalDate.now(zone)
            filter.select(withStatus, today, zone)
        }
    }

    private fun withLocalStatus(job: WorkerJob): WorkerJob {
        val local = localStatuses[job.jobId] ?: return job
        // A local status wins only when its version is at least the server's. On equal versions
        // the local value is kept, so a merged job passed in again comes out unchanged.
        if (local.version < job.version) return job
        return job.copy(
            workerStatus = local.value,
            version = local.version,
            accepted = job.accepted ||
                (local.assignmentId == job.assignmentId && local.value == "in_progress")
        )
    }

    private fun jobTile(job: WorkerJob): View {
        // The jobs passed in are already merged in selectedJobs, so this second merge changes
        // nothing for them.
        val effectiveJob = withLocalStatus(job)
        return linkCard(
            Symbol.TASKS,
            effectiveJob.title,
            listOf(effectiveJob.site, timeSlot(effectiveJob))
                .filter { it.isNotBlank() }
                .joinToString("  ·  "),
            workerStatusLabel(
                if (effectiveJob.status == "completed") "completed" else effectiveJob.workerStatus
            )
        ) {
            // The assignment id, not the job id, is what selects the open detail.
            detail = effectiveJob.assignmentId
            notice(null)
            render(false)
        }
    }

    private fun linkCard(
        symbol: Symbol,
        title: String,
        description: String,
        tag: String? = null,
        action: () -> Unit
    ): View {
        val row = ui.row()
        row.background = ui.ripple(ui.surface, 16, ui.border)
        ui.pad(row, 13, 13)
        // Focusable so that the whole row, not just its text, can be reached and activated as one
        // element.
        row.isFocusable = true
        row.setOnClickListener { action() }
        row.addView(
            FrameLayout(this).apply {
                background = ui.shape(ui.raised, 12)
                addView(
                    ui.icon(symbol),
                    FrameLayout.LayoutParams(ui.dp(22), ui.dp(22), Gravity.CENTER)
                )
            },
            LinearLayout.LayoutParams(ui.dp(42), ui.dp(42))
        )
        val text = ui.column()
        ui.add(text, ui.text(title, 16, ui.ink, true))
        if (description.isNotBlank()) ui.add(text, ui.text(description, 13, ui.muted), 4)
        tag?.let { ui.add(text, ui.text(it, 12, ui.blue, true), 5) }
        row.addView(
            text,
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = ui.dp(11) }
        )
        row.addView(
            ui.icon(Symbol.ARROW, ui.muted, 19)
        )
        return row
    }

}
