package com.evrevio.worker

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

class MainActivity : Activity() {
  private enum class Tab(val label: String, val icon: Symbol) { HOME("Pulpit", Symbol.HOME), PLAN("Plan", Symbol.PLAN), TASKS("Zadania", Symbol.TASKS), MORE("Więcej", Symbol.MORE), HOURS("Moje godziny", Symbol.CLOCK) }
  private val shortTime = DateTimeFormatter.ofPattern("HH:mm", Locale("pl", "PL"))
  private var hoursMonth: YearMonth = YearMonth.now(workerHoursZone)
  private val hoursCache = LinkedHashMap<YearMonth, WorkerHoursMonth>()
  private var pendingShifts: Int? = null
  private var hoursLoading = false
  private var hoursError: String? = null
  /**
   * Marked volatile because the background task compares against it.
   */
  @Volatile private var hoursRequest = 0
  private var timeRules = JSONObject()
  private var activeTimeRules = JSONObject()
  private var selectedTimeMode = "standard"
  private var activeTimeMode = "standard"
  private var accountEpoch = 0
  private lateinit var content: LinearLayout
  private var shift: Shift? = null
  private var shiftBusy = false
  private var signedIn = false
  private var syncError: String? = null
  private var syncing = false
  private var timer: TextView? = null
  private var tab = Tab.HOME

  private fun shiftCard() {
    val data = shift
    val working = data?.working == true
    val accent = if (working) ui.mint else ui.blue
    val card = ui.card(if (working) 0xff112925.toInt() else ui.surface, if (working) 0xff2a6154.toInt() else ui.border)
    ui.add(card, ui.row().apply {
      addView(ui.icon(Symbol.CLOCK, accent))
      addView(ui.eyebrow("CZAS PRACY", accent), LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(8) })
      addView(ui.chip(if (data == null) "Sprawdzanie" else if (working) "Zmiana trwa" else "Poza zmianą", accent))
    })
    timer = ui.text(elapsed(), 43, ui.ink, true).apply { fontFeatureSettings = "tnum"; letterSpacing = -0.04f }
    ui.add(card, checkNotNull(timer), 13)
    ui.add(card, ui.text(when {
      data == null -> if (syncError != null) "Odśwież dane, aby sprawdzić zmianę." else "Sprawdzamy stan zmiany na serwerze."
      !data.working -> "Czas zacznie się liczyć po rozpoczęciu pracy."
      data.started != null -> "Rozpoczęto o ${shortTime.format(data.started)}"
      else -> "Trwa rejestracja pracy."
    }, 13, ui.muted), 6)
    if (!working && data != null && timeRules.optBoolean("intervention", false)) {
      val modeLabel = if (selectedTimeMode == "intervention") "Interwencyjna (np. odśnieżanie)" else "Standardowa"
      ui.add(card, ui.text("Rodzaj pracy: $modeLabel", 13, ui.muted), 10)
      ui.add(card, ui.button("Zmień rodzaj pracy", ui.blue, outline = true) {
        selectedTimeMode = if (selectedTimeMode == "intervention") "standard" else "intervention"; render(false)
      }, 6)
    }
    if (working && activeTimeMode == "intervention") {
      ui.add(card, ui.text("Praca interwencyjna – specjalne zasady menedżera.", 12, ui.mint), 7)
    } else if (working && timeRules.optString("start").isNotBlank()) {
      ui.add(card, ui.text("Licznik rozliczeniowy zgodny z godzinami menedżera; pełne zdarzenia są zachowane.", 12, ui.muted), 7)
    }
    val button = if (data == null) ui.button("Odśwież dane", ui.blue, outline = true) { sync() }
                 else if (working) ui.button(if (!shiftBusy) "Zakończ pracę" else "Zapisywanie…", ui.danger, 0xff30202b.toInt()) { AlertDialog.Builder(this).setTitle("Zakończyć pracę?").setMessage("Zapiszemy godzinę zakończenia i wyłączymy śledzenie zmiany.").setNegativeButton("Anuluj", null).setPositiveButton("Zakończ pracę") { _, _ -> changeShift(false) }.showStyled() }
                 else ui.button(if (!shiftBusy) "Rozpocznij pracę" else "Zapisywanie…", 0xff0d2620.toInt(), ui.mint) { changeShift(true) }
    // With no shift data, the refresh button is disabled only while a sync runs.
    button.isEnabled = !shiftBusy && (data != null || !syncing)
    ui.add(card, button, 14); ui.add(content, card, 18)
  }

  private fun elapsed(): String {
    val data = shift ?: return "––:––:––"
    val started = data.started ?: return formatElapsed(data.working, null, Instant.now())
    if (data.working && activeTimeMode != "intervention") {
      // Billing counter: starts no earlier than the scheduled start and, with overtime approval,
      // stops at the scheduled end plus the grace minutes.
      val scheduledStart = activeTimeRules.optString("start")
      val scheduledEnd = activeTimeRules.optString("end")
      val days = activeTimeRules.optJSONArray("workDays")
      // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, and workDays entries are compared
      // against it. A missing workDays array allows every day.
      val today = started.atZone(ZoneId.of("Europe/Warsaw")).dayOfWeek.value
      val dayAllowed = days == null || (0 until days.length()).any { days.optInt(it) == today }
      // On a day outside workDays, the counter shows the plain elapsed time without any schedule
      // limits.
      if (!dayAllowed) return formatElapsed(true, started, Instant.now())
      val date = started.atZone(ZoneId.of("Europe/Warsaw")).toLocalDate()
      // A blank or unparseable scheduled start leaves this null, so counting begins at the actual
      // start.
      val startedAt = if (scheduledStart.isBlank()) null else runCatching { LocalTime.parse(scheduledStart) }.getOrNull()?.let { time -> date.atTime(time).atZone(ZoneId.of("Europe/Warsaw")).toInstant() }
      // The counter begins at the later of the actual and the scheduled start; for example,
      // clocking in at 06:40 for a 07:00 start counts from 07:00.
      val scheduledBeginning = if (startedAt != null && startedAt > started) startedAt else started
      val now = Instant.now()
      val limit = if (activeTimeRules.optString("overtime") == "approval" && scheduledEnd.isNotBlank()) {
        val endTime = runCatching { LocalTime.parse(scheduledEnd) }.getOrNull()
        endTime?.let {
          // When the scheduled end is earlier than the scheduled start, the shift runs overnight
          // and the end falls on the next day; for example, start 22:00 and end 06:00 put the end
          // on the following date.
          val hasStarted = scheduledStart.isNotBlank() && runCatching { LocalTime.parse(scheduledStart) }.getOrNull()?.let { start -> it < start } == true
          val endDate = if (hasStarted) date.plusDays(1) else date
          // Grace minutes extend the cap; for example, an end of 16:00 with 15 grace minutes stops
          // the counter at 16:15.
          endDate.atTime(it).atZone(ZoneId.of("Europe/Warsaw")).plusMinutes(activeTimeRules.optLong("graceMinutes", 0)).toInstant()
        }
      } else {
        null
      }
      // Without overtime approval the limit is null and the counter keeps running past the
      // scheduled end.
      return formatElapsed(true, scheduledBeginning, if (limit != null && now > limit) limit else now)
    }
    return formatElapsed(data.working, started, Instant.now())
  }

  private fun moreScreen() {
    ui.add(content, ui.title("Więcej"), 24)
    ui.add(content, ui.text("Lokalizacja, synchronizacja i Twoje konto.", 14, ui.muted), 7)
    statusCards(true)
    availabilityCard()
    ui.add(content, ui.eyebrow("KONTO"), 24)
    ui.add(content, ui.card().apply { ui.add(this, ui.text(prefs.getString("login", "Pracownik") ?: "", 16, ui.ink, true)); ui.add(this, ui.text("Evrevio · wersja ${getAppVersion()}", 13, ui.muted), 6); ui.add(this, ui.button("Wyloguj się", ui.danger, outline = true) { confirmLogout() }, 14) }, 9)
    ui.add(content, linkCard(Symbol.CLOCK, "Moje godziny", "Twoja ewidencja czasu pracy") { navigate(Tab.HOURS) }, 14)
  }

  private fun hoursScreen() {
    val month = hoursCache[hoursMonth]
    val pending = pendingShifts ?: 0
    // While shifts are still pending, the local shift state is newer than the server's month data.
    val active = if (pending > 0) shift?.working == true else month?.activeStartedAt != null
    renderWorkerHours(ui, content, hoursMonth, month, hoursLoading, hoursError, pending > 0, active && hoursMonth == YearMonth.now(workerHoursZone), { hoursMonth = hoursMonth.plusMonths(it.toLong()); loadHours(true) }) { loadHours() }
  }

  private fun loadHours(resetScrollAfterRestore: Boolean = false) {
    if (!signedIn || tab != Tab.HOURS) return
    val epoch = accountEpoch; val selectedMonth = hoursMonth; val request = ++hoursRequest
    hoursLoading = true; hoursError = null; render(!resetScrollAfterRestore)
    background {
      // Skips the network call if a newer load began before this one ran.
      if (request != hoursRequest) return@background
      val response = api.request("GET", "/api/v2/time/mine?month=$selectedMonth")
      val loaded = if (response.code == 200) runCatching { WorkerHoursMonth.parse(response.json(), selectedMonth) }.getOrNull() else null
      onUi {
        // Drops the result if the account changed or a newer request superseded this one.
        if (epoch != accountEpoch || request != hoursRequest) return@onUi
        hoursLoading = false
        if (loaded != null) {
          hoursCache[selectedMonth] = loaded
          // Keeps at most 12 months cached. The map keeps insertion order, so the month cached
          // first is evicted.
          if (hoursCache.size > 12) hoursCache.remove(hoursCache.keys.first())
        } else {
          // After 401 or 403, every cached month is cleared so none of them stays visible.
          if (response.code == 401 || response.code == 403) hoursCache.clear()
          // A code of -1 is treated as having no network connection.
          hoursError = when (response.code) { -1 -> "Brak połączenia z internetem."; 401, 403 -> "Brak dostępu do ewidencji tego konta."; else -> "Nie udało się odświeżyć godzin." }
        }
        if (tab == Tab.HOURS) render()
      }
    }
  }
}
