package com.evrevio.worker

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

import androidx.core.content.FileProvider

import java.io.File
import java.time.format.DateTimeFormatter
import java.util.Locale

class MainActivity : Activity() {
    private lateinit var content: LinearLayout
    private var tab = Tab.HOME
    private var message: String? = null
    private var detail: String? = null
    private var reportDraft: ReportDraft? = null
    private var readingPhoto = false
    private var statusBusy = false
    private var servicePhoto: String? = null
    private var servicePhotoPicking = false
    private val localStatuses = mutableMapOf<String, LocalStatus>()
    private var cameraFile: File? = null
    private val pickPhoto: Int
    private val takePhoto: Int
    private val locale: Locale
    private val fullTime: DateTimeFormatter

    private enum class Tab(val label: String, val icon: Symbol) { HOME("Pulpit", Symbol.HOME), PLAN("Plan", Symbol.PLAN), TASKS("Zadania", Symbol.TASKS), MORE("Więcej", Symbol.MORE), HOURS("Moje godziny", Symbol.CLOCK) }

    /**
     * Keeps the typed note in the draft, since render rebuilds the form and refills it from
     * draft.note.
     */
    private class ReportNoteWatcher(private val draft: ReportDraft) : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(text: Editable?) { draft.note = text?.toString().orEmpty() }
    }

    private fun jobDetail(rawJob: WorkerJob) {
        val job = withLocalStatus(rawJob)
        // While a draft exists the report form replaces the job details.
        reportDraft?.let { reportForm(job, it); return }
        ui.add(
            content,
            ui.button("Wróć do ${if (tab == Tab.PLAN) "planu" else if (tab == Tab.HOME) "pulpitu" else "zadań"}", ui.blue, secondary = true) {
                detail = null
                notice(null)
                render(false)
            },
            2,
        )
        ui.add(content, ui.eyebrow("SZCZEGÓŁY ZLECENIA"), 20)
        ui.add(content, ui.title(job.title), 8)
        // The job can still be "planned" on the server while this worker has started, so it is
        // shown as active.
        val displayStatus = if (job.status == "planned" && job.workerStatus == "in_progress") "active" else job.status
        val statusText = when (displayStatus) {
            "active" -> "Zlecenie w realizacji"
            "completed" -> "Zlecenie zakończone"
            else -> "Zlecenie zaplanowane"
        }
        val summaryRow = ui.row()
        summaryRow.addView(ui.chip(statusText))
        ui.add(content, summaryRow, 10)
        val orderCard = ui.card()
        field(orderCard, "Obiekt", job.site)
        if (job.address.isNotBlank()) field(orderCard, "Adres", job.address, 12)
        field(orderCard, "Rozpoczęcie", job.starts?.let(fullTime::format).orEmpty(), 12)
        field(orderCard, "Zakończenie", job.ends?.let(fullTime::format).orEmpty(), 12)
        ui.add(content, orderCard, 15)
        val description = ui.card()
        field(description, "Opis pracy", job.notes.ifBlank { "Brak dodatkowego opisu." })
        if (job.assignmentNotes.isNotBlank()) {
            field(description, "Uwagi do terminu", job.assignmentNotes, 14)
        }
        ui.add(content, description, 9)
        val reportStatus = ui.card()
        field(reportStatus, "Status zespołu", workerStatusLabel(job.workerStatus))
        // A local change counts only while it is not older than the server copy
        val pending = localStatuses[job.jobId]?.takeIf { it.version >= rawJob.version }
        // Strictly newer only: an equal version still keeps the undo button below, but the server
        // already holds it, so no waiting note is shown.
        if (pending != null && pending.version > rawJob.version) {
            ui.add(
                reportStatus,
                ui.text("Zmiana zapisana na telefonie. Czeka na potwierdzenie serwera.", 13, ui.muted),
                8,
            )
        }
        // Status changes need an assignment and stay locked for paused or completed jobs.
        val submitted = job.status != "paused" && job.status != "completed" && job.assignmentId.isNotBlank()
        val acceptAvailable = submitted && canAccept(job)
        if (acceptAvailable) {
            ui.add(reportStatus, ui.button("Akceptuję", Color.rgb(30, 19, 16), ui.coral) {
                queueStatus(job, "in_progress", acceptIfRequired = true)
            }.also { it.isEnabled = !statusBusy }, 14)
        }
        val choices = listOf("in_progress", "completed", "partial", "not_done")
        val label = if (statusBusy) "Zapisywanie…" else "Zmień status"
        ui.add(reportStatus, ui.button(label, Color.rgb(30, 19, 16), ui.coral) {
            AlertDialog.Builder(this)
                .setTitle("Wybierz status")
                .setSingleChoiceItems(
                    choices.map(::workerStatusLabel).toTypedArray(),
                    choices.indexOf(job.workerStatus),
                ) { dialog, index ->
                    dialog.dismiss()
                    val next = choices[index]
                    if (next == "in_progress") {
                        // Re-choosing the current "in_progress" queues again only when acceptance
                        // is still outstanding, so a repeat pick alone sends nothing.
                        if (next != job.workerStatus || canAccept(job)) {
                            queueStatus(job, next, acceptIfRequired = canAccept(job))
                        }
                    } else if (next != job.workerStatus) {
                        // Every other new status opens the report form instead of queuing at once,
                        // so note and photo can go with it.
                        reportDraft = ReportDraft(next)
                        render(false)
                    }
                }
                .setNegativeButton("Anuluj", null)
                .showStyled()
        }.also { it.isEnabled = !statusBusy && submitted }, 14)
        if (pending != null) {
            val previousEvent = pending.event
            if (previousEvent != null) {
                ui.add(reportStatus, ui.button("Cofnij ostatnią zmianę", ui.blue, secondary = true) {
                    // Undo sends the status held before the last change, tied to the event it
                    // reverses.
                    queueStatus(job, pending.previous, undoneEvent = previousEvent)
                }.also { it.isEnabled = !statusBusy }, 8)
            }
        }
        ui.add(content, reportStatus, 9)
    }

    private fun canAccept(job: WorkerJob): Boolean {
        // Acceptance is offered only for unaccepted jobs still planned or in progress.
        return !job.accepted && job.workerStatus in listOf("planned", "in_progress")
    }

    private fun reportForm(job: WorkerJob, draft: ReportDraft) {
        ui.add(content, ui.button("Wróć do szczegółów", ui.blue, secondary = true) { reportDraft = null; render(false) }, 4)
        ui.add(content, ui.title("Zgłoś wykonanie"), 22)
        ui.add(content, ui.text(job.title, 16, ui.muted), 7)
        val card = ui.card()
        field(card, "Wynik", workerStatusLabel(draft.status))
        ui.add(card, ui.text("Adnotacja do zlecenia", 14, ui.ink, true), 18)
        ui.add(card, EditText(this).apply {
            hint = "Co zostało zrobione?"
            contentDescription = "Adnotacja do zlecenia"
            setTextColor(ui.ink); setHintTextColor(ui.muted); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // Notes are capped at 2000 characters.
            filters = arrayOf(InputFilter.LengthFilter(2000)); minLines = 3; setText(draft.note)
            addTextChangedListener(ReportNoteWatcher(draft))
        }, 6)
        ui.add(card, ui.text(if (readingPhoto) "Przygotowywanie zdjęcia…" else if (draft.photo != null) "Zdjęcie gotowe do wysłania" else "Zdjęcie opcjonalne", 13, ui.muted), 12)
        ui.add(card, ui.button("Zrób zdjęcie", ui.blue, secondary = true) { chooseReportPhoto(true) }.also { it.isEnabled = !readingPhoto && !statusBusy }, 8)
        ui.add(card, ui.button("Wybierz zdjęcie", ui.blue, secondary = true) { chooseReportPhoto(false) }.also { it.isEnabled = !readingPhoto && !statusBusy }, 8)
        if (draft.photo != null) ui.add(card, ui.button("Usuń zdjęcie", ui.danger, secondary = true) { draft.photo = null; render() }.also { it.isEnabled = !readingPhoto && !statusBusy }, 8)
        ui.add(card, ui.button(if (statusBusy) "Zapisywanie…" else "Zapisz zgłoszenie", Color.rgb(30, 19, 16), ui.coral) {
            queueStatus(job, draft.status, draft = draft)
        }.also { it.isEnabled = !readingPhoto && !statusBusy }, 14)
        ui.add(content, card, 16)
    }

    private fun chooseReportPhoto(camera: Boolean) {
        try {
            if (camera) {
                val directory = File(cacheDir, "job-photos").apply { mkdirs() }
                val file = File.createTempFile("job-", ".jpg", directory)
                cameraFile = file
                val uri = FileProvider.getUriForFile(this, "$packageName.job-photos", file)
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    // ClipData carries the Uri so the grant flags apply to the output file.
                    putExtra(MediaStore.EXTRA_OUTPUT, uri); clipData = ClipData.newRawUri("Zdjęcie zlecenia", uri)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }.also { startActivityForResult(it, takePhoto) }
            } else Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE) }.also { startActivityForResult(it, pickPhoto) }
        } catch (_: Exception) { cameraFile?.delete(); cameraFile = null; servicePhotoPicking = false; notice("Nie można otworzyć źródła zdjęcia.", true) }
    }

    @Deprecated("Activity result callback for camera and document picker")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request != pickPhoto && request != takePhoto) return
        // The camera file is taken and cleared before any check, so a later result can never reuse
        // or delete it twice.
        val capturedFile = if (request == takePhoto) cameraFile else null; cameraFile = null
        val draft = reportDraft; val servicePhotoDraft = servicePhotoPicking; servicePhotoPicking = false
        // A capture with EXTRA_OUTPUT returns no data Uri, so the Uri is rebuilt from the temp
        // file with the same authority as when it was made.
        val uri = capturedFile?.let { FileProvider.getUriForFile(this, "$packageName.job-photos", it) } ?: data?.data
        // On cancel, no image or nothing waiting for it, the temp capture is removed and nothing
        // is read.
        if (result != RESULT_OK || uri == null || (draft == null && !servicePhotoDraft)) { capturedFile?.delete(); return }
        readingPhoto = true; render()
        background {
            // Any failure while preparing becomes null and is reported as a notice below.
            val data = runCatching { prepareJobPhoto(contentResolver, uri) }.getOrNull()
            // The temp capture is deleted whether preparing worked or not.
            capturedFile?.delete()
            onUi {
                readingPhoto = false
                // A service photo pick takes priority over any open report draft.
                if (servicePhotoDraft) { if (data != null) servicePhoto = data else notice("Nie udało się przygotować zdjęcia.", true); render(); return@onUi }
                // The user left or started another report while the photo was being prepared, so
                // the result is dropped rather than attached to the wrong draft.
                if (reportDraft != draft) return@onUi
                if (data != null) draft?.photo = data else notice("Nie udało się przygotować zdjęcia. Wybierz inny plik.", true)
                render()
            }
        }
    }

    private fun field(card: LinearLayout, name: String, value: String, topMargin: Int = 0) {
        ui.add(card, ui.eyebrow(name.uppercase(locale)), topMargin)
        // Blank values show a placeholder instead of an empty line.
        ui.add(card, ui.text(value.ifBlank { "Nie podano" }, 15), 5)
    }

}
