/*
 * Builds the monthly hours screen by appending WorkerUi views to content. It adds a header with
 * the month and buttons to change month or refresh, then status notices, then a summary card and
 * one card per day from the WorkerHoursMonth. The caller passes all state as arguments and gets
 * month steps and refreshes back through the selectMonth and refresh callbacks. Times are shown in
 * workerHoursZone with Polish month and day names.
 */
package com.evrevio.worker

import android.widget.LinearLayout
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Used to format times and to decide which month is current and on which local date a shift ends.
 */
val workerHoursZone: ZoneId = ZoneId.of("Europe/Warsaw")
private val polish = Locale.forLanguageTag("pl-PL")
private val monthLabel = DateTimeFormatter.ofPattern("LLLL yyyy", polish)
private val dayLabel = DateTimeFormatter.ofPattern("EEEE, dd.MM", polish)
/**
 * An Instant has no zone of its own, so both instant formatters need withZone to print a
 * wall-clock time.
 */
private val clockLabel = DateTimeFormatter.ofPattern("HH:mm", polish).withZone(workerHoursZone)
private val overnightLabel = DateTimeFormatter.ofPattern("dd.MM HH:mm", polish).withZone(workerHoursZone)

/**
 * For example, 45 gives "45 min" and 135 gives "2 godz. 15 min". A negative value takes the first
 * branch.
 */
private fun Int.minutesLabel(): String = if (this < 60) {
    "$this min"
} else {
    "${this / 60} godz. ${this % 60} min"
}

fun renderWorkerHours(
    ui: WorkerUi,
    content: LinearLayout,
    month: YearMonth,
    report: WorkerHoursMonth?,
    loading: Boolean,
    error: String?,
    pending: Boolean,
    working: Boolean,
    selectMonth: (Long) -> Unit,
    refresh: () -> Unit,
) {
    ui.add(content, ui.title("Moje godziny"), top = 24)
    ui.add(
        content,
        ui.text(
            month.format(monthLabel).replaceFirstChar { it.titlecase(polish) },
            size = 18,
            color = ui.ink,
            bold = true,
        ),
        top = 12,
    )
    val row = ui.row()
    val previous = ui.button("Poprzedni miesiąc", ui.blue) { selectMonth(-1L) }
    // Backward stepping is disabled only when January of year 1 or earlier is shown.
    previous.isEnabled = month.year > 1 || month.monthValue > 1
    ui.weight(row, previous)
    val next = ui.button("Następny miesiąc", ui.blue) { selectMonth(1L) }
    // Forward stepping stays enabled only while the shown month is before the current month in
    // workerHoursZone, so future months cannot be reached here.
    next.isEnabled = month < YearMonth.now(workerHoursZone)
    ui.weight(row, next, 8)
    ui.add(content, row, top = 10)
    // The label and the enabled state both follow loading, so a second refresh cannot start while
    // one is running.
    val refreshButton = ui.button(if (loading) "Odświeżanie…" else "Odśwież godziny", ui.blue, action = refresh)
    refreshButton.isEnabled = !loading
    ui.add(content, refreshButton, top = 8)
    if (pending) {
        ui.add(content, ui.text("Godziny zapisane na telefonie oczekują na synchronizację. Poniżej jest stan serwera.", size = 14, color = ui.coral), top = 12)
    }
    error?.let {
        // If an older report is still available, the error text also says that the last fetched
        // data is shown.
        ui.add(content, ui.text(if (report == null) it else "$it Pokazano ostatnie pobrane dane.", size = 14, color = ui.coral), top = 12)
    }
    // The open day card already shows the working state when the server reports one.
    if (working && report?.days?.any { it.open } != true) {
        // This also shows when report is null, because `!= true` treats a missing report as having
        // no open day.
        ui.add(content, ui.text(if (pending) "W trakcie pracy · START oczekuje na synchronizację" else "W trakcie pracy", size = 14, color = ui.mint, bold = true), top = 12)
    }
    // Without a report, only the header, buttons and notices are shown.
    if (report == null) return
    ui.card().also { view ->
        ui.add(view, ui.eyebrow("PRZEPRACOWANO"))
        ui.add(view, ui.title(report.recordedMinutes.minutesLabel(), 26), top = 7)
        // The billable total appears only when it differs from the recorded total.
        if (report.creditedMinutes != report.recordedMinutes) {
            ui.add(view, ui.text("Do rozliczenia · ${report.creditedMinutes.minutesLabel()}", size = 14, color = ui.muted), top = 6)
        }
        ui.add(view, ui.text("Dni z ewidencją · ${report.days.size}", size = 13, color = ui.muted), top = 6)
        ui.add(view, ui.text("Stan na ${overnightLabel.format(report.asOf)}", size = 13, color = ui.muted), top = 6)
    }.also { ui.add(content, it, top = 16) }
    if (report.days.isEmpty()) {
        ui.add(content, ui.text("Brak zapisanych godzin w tym miesiącu.", size = 14, color = ui.muted), top = 16)
    }
    // Days arrive from WorkerHoursMonth.parse already sorted newest first.
    report.days.forEach { day ->
        ui.card().also { view ->
            val from = clockLabel.format(day.from)
            val to = day.to?.let { instant ->
                val sameShiftDay = instant.atZone(workerHoursZone).toLocalDate() == day.date
                if (sameShiftDay) clockLabel.format(instant) else overnightLabel.format(instant)
            } ?: "—"
            ui.add(view, ui.text(day.date.format(dayLabel).replaceFirstChar { it.titlecase(polish) }, size = 16, color = ui.ink, bold = true))
            ui.add(view, ui.text("Od $from   Do $to", size = 14, color = ui.muted), top = 5)
            ui.add(view, ui.text(day.recordedMinutes.minutesLabel(), size = 16, color = ui.ink, bold = true), top = 5)
            if (day.creditedMinutes != day.recordedMinutes) {
                ui.add(view, ui.text("Do rozliczenia · ${day.creditedMinutes.minutesLabel()}", size = 13, color = ui.muted), top = 5)
            }
            if (day.pauseMinutes > 0) {
                ui.add(view, ui.text("Wstrzymanie pracy · ${day.pauseMinutes.minutesLabel()}", size = 13, color = ui.muted), top = 5)
            }
            if (day.open) {
                // The label notes that this is the server state when local changes are pending or
                // the last fetch failed, because the phone may know more.
                ui.add(view, ui.text(if (pending || error != null) "W trakcie pracy · stan serwera" else "W trakcie pracy", size = 14, color = ui.mint, bold = true), top = 5)
            }
        }.also { ui.add(content, it, top = 9) }
    }
}
