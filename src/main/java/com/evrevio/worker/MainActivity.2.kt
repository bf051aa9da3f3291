package com.evrevio.worker

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class MainActivity : Activity() {
    private enum class Tab(val label: String, val icon: Symbol) {
        HOME("Pulpit", Symbol.HOME),
        PLAN("Plan", Symbol.PLAN),
        TASKS("Zadania", Symbol.TASKS),
        MORE("Więcej", Symbol.MORE),
        HOURS("Moje godziny", Symbol.CLOCK)
    }

    private val locale: Locale by lazy {
        // Configuration.locales exists only from API 24. Older devices fall back to the deprecated
        // single locale.
        if (Build.VERSION.SDK_INT >= 24) resources.configuration.locales[0] else @Suppress("DEPRECATION") resources.configuration.locale
    }
    private val zone: ZoneId by lazy { workerHoursZone }
    private val fullDay: DateTimeFormatter by lazy {
        DateTimeFormatter.ofPattern("EEEE, d MMMM", locale)
    }

    private lateinit var content: LinearLayout
    private lateinit var nav: LinearLayout
    private var updateLine: TextView? = null

    private var canRetryRestore = false
    private var accessForTracking: String? = null
    private var restoring = false
    private var tab: Tab = Tab.HOME
    private var jobs: List<WorkerJob>? = null
    private var jobsError: String? = null
    private var detail: String? = null
    private var reportDraft: ReportDraft? = null
    private var hoursMonth: YearMonth? = null
    private var shift: Shift? = null

    private fun loginScreen() {
        content.addView(ui.logo(138, 120).apply {
            (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        })
        ui.add(content, ui.eyebrow("APLIKACJA PRACOWNIKA").apply { gravity = Gravity.CENTER }, dp = 24)
        ui.add(content, ui.title("Witaj w Evrevio", 32).apply { gravity = Gravity.CENTER }, dp = 8)
        ui.add(content, ui.text("Zaloguj się do swojego konta pracownika.", 14, ui.muted).apply {
            gravity = Gravity.CENTER
        }, dp = 10)

        val card = ui.card(padDp = 17)
        ui.add(content, card, dp = 24)
        if (restoring || canRetryRestore) {
            ui.add(card, ui.title(if (restoring) "Przywracanie sesji" else "Połącz z Evrevio", 21))
            ui.add(card, ui.text(if (restoring) "Sprawdzamy Twoje konto…" else "Sesja jest zapisana na tym telefonie.", 14,
                ui.muted), dp = 10)
            if (canRetryRestore) ui.add(card, ui.button("Spróbuj ponownie", Color.rgb(30, 19, 16), ui.coral) { restore() }, dp = 18)
            showMessage(card)
        } else {
            ui.add(card, ui.eyebrow("DANE LOGOWANIA"))
            ui.add(card, ui.text("Login", 13, ui.ink, true), dp = 16)
            val username = loginField("Twój login", InputType.TYPE_CLASS_TEXT
                or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            username.setAutofillHints(View.AUTOFILL_HINT_USERNAME)
            username.imeOptions = EditorInfo.IME_ACTION_NEXT
            // Generated ids let nextFocusForwardId below point from the login field to the
            // password field.
            username.id = View.generateViewId()
            ui.add(card, username, dp = 7)
            ui.add(card, ui.text("Hasło", 13, ui.ink, true), dp = 14)
            val passwordRow = ui.row()
            val password = loginField("Twoje hasło", InputType.TYPE_CLASS_TEXT
                or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
            password.imeOptions = EditorInfo.IME_ACTION_DONE
            password.id = View.generateViewId()
            username.nextFocusForwardId = password.id
            password.transformationMethod = PasswordTransformationMethod.getInstance()
            ui.weight(passwordRow, password)
            val revealButton = ui.button("Pokaż", ui.blue, ui.raised, true) {}
            revealButton.contentDescription = "Pokaż hasło"
            revealButton.setOnClickListener {
                // A masked password gets revealed, a revealed one gets masked again.
                val revealed = password.transformationMethod != null
                password.transformationMethod = if (revealed) {
                    null
                } else {
                    PasswordTransformationMethod.getInstance()
                }
                // Keeps the caret at the end of the text after switching between masked and plain
                // display.
                password.setSelection(password.text.length)
                revealButton.text = if (revealed) "Ukryj" else "Pokaż"
                revealButton.contentDescription = if (revealed) "Ukryj hasło" else "Pokaż hasło"
            }
            passwordRow.addView(revealButton, LinearLayout.LayoutParams(-2, -2).apply { marginStart = ui.dp(8) })
            ui.add(card, passwordRow, dp = 7)
            val submit = ui.button("Zaloguj się", Color.rgb(30, 19, 16), ui.coral) {}
            submit.setOnClickListener {
                // performClick from the keyboard's Done action runs this listener even while the
                // button is disabled, so this guard keeps a second login from starting during one
                // in progress.
                if (!submit.isEnabled) return@setOnClickListener
                // Only the login is trimmed. The password is sent exactly as typed, though one
                // made only of spaces is rejected as blank.
                val login = username.text.toString().trim()
                val typedPassword = password.text.toString()
                if (login.isBlank() || typedPassword.isBlank()) {
                    notice("Uzupełnij login i hasło.", true)
                    return@setOnClickListener
                }
                // Disabled before the background work starts and re-enabled on every path that
                // reaches onUi.
                submit.isEnabled = false
                submit.text = "Logowanie…"
                notice(null)
                getSystemService(InputMethodManager::class.java)
                    .hideSoftInputFromWindow(password.windowToken, 0)
                background {
                    // Another account cannot log in while data of the previous one still waits on this phone.
                    val knownLogin = prefs.getString("login", null)
                    if (knownLogin != null && !knownLogin.equals(login, ignoreCase = true) &&
                        (ServiceJobOutbox.pending(this) > 0 || ServiceJobOutbox.active(this) != null ||
                            ShiftBoundaryOutbox.pending(this) > 0 ||
                            GpsQueue.pending(this) > 0 ||
                            ConfirmationOutbox.pending(this) > 0)
                    ) {
                        onUi {
                            submit.isEnabled = true
                            submit.text = "Zaloguj się"
                            notice("Zaloguj się na poprzednie konto, aby wysłać dane zapisane na tym telefonie.", true)
                        }
                        return@background
                    }
                    // Network calls run here off the UI thread. The tracking request is made only
                    // after a 200 login, so shiftResponse is null on any failed login.
                    val response = api.login(login, typedPassword)
                    val shiftResponse = if (response.code == 200) {
                        api.request("GET", "/api/v2/tracking/me")
                    } else null
                    // The token is read on the background thread, and only the UI callback assigns
                    // it to accessForTracking.
                    val tracking = api.trackingToken()
                    onUi {
                        submit.isEnabled = true
                        submit.text = "Zaloguj się"
                        if (response.code == 200) {
                            password.text.clear()
                            accessForTracking = tracking
                            shiftResponse?.let(::acceptShift)
                            // When the outbox does not belong to this session, the account opens
                            // at once. The stored login is left unchanged and no shift state is
                            // cleared.
                            if (!ServiceJobOutbox.belongsToSession(this)) {
                                openAccount()
                                return@onUi
                            }
                            // Shift boundary state is dropped only for a different login with no
                            // pending boundaries and a failed tracking fetch. This check must run
                            // before the new login is saved below, otherwise the two logins would
                            // always match.
                            if (prefs.getString("login", null) != login &&
                                ShiftBoundaryOutbox.pending(this) == 0 &&
                                shiftResponse?.code != 200
                            ) {
                                ShiftBoundaryOutbox.clearState(this)
                                shift = null
                            }
                            prefs.edit().putString("login", login).apply()
                            openAccount()
                        } else {
                            notice(loginError(response.code), true)
                        }
                    }
                }
            }
            ui.add(card, submit, dp = 18)
            password.setOnEditorActionListener { _, action, _ ->
                if (action == EditorInfo.IME_ACTION_DONE) {
                    submit.performClick()
                    true
                } else false
            }
            showMessage(card)
            // Initial focus goes to the card, so no text field holds focus when the screen opens.
            card.isFocusableInTouchMode = true
            card.requestFocus()
        }
        ui.add(content, ui.text("Wersja $appVersion", 12, ui.muted).apply { gravity = Gravity.CENTER }, dp = 21)
    }

    private fun loginField(hint: String, type: Int): EditText = EditText(this).apply {
        this.hint = hint
        inputType = type
        setSingleLine(true)
        textSize = 16f
        setTextColor(ui.ink)
        setHintTextColor(ui.muted)
        background = ui.shape(ui.background, 12, ui.border)
        minimumHeight = ui.dp(50)
        ui.pad(this, 12, 10)
        setOnFocusChangeListener { _, focused ->
            background = ui.shape(ui.background, 12, if (focused) ui.blue else ui.border)
        }
    }

    private fun brandBar() {
        val bar = ui.row()
        bar.addView(ui.logo(49, 43))
        val labels = ui.column()
        labels.addView(ui.text("Panel pracownika", 15, ui.ink, true))
        ui.add(labels, ui.text("Evrevio", 12, ui.muted), dp = 3)
        bar.addView(labels, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(11) })
        ui.add(content, bar)
        updateLine = ui.text("", 12, ui.muted)
        ui.add(content, updateLine!!)
        showUpdateProgress()
    }

    private fun showUpdateProgress() {
        // updateLine stays null until brandBar has built it, so calls before that do nothing.
        val label = updateLine ?: return
        val percent = updates.downloadPercent
        // A null percent means no download is running, and the line is then hidden.
        label.visibility = if (percent == null) View.GONE else View.VISIBLE
        if (percent != null) label.text = "Pobieranie aktualizacji Evrevio · $percent%"
    }

    private fun showNavigation() {
        nav.removeAllViews()
        nav.addView(View(this).apply { setBackgroundColor(ui.border) },
            LinearLayout.LayoutParams(-1, ui.dp(1)))
        val row = ui.row().also { ui.pad(it, 9, 7) }
        // HOURS has no button of its own. While it is open, the MORE button is shown as active.
        Tab.entries.filter { it != Tab.HOURS }.forEach { destination ->
            val active = destination == tab || (destination == Tab.MORE && tab == Tab.HOURS)
            val color = if (active) ui.coral else ui.muted
            val button = ui.column().apply {
                gravity = Gravity.CENTER
                minimumHeight = ui.dp(57)
                isSelected = active
                isFocusable = true
                contentDescription = destination.label
                background = ui.ripple(if (active) ui.raised else ui.surface, 12)
                setOnClickListener { navigate(destination) }
            }
            button.addView(ui.icon(destination.icon, color, 22))
            ui.add(button, ui.text(destination.label, 11, color, active).apply {
                gravity = Gravity.CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, dp = 5)
            ui.weight(row, button, if (destination == Tab.HOME) 0 else 5)
        }
        nav.addView(row)
    }

    private fun navigate(destination: Tab) {
        // Changing tabs discards any open detail and unsaved report draft. The screen is rendered
        // first, and data loads afterwards.
        tab = destination
        detail = null
        reportDraft = null
        notice(null)
        render(keepScroll = false)
        if (destination == Tab.PLAN || destination == Tab.TASKS) loadJobs()
        if (destination == Tab.MORE || destination == Tab.HOURS) readQueues()
        if (destination == Tab.HOURS) {
            // Opening HOURS always resets to the current month in workerHoursZone, dropping any
            // month chosen before.
            hoursMonth = YearMonth.now(workerHoursZone)
            loadHours(resetScroll = true)
        }
    }

    private fun dashboard() {
        val name = prefs.getString("login", null).orEmpty().substringBefore('@')
        ui.add(content, ui.title(if (name.isBlank()) "Twój dzień pracy" else "Cześć, $name"), dp = 24)
        ui.add(content, ui.text(LocalDate.now(zone).format(fullDay)
            .replaceFirstChar { it.titlecase(locale) }, 14, ui.muted), dp = 7)

        shiftCard()
        serviceCard()
        val todays = selectedJobs(JobFilter.TODAY)
        ui.add(content, ui.eyebrow("PLAN NA DZIŚ"), dp = 23)
        // The first job that has not started yet, otherwise the first job of the day.
        val next = todays.firstOrNull { it.starts?.isBefore(Instant.now()) == false }
            ?: todays.firstOrNull()
        // A job with no start time is never chosen by the first rule. It is reached only through
        // the fallback to the first job of the day.
        if (next != null) { ui.add(content, jobTile(next), dp = 9)
            // The link to the full plan appears only when today has more than one job.
            if (todays.size > 1) ui.add(content, ui.button("Zobacz cały plan dnia", ui.blue, outline = true) {
                navigate(Tab.PLAN)
            }, dp = 8)
        } else {
            ui.add(content, linkCard(Symbol.PLAN, "Otwórz plan dnia", when {
                // A loading error takes precedence over the still-loading state.
                jobsError != null -> "Odśwież listę zleceń"
                jobs == null -> "Pobieranie harmonogramu…"
                else -> "Brak otwartych zleceń na dziś"
            }) { navigate(Tab.PLAN) }, dp = 9)
        }
        ui.add(content, ui.eyebrow("STAN APLIKACJI"), dp = 20)
        statusCards(false)
    }

}
