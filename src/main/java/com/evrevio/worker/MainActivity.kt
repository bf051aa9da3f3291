/*
 * Runs the whole worker screen as one activity. It builds every view in code into a scrolling
 * column with a bottom bar, and render rebuilds that column from plain fields each time it is
 * called. Actions such as starting a shift, changing a job status or finishing a quick service job
 * are first written to local outboxes (ShiftBoundaryOutbox, ConfirmationOutbox, ServiceJobOutbox).
 * They are then uploaded on the single-thread io executor, and results come back to the main
 * thread through onUi. A one-second ticker refreshes counters and queue counts and retries sync,
 * while accountEpoch is bumped on sign-out so late callbacks from an earlier account are dropped.
 * A session becomes usable through restore or the login form, then openAccount, which starts sync
 * and the job load.
 */
package com.evrevio.worker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max
import android.graphics.Color
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.time.LocalDate
import android.location.Location
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import java.util.UUID
import android.app.AlertDialog
import java.time.LocalTime
import android.provider.Settings
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.content.ClipData
import android.provider.MediaStore
import androidx.core.content.FileProvider
import android.Manifest
import android.graphics.drawable.InsetDrawable
import android.content.pm.PackageManager
import android.location.LocationManager
import java.util.concurrent.ExecutorService

/**
 * Screen state lives in mutable fields that render reads. Work on io hands its results back
 * through onUi before touching them, and hoursRequest is the field that is also read on the io
 * thread.
 */
class MainActivity : Activity() {
    /**
     * Bottom bar destinations and their labels. HOURS is opened from the More screen and is left
     * out of the bar; while HOURS is shown, the bar lights MORE instead.
     */
    private enum class Tab(val label: String, val icon: Symbol) {
        HOME("Pulpit", Symbol.HOME),
        PLAN("Plan", Symbol.PLAN),
        TASKS("Zadania", Symbol.TASKS),
        MORE("Więcej", Symbol.MORE),
        HOURS("Moje godziny", Symbol.CLOCK)
    }

    /**
     * Request codes for startActivityForResult; onActivityResult returns early for any other code,
     * so these two values must stay distinct from other request codes.
     */
    private val pickPhoto = 112
    private val takePhoto = 113

    /**
     * Built on first use. The second lambda is true only when the shift state is known and not
     * running, nothing is saving or syncing, no GPS boundary waits for a permission answer and no
     * report form is open.
     */
    private val updates by lazy {
        WorkerUpdates(this, { resumed && signedIn }, {
            (shift?.working == false) && !shiftBusy && !statusBusy && !syncing &&
                pendingGpsBoundaryEventId == null && reportDraft == null
        })
    }

    /**
     * Reads the installed versionName and drops a trailing -test suffix, so 2.1-test is shown as
     * 2.1; a missing name becomes an empty string.
     */
    private val appVersion by lazy {
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty().removeSuffix("-test")
    }

    private val ui by lazy { WorkerUi(this) }
    private val session by lazy { SecureSession(this) }
    private val api by lazy { WorkerApi(session) }
    /**
     * Holds the last successful login under the key login. The login guard against switching
     * accounts, the dashboard greeting and the account card all read it.
     */
    private val prefs by lazy { getSharedPreferences("evrevio_account", Context.MODE_PRIVATE) }
    /**
     * Two separate single-thread executors. Network and outbox work runs in submission order on
     * io, while queue counting on queueIo is not held behind a slow request there.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val queueIo = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler for the ticker, the notification check and the GPS timeouts, so their
     * callbacks can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val locale = Locale.forLanguageTag("pl-PL")
    private val zone = ZoneId.systemDefault()
    /**
     * The time formatters apply the device zone to Instants; fullDay has no zone and formats
     * LocalDate values.
     */
    private val shortTime = DateTimeFormatter.ofPattern("HH:mm", locale).withZone(zone)
    private val fullTime = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", locale).withZone(zone)
    private val fullDay = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale)

    private lateinit var root: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout
    private lateinit var nav: LinearLayout

    private var signedIn = false
    private var resumed = false
    private var tab = Tab.HOME
    /**
     * Month shown on the hours screen; navigate resets it to the current month each time the hours
     * tab is opened.
     */
    private var hoursMonth = YearMonth.now(workerHoursZone)
    /**
     * Loaded months keyed by YearMonth. mutableMapOf keeps insertion order, which loadHours relies
     * on to evict the oldest entry once there are more than 12.
     */
    private val hoursCache = mutableMapOf<YearMonth, WorkerHoursMonth>()
    private var hoursLoading = false
    private var hoursError: String? = null
    /**
     * Incremented per hours request and on sign-out; a response whose captured number no longer
     * matches is discarded. It is volatile because the io thread compares it before sending the
     * request.
     */
    @Volatile
    private var hoursRequest = 0
    /**
     * null means not loaded yet, which the screens show as loading rather than as an empty list.
     */
    private var jobs: List<WorkerJob>? = null
    private var jobsLoading = false
    private var jobsError: String? = null
    /**
     * restoring shows the session check on the login card. canRetryRestore shows a retry button
     * instead of the form when a session is stored but the server could not confirm it.
     */
    private var restoring = false
    private var canRetryRestore = false
    /**
     * Last known shift. It stays null until the server or the locally saved boundary state
     * supplies one, and the shift card shows a checking state and a refresh button meanwhile.
     */
    private var shift: Shift? = null
    private var lastContact: Instant? = null
    /**
     * Views that the ticker updates in place. render clears them and the screen builders assign
     * fresh ones, so the ticker writes only to views of the current render.
     */
    private var timer: TextView? = null
    private var serviceTimer: TextView? = null
    private var gpsLine: TextView? = null
    private var updateLine: TextView? = null
    private var syncLine: TextView? = null
    private var messageLine: TextView? = null
    /**
     * Current notice text and colour. They are kept apart from messageLine so the notice survives
     * a re-render.
     */
    private var message: String? = null
    private var messageError = false
    /**
     * assignmentId of the job whose details are open; null shows the tab screen.
     */
    private var detail: String? = null
    /**
     * Open report form for a status other than in progress. Its note and photo live in the draft,
     * so they survive renders.
     */
    private var reportDraft: ReportDraft? = null
    /**
     * Temporary file the camera writes into; onActivityResult takes it over and deletes it after
     * reading.
     */
    private var cameraFile: File? = null
    private var readingPhoto = false
    private var serviceForm = false
    private var serviceBusy = false
    private var servicePhoto: String? = null
    /**
     * Set just before a picker opens from the service form, so that the result goes to
     * servicePhoto instead of the report draft.
     */
    private var servicePhotoPicking = false

    /**
     * Queue sizes counted by readQueues. Each stays null until the first count finishes, which
     * syncStatus shows as checking.
     */
    private var pendingJobs: Int? = null
    private var pendingShifts: Int? = null
    private var pendingGps: Int? = null
    /**
     * Event id of a shift boundary saved without a fix while location permission was being
     * requested. The permission result attaches a fix to that event.
     */
    private var pendingGpsBoundaryEventId: String? = null
    /**
     * assignmentId from a notification's accept action. It is kept until the job list loads, then
     * applied by applyPendingAcceptance.
     */
    private var pendingAcceptance: String? = null
    /**
     * Token from api.trackingToken. It is passed to TrackingService, to the update poll and to the
     * notification checks.
     */
    private var accessForTracking: String? = null
    private var syncing = false
    private var syncError: String? = null
    private var shiftBusy = false
    private var statusBusy = false
    private var availabilitySaving = false
    private var checkingQueues = false
    /**
     * Bumped by closeAccount. Async callbacks capture it and return early when it has changed, so
     * results that arrive after a sign-out are dropped.
     */
    private var accountEpoch = 0
    private var taskFilter = JobFilter.TODAY
    /**
     * timeRules come from the latest server response and govern the next start. activeTimeRules
     * and activeTimeMode belong to the shift already running, and they feed the billing counter
     * and stop events.
     */
    private var timeRules = JSONObject()
    private var activeTimeRules = JSONObject()
    /**
     * Mode chosen on the shift card for the next start; acceptShift resets it to standard when the
     * rules do not allow intervention.
     */
    private var selectedTimeMode = "standard"
    private var activeTimeMode = "standard"
    /**
     * Availability reason from the server; blank means the worker is not marked busy.
     */
    private var busyReason = ""
    /**
     * Service form drafts, written on every keystroke so the typed text survives a render, which
     * rebuilds all fields. The service type draft keeps its value from one job to the next.
     */
    private var serviceTypeDraft = "Odśnieżanie"
    private var serviceObjectDraft = ""
    private var serviceAddressDraft = ""
    private var serviceDescriptionDraft = ""
    private var serviceNoteDraft = ""
    private var serviceMissingDraft = ""
    /**
     * Status changes saved on the phone but not yet reflected by the server, keyed by jobId;
     * withLocalStatus lays them over the fetched jobs.
     */
    private val localStatuses = mutableMapOf<String, LocalStatus>()
    /**
     * Runs once per second while resumed, and ticks advances only while signed in. At ticks 0, 5,
     * 10 and so on it recounts queues and polls updates. At 0, 15, 30 and so on it retries sync,
     * but only if the server was never reached since sign-in and an error is set.
     */
    private val ticker = object : Runnable {
        private var ticks = 0

        override fun run() {
            timer?.text = elapsed()
            serviceTimer?.text = serviceElapsed()
            gpsLine?.text = gpsStatus()
            showUpdateProgress()
            if (signedIn) {
                if (ticks % 5 == 0) {
                    readQueues()
                    updates.poll(accessForTracking)
                }
                if (ticks++ % 15 == 0 && lastContact == null && syncError != null) sync()
            }
            // Reschedules itself; onPause removes the pending run, and that is what stops the
            // loop.
            handler.postDelayed(this, 1_000)
        }
    }
    /**
     * Checks notifications every 10 seconds. It stops by not reposting once the screen is paused
     * or signed out.
     */
    private val notificationTick = object : Runnable {
        override fun run() {
            if (resumed && signedIn) {
                WorkerNotifications.checkWhileActive(this@MainActivity, accessForTracking)
                handler.postDelayed(this, 10_000)
            }
        }
    }

    /**
     * Removing first keeps only one copy queued when this is called from several places, such as
     * onResume, openAccount and the permission result.
     */
    private fun startNotificationChecks() {
        handler.removeCallbacks(notificationTick)
        if (resumed && signedIn) handler.post(notificationTick)
    }

    /**
     * Lays out root as a column: the scroll area takes the remaining height with weight 1 and the
     * bottom bar sits under it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = ui.column().apply { setBackgroundColor(ui.background) }
        scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
        }
        val frame = FrameLayout(this)
        content = ui.column().apply { setPadding(ui.dp(20), ui.dp(18), ui.dp(20), ui.dp(24)) }
        // Cap the content width and center it on wide screens
        val width = if (resources.configuration.screenWidthDp > 560) ui.dp(540) else MATCH_PARENT
        frame.addView(content, FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        scroll.addView(frame, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        nav = ui.column().apply { setBackgroundColor(ui.surface) }
        root.addView(nav)
        // From Android 11 the window draws behind the system bars, so root pads itself by the bar
        // and cutout insets. The bottom uses the larger of the bar and keyboard heights: a 48 px
        // bar with an 800 px keyboard gives 800, which keeps the fields above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                val keyboard = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(
                    bars.left,
                    bars.top,
                    bars.right,
                    max(bars.bottom, keyboard.bottom)
                )
                insets
            }
        }
        setContentView(root)
        // A launch from a notification may carry an accept request. It is read here, before the
        // session is restored, and applied once the jobs load.
        pendingAcceptance = WorkerNotifications.consumeAcceptance(this, intent)
        // A stored session goes through restore, which shows the checking card first; without one,
        // the login form is drawn.
        if (api.hasSession()) restore() else render(keepScroll = false)
    }

    /**
     * A notification that reaches the running activity. A new accept request replaces any earlier
     * one, and a signed-in user reloads the jobs so the request can be applied; an intent without
     * a request is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val assignmentId = WorkerNotifications.consumeAcceptance(this, intent) ?: return
        pendingAcceptance = assignmentId
        if (signedIn) loadJobs()
    }

    /**
     * Tracking is started only while resumed, so it is refreshed here together with a sync. The
     * hours tab also reloads, since time may have been recorded while the screen was away.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        handler.post(ticker)
        startNotificationChecks()
        if (signedIn) {
            updateTracking()
            sync()
            if (tab == Tab.HOURS) loadHours()
        }
    }

    override fun onPause() {
        resumed = false
        handler.removeCallbacks(ticker)
        handler.removeCallbacks(notificationTick)
        super.onPause()
    }

    /**
     * Shutting the executors refuses new work, but tasks already queued still run; onUi drops
     * their results once the activity is destroyed or finishing.
     */
    override fun onDestroy() {
        updates.close()
        io.shutdown()
        queueIo.shutdown()
        super.onDestroy()
    }

    /**
     * Back closes the innermost layer first: the service form, then the report form, then the job
     * details. After that, HOURS returns to MORE, other tabs return to HOME, and only HOME or the
     * signed-out screen leaves the activity.
     */
    @Deprecated("Handled as the in-app back stack")
    override fun onBackPressed() {
        when {
            serviceForm -> {
                serviceForm = false
                render(keepScroll = false)
            }
            reportDraft != null -> {
                reportDraft = null
                render(keepScroll = false)
            }
            detail != null -> {
                detail = null
                render(keepScroll = false)
            }
            signedIn && tab == Tab.HOURS -> navigate(Tab.MORE)
            signedIn && tab != Tab.HOME -> navigate(Tab.HOME)
            else -> super.onBackPressed()
        }
    }

    /**
     * Rebuilds the whole content column from state. With keepScroll false, the scroll is reset
     * before its offset is read, so the posted restore goes to the top; otherwise the old offset
     * comes back after layout. What is drawn follows this priority: the service form, then the
     * detail of a job still in the list, then the tab screen.
     */
    private fun render(keepScroll: Boolean = true) {
        if (!keepScroll) scroll.scrollTo(0, 0)
        val position = scroll.scrollY
        content.removeAllViews()
        timer = null
        serviceTimer = null
        gpsLine = null
        updateLine = null
        syncLine = null
        messageLine = null
        nav.visibility = if (signedIn) View.VISIBLE else View.GONE
        if (!signedIn) {
            loginScreen()
        } else {
            showNavigation()
            if (detail == null) brandBar()
            showMessage()
            // A detail id whose job is no longer in the list matches nothing, so the tab screen is
            // drawn instead.
            val job = jobs?.firstOrNull { it.assignmentId == detail }
            when {
                serviceForm -> serviceJobForm()
                job != null -> jobDetail(job)
                else -> when (tab) {
                    Tab.HOME -> dashboard()
                    Tab.PLAN, Tab.TASKS -> jobScreen()
                    Tab.MORE -> moreScreen()
                    Tab.HOURS -> hoursScreen()
                }
            }
        }
        // Posted so that the scroll happens after the new children are laid out; scrolling right
        // away would be clamped to the emptied column.
        scroll.post { scroll.scrollTo(0, position) }
    }

    /**
     * Signed-out screen with the logo and the version line. Its card shows either the
     * session-restore state or the login form, and the card's notice line is the one that notice
     * updates.
     */
    private fun loginScreen() {
        content.addView(ui.logo(138, 120).apply {
            (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        })
        ui.add(content, ui.eyebrow("APLIKACJA PRACOWNIKA").apply { gravity = Gravity.CENTER }, top = 24)
        ui.add(content, ui.title("Witaj w Evrevio", 32).apply { gravity = Gravity.CENTER }, top = 8)
        ui.add(content, ui.text("Zaloguj się do swojego konta pracownika.", 14, ui.muted).apply {
            gravity = Gravity.CENTER
        }, top = 10)

        val card = ui.card(inset = 17)
        ui.add(content, card, top = 24)
        // While a restore runs or after one has failed, the card shows the state and a retry
        // instead of the form, because a stored session already exists.
        if (restoring || canRetryRestore) {
            ui.add(card, ui.title(if (restoring) "Przywracanie sesji" else "Połącz z Evrevio", 21))
            ui.add(card, ui.text(if (restoring) "Sprawdzamy Twoje konto…" else "Sesja jest zapisana na tym telefonie.", 14,
                ui.muted), top = 10)
            if (canRetryRestore) ui.add(card, ui.button("Spróbuj ponownie", Color.rgb(30, 19, 16), ui.coral) { restore() }, top = 18)
            showMessage(card)
        } else {
            ui.add(card, ui.eyebrow("DANE LOGOWANIA"))
            ui.add(card, ui.text("Login", 13, ui.ink, true), top = 16)
            val username = loginField("Twój login", InputType.TYPE_CLASS_TEXT
                or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            username.setAutofillHints(View.AUTOFILL_HINT_USERNAME)
            username.imeOptions = EditorInfo.IME_ACTION_NEXT
            username.id = View.generateViewId()
            ui.add(card, username, top = 7)
            ui.add(card, ui.text("Hasło", 13, ui.ink, true), top = 14)
            val passwordRow = ui.row()
            val password = loginField("Twoje hasło", InputType.TYPE_CLASS_TEXT
                or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
            password.imeOptions = EditorInfo.IME_ACTION_DONE
            password.id = View.generateViewId()
            // Lets the keyboard's next action move from the login field to the password; the ids
            // are generated only so the two fields can be linked.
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
                password.setSelection(password.text.length)
                revealButton.text = if (revealed) "Ukryj" else "Pokaż"
                revealButton.contentDescription = if (revealed) "Ukryj hasło" else "Pokaż hasło"
            }
            passwordRow.addView(revealButton, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = ui.dp(8) })
            ui.add(card, passwordRow, top = 7)
            // Created with an empty action and wired below, because the listener needs to refer to
            // the button itself.
            val submit = ui.button("Zaloguj się", Color.rgb(30, 19, 16), ui.coral) {}
            submit.setOnClickListener {
                // Guards against the keyboard's done action calling performClick while a login is
                // already running.
                if (!submit.isEnabled) return@setOnClickListener
                val login = username.text.toString().trim()
                val typedPassword = password.text.toString()
                if (login.isBlank() || typedPassword.isBlank()) {
                    notice("Uzupełnij login i hasło.", true)
                    return@setOnClickListener
                }
                submit.isEnabled = false
                submit.text = "Logowanie…"
                notice(null)
                getSystemService(InputMethodManager::class.java)
                    .hideSoftInputFromWindow(password.windowToken, 0)
                // Everything in this block runs on io. The shift is fetched only after a login
                // that returned 200, and the tracking token is read either way.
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
                    val response = api.login(login, typedPassword)
                    val shiftResponse = if (response.code == 200) {
                        api.request("GET", "/api/v2/tracking/me")
                    } else null
                    val tracking = api.trackingToken()
                    onUi {
                        submit.isEnabled = true
                        submit.text = "Zaloguj się"
                        if (response.code == 200) {
                            // Clears the typed password from the field once the server has
                            // accepted it.
                            password.text.clear()
                            accessForTracking = tracking
                            shiftResponse?.let(::acceptShift)
                            // When the outbox belongs to another session, openAccount refuses to
                            // sign in and shows why; returning here keeps that login from being
                            // stored.
                            if (!ServiceJobOutbox.belongsToSession(this)) {
                                openAccount()
                                return@onUi
                            }
                            // A different login with no unsent boundaries and no shift from the
                            // server drops the stored shift state of the previous user.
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
            ui.add(card, submit, top = 18)
            // The keyboard's done action on the password submits through the same click handler,
            // including its busy guard.
            password.setOnEditorActionListener { _, action, _ ->
                if (action == EditorInfo.IME_ACTION_DONE) {
                    submit.performClick()
                    true
                } else false
            }
            showMessage(card)
            // Focus goes to the card, so neither field is focused when the form first shows.
            card.isFocusableInTouchMode = true
            card.requestFocus()
        }
        ui.add(content, ui.text("Wersja $appVersion", 12, ui.muted).apply { gravity = Gravity.CENTER }, top = 21)
    }

    /**
     * Single-line field with a rounded background whose border turns blue while it has focus and
     * returns to the normal border when focus leaves.
     */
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

    /**
     * Header drawn above tab screens; render leaves it out on job details. It also holds the
     * update progress line that the ticker refreshes.
     */
    private fun brandBar() {
        val bar = ui.row()
        bar.addView(ui.logo(49, 43))
        val labels = ui.column()
        labels.addView(ui.text("Panel pracownika", 15, ui.ink, true))
        ui.add(labels, ui.text("Evrevio", 12, ui.muted), top = 3)
        bar.addView(labels, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = ui.dp(11) })
        ui.add(content, bar)
        updateLine = ui.text("", 12, ui.muted)
        ui.add(content, updateLine!!)
        showUpdateProgress()
    }

    /**
     * Shows the line only while updates.downloadPercent is not null; a value of 42 gives a line
     * ending in 42%.
     */
    private fun showUpdateProgress() {
        val label = updateLine ?: return
        val percent = updates.downloadPercent
        label.visibility = if (percent == null) View.GONE else View.VISIBLE
        if (percent != null) label.text = "Pobieranie aktualizacji Evrevio · $percent%"
    }

    /**
     * Rebuilt on each render so the active destination, its colours and its selected state follow
     * tab.
     */
    private fun showNavigation() {
        nav.removeAllViews()
        nav.addView(View(this).apply { setBackgroundColor(ui.border) },
            LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(1)))
        val row = ui.row().also { ui.pad(it, 9, 7) }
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
            }, top = 5)
            ui.weight(row, button, if (destination == Tab.HOME) 0 else 5)
        }
        nav.addView(row)
    }

    /**
     * Leaving for any tab drops the open detail, the report form and the notice, then redraws from
     * the top. Loads start after the render, so their loading states show at once.
     */
    private fun navigate(destination: Tab) {
        tab = destination
        detail = null
        reportDraft = null
        notice(null)
        render(keepScroll = false)
        if (destination == Tab.PLAN || destination == Tab.TASKS) loadJobs()
        if (destination == Tab.MORE || destination == Tab.HOURS) readQueues()
        if (destination == Tab.HOURS) {
            hoursMonth = YearMonth.now(workerHoursZone)
            loadHours(resetScrollAfterRestore = true)
        }
    }

    /**
     * The greeting uses the stored login up to the first @; with no login stored, a generic title
     * is shown instead.
     */
    private fun dashboard() {
        val name = prefs.getString("login", null).orEmpty().substringBefore('@')
        ui.add(content, ui.title(if (name.isBlank()) "Twój dzień pracy" else "Cześć, $name"), top = 24)
        ui.add(content, ui.text(LocalDate.now(zone).format(fullDay)
            .replaceFirstChar { it.titlecase(locale) }, 14, ui.muted), top = 7)

        shiftCard()
        serviceCard()
        val todays = selectedJobs(JobFilter.TODAY)
        ui.add(content, ui.eyebrow("PLAN NA DZIŚ"), top = 23)
        // The first job that has not started yet, otherwise the first job of the day.
        val next = todays.firstOrNull { it.starts?.isBefore(Instant.now()) == false }
            ?: todays.firstOrNull()
        // A job without a start time is skipped by the first search, because isBefore on null
        // yields null rather than false; it can still be chosen by the fallback to the first job.
        if (next != null) { ui.add(content, jobTile(next), top = 9)
            // The link to the full plan appears only when today has more than one job.
            if (todays.size > 1) ui.add(content, ui.button("Zobacz cały plan dnia", ui.blue, outline = true) {
                navigate(Tab.PLAN)
            }, top = 8)
        } else {
            ui.add(content, linkCard(Symbol.PLAN, "Otwórz plan dnia", when {
                jobsError != null -> "Odśwież listę zleceń"
                jobs == null -> "Pobieranie harmonogramu…"
                else -> "Brak otwartych zleceń na dziś"
            }) { navigate(Tab.PLAN) }, top = 9)
        }
        ui.add(content, ui.eyebrow("STAN APLIKACJI"), top = 20)
        statusCards(false)
    }

    /**
     * Counts from the active service job's started_at to now, clamped at zero; a missing or
     * unparsable time gives zero. 3725 seconds prints 01:02:05, and hours are not capped at 24, so
     * 90000 seconds prints 25:00:00.
     */
    private fun serviceElapsed(): String {
        val start = ServiceJobOutbox.active(this) ?: return "00:00:00"
        val seconds = runCatching {
            Duration.between(Instant.parse(start.getString("started_at")), Instant.now()).seconds.coerceAtLeast(0)
        }.getOrDefault(0L)
        return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * Start and finish open the same form. Starting clears the object, address and description
     * drafts, while finishing clears the note; both clear the photo and the missing-photo reason.
     * The service type draft is kept between jobs.
     */
    private fun serviceCard() {
        val active = ServiceJobOutbox.active(this)
        ui.add(content, ui.card().also { card ->
            ui.add(card, ui.eyebrow("SZYBKIE ZLECENIE"))
            if (active != null) {
                ui.add(card, ui.text(active.optString("object_name"), 18, ui.ink, true), 8)
                ui.add(card, ui.text("${active.optString("service_type")} · W trakcie", 14, ui.mint), 5)
                serviceTimer = ui.text(serviceElapsed(), 24, ui.ink, true)
                ui.add(card, checkNotNull(serviceTimer), 8)
                ui.add(card, ui.button("Zakończ zlecenie", ui.danger) {
                    servicePhoto = null
                    serviceNoteDraft = ""
                    serviceMissingDraft = ""
                    serviceForm = true
                    render(false)
                }.also { it.isEnabled = !serviceBusy }, 10)
            } else {
                ui.add(card, ui.text("Rozpocznij usługę i przygotuj protokół wykonania.", 14, ui.muted), 8)
                ui.add(card, ui.button("Nowe zlecenie", ui.blue) {
                    servicePhoto = null
                    serviceObjectDraft = ""
                    serviceAddressDraft = ""
                    serviceDescriptionDraft = ""
                    serviceMissingDraft = ""
                    serviceForm = true
                    render(false)
                }.also { it.isEnabled = !serviceBusy }, 10)
            }
            // Below the buttons it lists the unsent count, the last upload error, and up to three
            // finished items whose ended_at is set.
            val pending = ServiceJobOutbox.pending(this)
            if (pending > 0) ui.add(card, ui.text("Zapisane na telefonie · do synchronizacji: $pending", 13, ui.muted), 8)
            ServiceJobOutbox.error(this)?.let { ui.add(card, ui.text(it, 13, ui.danger), 8) }
            ServiceJobOutbox.items(this).filter { !it.isNull("ended_at") }.take(3).forEach {
                ui.add(card, ui.text("${it.optString("object_name")} · Wykonane", 13, ui.muted), 8)
            }
        }, 16)
    }

    /**
     * Whether the form starts or finishes a job depends on whether an active service job exists at
     * the moment it is drawn.
     */
    private fun serviceJobForm() {
        val active = ServiceJobOutbox.active(this)
        val starting = active == null
        ui.add(content, ui.button("Wróć", ui.blue) { serviceForm = false; render(false) }.also { it.isEnabled = !serviceBusy }, 4)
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
                // Finishing shows the object read-only, and only a note can be added.
                field(card, "Obiekt", active?.optString("object_name") ?: "")
                input("Notatka (opcjonalnie)", serviceNoteDraft, 2000, true) { serviceNoteDraft = it }
            }
            ui.add(card, ui.text(if (starting) "Zdjęcie PRZED" else "Zdjęcie PO", 14, ui.ink, true), 14)
            ui.add(card, ui.text(if (servicePhoto == null) "Dodaj zdjęcie usługi" else "Zdjęcie gotowe", 13, ui.muted), 5)
            // Setting servicePhotoPicking before opening routes the picker result to servicePhoto
            // rather than to the report draft.
            ui.add(card, ui.button("Zrób zdjęcie", ui.blue) { servicePhotoPicking = true; chooseReportPhoto(true) }.also { it.isEnabled = !serviceBusy && !readingPhoto }, 8)
            ui.add(card, ui.button("Wybierz zdjęcie", ui.blue) { servicePhotoPicking = true; chooseReportPhoto(false) }.also { it.isEnabled = !serviceBusy && !readingPhoto }, 8)
            input("Przyczyna braku zdjęcia (jeśli nie możesz go dodać)", serviceMissingDraft, 500) { serviceMissingDraft = it }
            ui.add(card, ui.button(if (serviceBusy) "Zapisywanie…" else if (starting) "Rozpocznij zlecenie" else "Zakończ zlecenie", ui.blue) { saveService(starting) }.also { it.isEnabled = !serviceBusy && !readingPhoto }, 16)
        }, 16)
    }

    /**
     * Validates the form, writes the start or finish event to ServiceJobOutbox, and only then
     * tries for a location fix, so the job is stored even if no fix ever arrives. Both directions
     * need a photo or a reason for its absence.
     */
    private fun saveService(starting: Boolean) {
        if (serviceBusy) return
        val active = ServiceJobOutbox.active(this)
        if (starting && (serviceTypeDraft.isBlank() || serviceObjectDraft.isBlank())) {
            notice("Podaj rodzaj usługi i nazwę obiektu.", true); return
        }
        if (servicePhoto == null && serviceMissingDraft.isBlank()) {
            notice("Dodaj zdjęcie lub podaj przyczynę jego braku.", true); return
        }
        // Finishing with no active job has nothing to attach to, so it returns without a notice.
        if (!starting && active == null) return
        val event = JSONObject()
            .put("jobId", if (starting) UUID.randomUUID().toString() else active!!.getString("id"))
            .put("eventId", UUID.randomUUID().toString())
            .put("kind", if (starting) "start" else "finish")
            .put("occurredAt", Instant.now().toString())
        if (starting) event.put("serviceType", serviceTypeDraft.trim())
            .put("objectName", serviceObjectDraft.trim())
            .put("address", serviceAddressDraft.trim())
            .put("description", serviceDescriptionDraft.trim())
        else event.put("note", serviceNoteDraft.trim())
        servicePhoto?.let { event.put("photoBase64", it) }
        if (servicePhoto == null) event.put("missingPhotoReason", serviceMissingDraft.trim())
        // Stored with the event as a deadline 14 seconds ahead, just past the 13.5 second timeout
        // used below.
        if (hasLocation() && locationEnabled()) {
            event.put("_fixPendingUntil", System.currentTimeMillis() + 14_000)
        }
        // A save that throws or returns false leaves the form state untouched, so the user can try
        // again.
        if (!runCatching { ServiceJobOutbox.saveEvent(this, event) }.getOrDefault(false)) {
            notice("Nie udało się zapisać zlecenia. Sprawdź wolne miejsce na telefonie.", true); return
        }
        serviceBusy = true
        serviceForm = false
        servicePhoto = null
        // Starting a service job can start TrackingService even off shift, because updateTracking
        // also looks at the active service job.
        updateTracking()
        render()
        val epoch = accountEpoch
        // One-element array holding the once-only flag, so the local function can change it.
        val committed = booleanArrayOf(false)
        // Runs once: with the captured location, or without it after the timeout.
        fun commit(fix: Location?) {
            // Whichever comes first, the timeout or the capture callback, commits, and the later
            // call returns here. A sign-out in between also skips it.
            if (committed[0] || epoch != accountEpoch) return
            committed[0] = true
            // A fix is kept only with an accuracy of 200 m or better, recorded within 3 minutes of
            // occurredAt. For example, 150 m recorded 2 minutes earlier is kept, while 250 m is
            // dropped.
            val acceptedFix = fix?.takeIf {
                it.hasAccuracy() && it.accuracy <= 200 &&
                    Math.abs(it.time - Instant.parse(event.getString("occurredAt")).toEpochMilli()) <= 180_000
            }
            acceptedFix?.let {
                event.put("fix", JSONObject()
                    .put("latitude", it.latitude)
                    .put("longitude", it.longitude)
                    .put("accuracyM", it.accuracy)
                    .put("recordedAt", Instant.ofEpochMilli(it.time).toString()))
            }
            // Called even when no fix was accepted, passing null; a failure here is ignored and
            // the commit goes on.
            runCatching { ServiceJobOutbox.attachFix(this, event.getString("eventId"), event.optJSONObject("fix")) }
            serviceBusy = false
            notice("Zlecenie zapisane na telefonie. Trwa synchronizacja.")
            sync(true)
            render()
        }
        // Without permission, the event is committed at once and permission is asked for
        // afterwards. With permission but location switched off, it is committed without a fix.
        if (hasLocation() && locationEnabled()) {
            handler.postDelayed({ commit(null) }, 13_500)
            ShiftLocationCapture.capture(this) { commit(it) }
        } else {
            commit(null)
            if (!hasLocation()) requestLocation()
        }
    }

  /**
   * The card has three states: unknown, which offers a refresh; off shift, which offers a start;
   * and on shift, which offers an end behind a confirmation dialog. Green styling marks a running
   * shift.
   */
  private fun shiftCard() {
    val data = shift
    val working = data?.working == true
    val accent = if (working) ui.mint else ui.blue
    val card = ui.card(if (working) 0xff112925.toInt() else ui.surface, if (working) 0xff2a6154.toInt() else ui.border)
    ui.add(card, ui.row().apply {
      addView(ui.icon(Symbol.CLOCK, accent))
      addView(ui.eyebrow("CZAS PRACY", accent), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = ui.dp(8) })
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
    // The work-kind switch appears only before a shift and only when the rules allow intervention;
    // it flips selectedTimeMode between standard and intervention.
    if (!working && data != null && timeRules.optBoolean("intervention", false)) {
      val modeLabel = if (selectedTimeMode == "intervention") "Interwencyjna (np. odśnieżanie)" else "Standardowa"
      ui.add(card, ui.text("Rodzaj pracy: $modeLabel", 13, ui.muted), 10)
      ui.add(card, ui.button("Zmień rodzaj pracy", ui.blue, outline = true) {
        selectedTimeMode = if (selectedTimeMode == "intervention") "standard" else "intervention"; render(false)
      }, 6)
    }
    // A running intervention shift says so; a standard shift whose rules have a scheduled start
    // explains that the counter follows the manager's hours.
    if (working && activeTimeMode == "intervention") {
      ui.add(card, ui.text("Praca interwencyjna – specjalne zasady menedżera.", 12, ui.mint), 7)
    } else if (working && timeRules.optString("start").isNotBlank()) {
      ui.add(card, ui.text("Licznik rozliczeniowy zgodny z godzinami menedżera; pełne zdarzenia są zachowane.", 12, ui.muted), 7)
    }
    val button = if (data == null) ui.button("Odśwież dane", ui.blue, outline = true) { sync() }
                 else if (working) ui.button(if (!shiftBusy) "Zakończ pracę" else "Zapisywanie…", ui.danger, 0xff30202b.toInt()) { AlertDialog.Builder(this).setTitle("Zakończyć pracę?").setMessage("Zapiszemy godzinę zakończenia i wyłączymy śledzenie zmiany.").setNegativeButton("Anuluj", null).setPositiveButton("Zakończ pracę") { _, _ -> changeShift(false) }.showStyled() }
                 else ui.button(if (!shiftBusy) "Rozpocznij pracę" else "Zapisywanie…", 0xff0d2620.toInt(), ui.mint) { changeShift(true) }
    // Disabled while a boundary is saving; with no shift known, it is also disabled during a sync.
    button.isEnabled = !shiftBusy && (data != null || !syncing)
    ui.add(card, button, 14); ui.add(content, card, 18)
  }

  /**
   * Returns a placeholder when no shift is known. Intervention shifts and stopped shifts count
   * from the raw start, while a running standard shift follows the billing rules in Europe/Warsaw
   * time.
   */
  private fun elapsed(): String {
    val data = shift ?: return "––:––:––"
    val started = data.started ?: return formatElapsed(data.working, null, Instant.now())
    if (data.working && activeTimeMode != "intervention") {
      // Billing counter: starts no earlier than the scheduled start and, with overtime approval,
      // stops at the scheduled end plus the grace minutes.
      val scheduledStart = activeTimeRules.optString("start")
      val scheduledEnd = activeTimeRules.optString("end")
      val days = activeTimeRules.optJSONArray("workDays")
      val today = started.atZone(ZoneId.of("Europe/Warsaw")).dayOfWeek.value
      // workDays is compared with DayOfWeek.value of the start day, which runs from 1 for Monday
      // to 7 for Sunday. A missing list allows every day, and a start on an unlisted day counts
      // from the raw start.
      val dayAllowed = days == null || (0 until days.length()).any { days.optInt(it) == today }
      if (!dayAllowed) return formatElapsed(true, started, Instant.now())
      val date = started.atZone(ZoneId.of("Europe/Warsaw")).toLocalDate()
      val scheduledStartAt = if (scheduledStart.isBlank()) null else runCatching { LocalTime.parse(scheduledStart) }.getOrNull()?.let { time -> date.atTime(time).atZone(ZoneId.of("Europe/Warsaw")).toInstant() }
      // A start at 07:40 with a scheduled 08:00 counts from 08:00, while a start at 08:10 counts
      // from 08:10; an unparsable start time is ignored.
      val countedFrom = if (scheduledStartAt != null && scheduledStartAt > started) scheduledStartAt else started
      val now = Instant.now()
      // The cap applies only when overtime is approval and an end time is set. With an end of
      // 16:00 and 15 grace minutes, the cap is 16:15, so at 17:00 the counter spans 08:00 to
      // 16:15, which is 8 h 15 min.
      val limit = if (activeTimeRules.optString("overtime") == "approval" && scheduledEnd.isNotBlank()) {
        val endTime = runCatching { LocalTime.parse(scheduledEnd) }.getOrNull()
        endTime?.let {
          // An end earlier than the start, as in 22:00 to 06:00, is read as an overnight shift,
          // and the cap moves to the next day.
          val overnight = scheduledStart.isNotBlank() && runCatching { LocalTime.parse(scheduledStart) }.getOrNull()?.let { start -> it < start } == true
          val endDate = if (overnight) date.plusDays(1) else date
          endDate.atTime(it).atZone(ZoneId.of("Europe/Warsaw")).plusMinutes(activeTimeRules.optLong("graceMinutes", 0)).toInstant()
        }
      } else {
        null
      }
      return formatElapsed(true, countedFrom, if (limit != null && now > limit) limit else now)
    }
    return formatElapsed(data.working, started, Instant.now())
  }

  /**
   * Settings-style screen: the expanded status cards, availability, the account card with logout,
   * and the entry to the hours screen.
   */
  private fun moreScreen() {
    ui.add(content, ui.title("Więcej"), 24)
    ui.add(content, ui.text("Lokalizacja, synchronizacja i Twoje konto.", 14, ui.muted), 7)
    statusCards(true)
    availabilityCard()
    ui.add(content, ui.eyebrow("KONTO"), 24)
    ui.add(content, ui.card().apply { ui.add(this, ui.text(prefs.getString("login", "Pracownik") ?: "", 16, ui.ink, true)); ui.add(this, ui.text("Evrevio · wersja $appVersion", 13, ui.muted), 6); ui.add(this, ui.button("Wyloguj się", ui.danger, outline = true) { confirmLogout() }, 14) }, 9)
    ui.add(content, linkCard(Symbol.CLOCK, "Moje godziny", "Twoja ewidencja czasu pracy") { navigate(Tab.HOURS) }, 14)
  }

  /**
   * While shift boundaries wait in the queue, the local shift decides whether time is running,
   * since the server month may lag behind; otherwise the month's activeStartedAt decides. The
   * running mark is shown only for the current month.
   */
  private fun hoursScreen() {
    val month = hoursCache[hoursMonth]
    val pending = pendingShifts ?: 0
    val active = if (pending > 0) shift?.working == true else month?.activeStartedAt != null
    renderWorkerHours(ui, content, hoursMonth, month, hoursLoading, hoursError, pending > 0, active && hoursMonth == YearMonth.now(workerHoursZone), { hoursMonth = hoursMonth.plusMonths(it); loadHours(true) }) { loadHours() }
  }

  /**
   * Runs only on the hours tab while signed in. Each call takes a new request number, so after
   * rapid month changes only the last response takes effect, and a request already replaced before
   * io reaches it is never sent.
   */
  private fun loadHours(resetScrollAfterRestore: Boolean = false) {
    if (!signedIn || tab != Tab.HOURS) return
    val epoch = accountEpoch; val selectedMonth = hoursMonth; val request = ++hoursRequest
    hoursLoading = true; hoursError = null; render(!resetScrollAfterRestore)
    background {
      if (request != hoursRequest) return@background
      val response = api.request("GET", "/api/v2/time/mine?month=$selectedMonth")
      // A parse failure is handled like a failed response.
      val loaded = if (response.code == 200) runCatching { WorkerHoursMonth.parse(response.json(), selectedMonth) }.getOrNull() else null
      onUi {
        if (epoch != accountEpoch || request != hoursRequest) return@onUi
        hoursLoading = false
        if (loaded != null) {
          hoursCache[selectedMonth] = loaded
          // Keeps at most 12 months: the 13th insert evicts the key inserted first. Loading a
          // month that is already cached keeps its place in that order.
          if (hoursCache.size > 12) hoursCache.remove(hoursCache.keys.first())
        } else {
          // An access error drops every cached month. A code of -1 is reported as no connection,
          // and every other failure gets a generic message.
          if (response.code == 401 || response.code == 403) hoursCache.clear()
          hoursError = when (response.code) { -1 -> "Brak połączenia z internetem."; 401, 403 -> "Brak dostępu do ewidencji tego konta."; else -> "Nie udało się odświeżyć godzin." }
        }
        // Redraws only if the user is still on the hours tab.
        if (tab == Tab.HOURS) render()
      }
    }
  }

    /**
     * Shows the busy reason if one is set, a button that sets or edits it through a dialog, and a
     * button that ends busy status.
     */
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

    /**
     * A null reason is sent as JSON null and ends busy status. The reason shown afterwards comes
     * from the server reply, not from the text typed.
     */
    private fun saveAvailability(reason: String?) {
        if (availabilitySaving) return
        availabilitySaving = true
        render()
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
                    busyReason = response.json()?.string("busy_reason").orEmpty()
                    notice(if (busyReason.isBlank()) "Zakończono zajętość." else "Ustawiono zajętość na mapie.")
                } else {
                    notice("Nie udało się zapisać dostępności. Sprawdź połączenie.", true)
                }
                render()
            }
        }
    }

    /**
     * Location and sync status cards. The ticker and readQueues later refresh gpsLine and syncLine
     * in place; the expanded form adds the manager mode and action buttons.
     */
    private fun statusCards(expanded: Boolean) {
        val location = ui.card()
        val locationRow = ui.row()
        locationRow.addView(ui.icon(Symbol.PIN))
        val locationText = ui.column()
        ui.add(locationText, ui.text("Lokalizacja GPS", 15, ui.ink, true))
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
            // The location settings button appears only for minute-based modes. It asks for
            // permission when none is granted, and otherwise opens the system location settings.
            if (shift?.mode?.let { continuous(it) } == true) {
                ui.add(
                    location,
                    ui.button("Ustawienia lokalizacji", ui.blue, outline = true) {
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
        // The expanded card offers a manual sync with showLoading, which also reschedules the
        // workers and retries every outbox.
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

    /**
     * Plan shows every planned job under the PLAN filter. Tasks adds a segmented filter whose
     * choice lives in taskFilter, so it survives tab changes until sign-out.
     */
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
                    render(false)
                }.also { segment ->
                    segment.isSelected = selected
                    segment.textSize = 13f
                    ui.pad(segment, 3, 9)
                    ui.weight(filters, segment, if (item == JobFilter.TODAY) 0 else 3)
                }
            }
            ui.add(content, filters, 17)
        }
        val jobs = selectedJobs(filter)
        // The state card appears on an error or an empty list. Its title prefers the error, then
        // loading, then an empty message matched to the filter.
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
        // A heading is added whenever a job's day differs from the previous job's day, so two
        // same-day jobs with another day between them get two headings.
        jobs.forEachIndexed { index, job ->
            val day = job.day(zone)
            if (index == 0 || currentDay != day) {
                currentDay = day
                val heading = when (day) {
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

    /**
     * Lays local statuses over the jobs before filtering, so a job just changed on the phone moves
     * between filters without waiting for the server.
     */
    private fun selectedJobs(filter: JobFilter): List<WorkerJob> {
        return (jobs ?: emptyList()).map(::withLocalStatus).let { withStatus ->
            val today = LocalDate.now(zone)
            filter.select(withStatus, today, zone)
        }
    }

    /**
     * Uses the local status only while its version is not older than the server's. With server
     * version 4 and local version 5 the local status is shown; once the server reaches 6, the
     * local entry is ignored. A local in-progress change for this assignment also counts as
     * accepted.
     */
    private fun withLocalStatus(job: WorkerJob): WorkerJob {
        val local = localStatuses[job.jobId] ?: return job
        if (local.version < job.version) return job
        return job.copy(
            workerStatus = local.value,
            version = local.version,
            accepted = job.accepted ||
                (local.assignmentId == job.assignmentId && local.value == "in_progress")
        )
    }

    /**
     * A job row showing the site and time slot, tagged with the team status or, for a completed
     * job, the completed label; tapping it opens the details.
     */
    private fun jobTile(job: WorkerJob): View {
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
            detail = effectiveJob.assignmentId
            notice(null)
            render(false)
        }
    }

    /**
     * Tappable row with an icon tile, a title, an optional description and tag, and an arrow; a
     * blank description is left out.
     */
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

    /**
     * Copies the note into the draft after each edit, so reportForm can put it back with setText
     * after a render.
     */
    private class ReportNoteWatcher(private val draft: ReportDraft) : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(text: Editable?) { draft.note = text?.toString().orEmpty() }
    }

    /**
     * An open report draft replaces the details with the report form.
     */
    private fun jobDetail(rawJob: WorkerJob) {
        val job = withLocalStatus(rawJob)
        reportDraft?.let { reportForm(job, it); return }
        ui.add(
            content,
            ui.button("Wróć do ${if (tab == Tab.PLAN) "planu" else if (tab == Tab.HOME) "pulpitu" else "zadań"}", ui.blue, outline = true) {
                detail = null
                notice(null)
                render(false)
            },
            2,
        )
        ui.add(content, ui.eyebrow("SZCZEGÓŁY ZLECENIA"), 20)
        ui.add(content, ui.title(job.title), 8)
        // A planned job whose team status is in progress is shown as being carried out.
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
        // The waiting note appears only while the local change is strictly newer than the server
        // copy; an equal version, as after an accept that kept the status, shows nothing.
        if (pending != null && pending.version > rawJob.version) {
            ui.add(
                reportStatus,
                ui.text("Zmiana zapisana na telefonie. Czeka na potwierdzenie serwera.", 13, ui.muted),
                8,
            )
        }
        // Changing a status needs an assignment and a job that is neither paused nor completed.
        val statusChangeAllowed = job.status != "paused" && job.status != "completed" && job.assignmentId.isNotBlank()
        val acceptAvailable = statusChangeAllowed && canAccept(job)
        if (acceptAvailable) {
            ui.add(reportStatus, ui.button("Akceptuję", Color.rgb(30, 19, 16), ui.coral) {
                queueStatus(job, "in_progress", accept = true)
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
                    // Choosing in progress queues the change directly, and only when it changes
                    // the status or still accepts the job. Any other choice opens the report form
                    // when it differs from the current status.
                    if (next == "in_progress") {
                        if (next != job.workerStatus || canAccept(job)) {
                            queueStatus(job, next, accept = canAccept(job))
                        }
                    } else if (next != job.workerStatus) {
                        reportDraft = ReportDraft(next)
                        render(false)
                    }
                }
                .setNegativeButton("Anuluj", null)
                .showStyled()
        }.also { it.isEnabled = !statusBusy && statusChangeAllowed }, 14)
        // Undo is offered only for a local change that kept its event id; accepts and undos store
        // none.
        if (pending != null) {
            val previousEvent = pending.event
            if (previousEvent != null) {
                ui.add(reportStatus, ui.button("Cofnij ostatnią zmianę", ui.blue, outline = true) {
                    queueStatus(job, pending.previous, undoOf = previousEvent)
                }.also { it.isEnabled = !statusBusy }, 8)
            }
        }
        ui.add(content, reportStatus, 9)
    }

    /**
     * A job can be accepted once, while its team status is planned or in progress.
     */
    private fun canAccept(job: WorkerJob): Boolean {
        return !job.accepted && job.workerStatus in listOf("planned", "in_progress")
    }

    /**
     * Report form for the status in the draft. The note and photo are kept in the draft, and
     * saving queues the status together with the report.
     */
    private fun reportForm(job: WorkerJob, draft: ReportDraft) {
        ui.add(content, ui.button("Wróć do szczegółów", ui.blue, outline = true) { reportDraft = null; render(false) }, 4)
        ui.add(content, ui.title("Zgłoś wykonanie"), 22)
        ui.add(content, ui.text(job.title, 16, ui.muted), 7)
        val card = ui.card()
        field(card, "Wynik", workerStatusLabel(draft.status))
        ui.add(card, ui.text("Adnotacja do zlecenia", 14, ui.ink, true), 18)
        ui.add(card, EditText(this).apply {
            hint = "Co zostało zrobione?"
            contentDescription = "Adnotacja do zlecenia"
            setTextColor(ui.ink); setHintTextColor(ui.muted); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            filters = arrayOf(InputFilter.LengthFilter(2000)); minLines = 3; setText(draft.note)
            addTextChangedListener(ReportNoteWatcher(draft))
        }, 6)
        ui.add(card, ui.text(if (readingPhoto) "Przygotowywanie zdjęcia…" else if (draft.photo != null) "Zdjęcie gotowe do wysłania" else "Zdjęcie opcjonalne", 13, ui.muted), 12)
        ui.add(card, ui.button("Zrób zdjęcie", ui.blue, outline = true) { chooseReportPhoto(true) }.also { it.isEnabled = !readingPhoto && !statusBusy }, 8)
        ui.add(card, ui.button("Wybierz zdjęcie", ui.blue, outline = true) { chooseReportPhoto(false) }.also { it.isEnabled = !readingPhoto && !statusBusy }, 8)
        if (draft.photo != null) ui.add(card, ui.button("Usuń zdjęcie", ui.danger, outline = true) { draft.photo = null; render() }.also { it.isEnabled = !readingPhoto && !statusBusy }, 8)
        ui.add(card, ui.button(if (statusBusy) "Zapisywanie…" else "Zapisz zgłoszenie", Color.rgb(30, 19, 16), ui.coral) {
            queueStatus(job, draft.status, report = draft)
        }.also { it.isEnabled = !readingPhoto && !statusBusy }, 14)
        ui.add(content, card, 16)
    }

    /**
     * The camera writes into a new temporary file under cache/job-photos, shared through the
     * FileProvider authority packageName.job-photos with read and write grants. The gallery path
     * uses the document picker for images. Any failure deletes the file and clears the service
     * flag.
     */
    private fun chooseReportPhoto(camera: Boolean) {
        try {
            if (camera) {
                val directory = File(cacheDir, "job-photos").apply { mkdirs() }
                val file = File.createTempFile("job-", ".jpg", directory)
                cameraFile = file
                val uri = FileProvider.getUriForFile(this, "$packageName.job-photos", file)
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, uri); clipData = ClipData.newRawUri("Zdjęcie zlecenia", uri)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }.also { startActivityForResult(it, takePhoto) }
            } else Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE) }.also { startActivityForResult(it, pickPhoto) }
        } catch (_: Exception) { cameraFile?.delete(); cameraFile = null; servicePhotoPicking = false; notice("Nie można otworzyć źródła zdjęcia.", true) }
    }

    /**
     * Takes over and clears the camera file and the service flag first, so a cancelled or failed
     * result leaves nothing behind. The photo is prepared on io, and a report result is dropped if
     * the report form changed while it was being read.
     */
    @Deprecated("Activity result callback for camera and document picker")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request != pickPhoto && request != takePhoto) return
        val capturedFile = if (request == takePhoto) cameraFile else null; cameraFile = null
        val draft = reportDraft; val servicePhotoDraft = servicePhotoPicking; servicePhotoPicking = false
        // Camera results use the URI of the known file; picker results carry their own in data.
        val uri = capturedFile?.let { FileProvider.getUriForFile(this, "$packageName.job-photos", it) } ?: data?.data
        if (result != RESULT_OK || uri == null || (draft == null && !servicePhotoDraft)) { capturedFile?.delete(); return }
        readingPhoto = true; render()
        background {
            val data = runCatching { prepareJobPhoto(contentResolver, uri) }.getOrNull()
            capturedFile?.delete()
            onUi {
                readingPhoto = false
                if (servicePhotoDraft) { if (data != null) servicePhoto = data else notice("Nie udało się przygotować zdjęcia.", true); render(); return@onUi }
                // Compared by reference: a different or closed report form means the photo is
                // discarded.
                if (reportDraft != draft) return@onUi
                if (data != null) draft?.photo = data else notice("Nie udało się przygotować zdjęcia. Wybierz inny plik.", true)
                render()
            }
        }
    }

    /**
     * Labelled value inside a card; a blank value shows a not-given text instead of an empty line.
     */
    private fun field(card: LinearLayout, name: String, value: String, topMargin: Int = 0) {
        ui.add(card, ui.eyebrow(name.uppercase(locale)), topMargin)
        ui.add(card, ui.text(value.ifBlank { "Nie podano" }, 15), 5)
    }

    /**
     * Joins the start and end times, as in 08:00 – 10:30. A missing time leaves just the other,
     * and none gives an empty string, which jobTile filters out.
     */
    private fun timeSlot(job: WorkerJob): String = listOfNotNull(
        job.starts?.let(shortTime::format), job.ends?.let(shortTime::format)
    ).joinToString(" – ")

    /**
     * Adds the notice line and keeps it in messageLine, so notice can update it later without a
     * render.
     */
    private fun showMessage(parent: LinearLayout = content) {
        ui.add(parent, ui.text(message.orEmpty(), 13, if (messageError) ui.danger else ui.mint, true).also {
            it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            it.background = ui.shape(ui.raised, 11, ui.border); ui.pad(it, 11, 9)
            it.visibility = if (message == null) View.GONE else View.VISIBLE; messageLine = it
        }, 10)
    }

    /**
     * Updates the visible notice in place when a line exists; otherwise the text waits for the
     * next showMessage.
     */
    private fun notice(value: String?, error: Boolean = false) {
        message = value; messageError = error; messageLine?.let {
            it.text = value.orEmpty(); it.setTextColor(if (error) ui.danger else ui.mint)
            it.visibility = if (value == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * Maps HTTP codes to login messages; -1 is the code used for no connection, and any other code
     * gets a generic retry text.
     */
    private fun loginError(code: Int): String = when (code) {
        401 -> "Nieprawidłowy login lub hasło."; 403 -> "Brak dostępu do logowania. Skontaktuj się z administratorem firmy."
        429 -> "Za dużo prób logowania. Spróbuj za kilka minut."
        -1 -> "Brak połączenia z Fieldnook. Sprawdź internet i spróbuj ponownie."
        else -> "Logowanie jest chwilowo niedostępne. Spróbuj ponownie."
    }

    /**
     * Refuses to sign in while the outbox belongs to another session. Otherwise it marks the user
     * signed in, schedules the background workers, starts notification checks and tracking, then
     * counts queues, syncs and loads jobs.
     */
    private fun openAccount() {
        if (!ServiceJobOutbox.belongsToSession(this)) {
            signedIn = false
            notice("Dane zleceń na telefonie należą do poprzedniego konta. Zaloguj się na tamto konto i zsynchronizuj dane.", true)
            render(false); return
        }
        // With no shift from the server, the state saved with the last boundary is shown, so a
        // shift started offline keeps counting.
        if (shift == null) ShiftBoundaryOutbox.restoreState(this)?.let {
            shift = Shift(it.working, it.started, it.mode)
        }
        ServiceJobOutbox.schedule(this); signedIn = true; restoring = false; canRetryRestore = false
        notice(null); render(false); PendingGpsWorker.schedule(this, true)
        ConfirmationOutbox.schedule(this)
        ShiftBoundaryOutbox.schedule(this, true); WorkerNotifications.schedule(this)
        startNotificationChecks(); updateTracking()
        // Notification permission is asked for on Android 13 and later with code 110, and the
        // result handler then starts the checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !WorkerNotifications.permissionGranted(this)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 110)
        }
        readQueues(); sync(); loadJobs()
    }

    /**
     * Shows the checking card, then asks the server for the current shift with the stored session.
     * The reply decides whether to sign in, sign in offline, offer a retry, or fall back to the
     * login form.
     */
    private fun restore() {
        canRetryRestore = false; restoring = true; notice(null); render(false)
        background {
            val response = api.request("GET", "/api/v2/tracking/me")
            val token = api.trackingToken(); val stillHasSession = api.hasSession()
            onUi {
                restoring = false
                val local = ShiftBoundaryOutbox.restoreState(this)
                // && binds before ||, so this means 200, or 403 with the session still kept;
                // acceptShift turns the 403 into a no-access sync error.
                if (response.code == 200 || response.code == 403 && stillHasSession) {
                    if (local != null) shift = Shift(local.working, local.started, local.mode)
                    accessForTracking = token; acceptShift(response); openAccount()
                } else if (response.code == -1 || response.code in 500..599) {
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

    /**
     * Skipped while signed out, already syncing or saving a boundary. The io work runs in this
     * order: upload service jobs, merge the server's service jobs, upload confirmations (manual
     * sync only), upload boundaries (manual, or when some are queued), then fetch the shift.
     */
    private fun sync(showLoading: Boolean = false) {
        if (!signedIn || syncing || shiftBusy) return
        syncing = true
        if (showLoading) {
            notice(null); PendingGpsWorker.schedule(this, true)
            ConfirmationOutbox.schedule(this)
            ShiftBoundaryOutbox.schedule(this, true); loadJobs()
        }
        // Renders first when the sync is manual or no shift is known, so the busy labels and the
        // checking text appear.
        if (showLoading || shift == null) render()
        val epoch = accountEpoch
        background {
            runCatching { ServiceJobOutbox.upload(this, api) }
            val jobsResponse = api.request("GET", "/api/v2/service-jobs/mine")
            if (jobsResponse.code == 200) jobsResponse.json()?.optJSONArray("items")
                ?.let { ServiceJobOutbox.acceptRemote(this, it) }
            if (showLoading) runCatching { ConfirmationOutbox.uploadWith(this, api) }
            if (showLoading || ShiftBoundaryOutbox.pending(this) > 0) {
                runCatching { ShiftBoundaryOutbox.uploadWith(this, api) }
            }
            val response = api.request("GET", "/api/v2/tracking/me")
            val token = api.trackingToken(); val stillHasSession = api.hasSession()
            onUi {
                if (epoch != accountEpoch) return@onUi
                syncing = false
                // A 401 that also cleared the stored session signs out; any other result goes
                // through acceptShift.
                if (response.code == 401 && !stillHasSession) closeAccount("Sesja wygasła. Zaloguj się ponownie.")
                else {
                    accessForTracking = token; acceptShift(response)
                    if (tab == Tab.HOME || tab == Tab.MORE) render()
                    readQueues()
                }
            }
        }
    }

    /**
     * Takes a shift only from a 200 body that has working. Otherwise it sets a sync error based on
     * the code and keeps the previous shift.
     */
    private fun acceptShift(response: ApiResponse) {
        val value = response.json()?.takeIf { response.code == 200 && it.has("working") }
        if (value == null) {
            syncError = when (response.code) {
                403 -> "Konto nie ma dostępu do danych pracownika."
                -1 -> "Brak połączenia z serwerem"; else -> "Nie udało się odświeżyć stanu"
            }
            return
        }
        // Binding the outbox to this worker fails when it holds another worker's unsent jobs, and
        // the response is then not applied.
        if (!ServiceJobOutbox.bind(this, value.optString("worker_id"))) {
            notice("Na telefonie są niewysłane zlecenia innego konta. Zaloguj się ponownie na tamto konto.", true)
            return
        }
        busyReason = value.string("busy_reason")
        timeRules = value.optJSONObject("time_rules") ?: JSONObject()
        // shift_rules are taken only when no boundary is queued, so the rules of a shift started
        // offline stay in place.
        if (ShiftBoundaryOutbox.pending(this) == 0) {
            activeTimeRules = value.optJSONObject("shift_rules") ?: timeRules
        }
        activeTimeMode = value.optString("time_mode", "standard").ifBlank { "standard" }
        if (!timeRules.optBoolean("intervention", false)) selectedTimeMode = "standard"
        if (ShiftBoundaryOutbox.pending(this) > 0) {
            // Unsynchronized boundaries keep the shift state stored on the phone.
            lastContact = Instant.now(); syncError = "Niezsynchronizowane godziny pracy — zachowujemy stan z telefonu."; return
        }
        // A missing mode defaults to off, and started_at is converted with instant().
        val accepted = Shift(value.optBoolean("working"), value.string("started_at").instant(), value.string("mode").ifBlank { "off" })
        shift = accepted
        ShiftBoundaryOutbox.saveState(this, ShiftBoundaryOutbox.LocalState(accepted.working, accepted.started, accepted.mode))
        lastContact = Instant.now(); syncError = null; updateTracking()
    }

    /**
     * Start is governed by the selected time mode. Ending uses the accepted
     * shift-start rule.
     */
    private fun gpsPolicyMode(start: Boolean): String {
        // Reads gps or interventionGps from the chosen rules, defaulting to off; changeShift
        // handles the block value on start.
        val rules = if (start) timeRules else activeTimeRules
        val mode = if ((if (start) selectedTimeMode else activeTimeMode) == "intervention") "interventionGps" else "gps"
        return rules.optString(mode, "off")
    }

    /**
     * Accepts a fix inside any configured zone, widened by the fix accuracy: a radius of 100 m
     * with 30 m accuracy accepts up to 130 m. Entries without coordinates or with a radius under
     * 50 m are skipped, and a missing list rejects.
     */
    private fun locationWithinRules(fix: Location): Boolean {
        val key = if (selectedTimeMode == "intervention") "interventionLocations" else "locations"
        val locations = timeRules.optJSONArray(key) ?: return false
        for (index in 0 until locations.length()) {
            val item = locations.optJSONObject(index) ?: continue
            val latitude = item.optDouble("latitude", Double.NaN)
            val longitude = item.optDouble("longitude", Double.NaN)
            val radius = item.optDouble("radiusM", 0.0)
            if (latitude.isNaN() || longitude.isNaN() || radius < 50) continue
            val distance = FloatArray(1)
            Location.distanceBetween(fix.latitude, fix.longitude, latitude, longitude, distance)
            if (distance[0] <= radius + fix.accuracy) return true
        }
        return false
    }

    /**
     * Guards first: a known shift, no save running, and a real change. Stopping is refused during
     * an active service job, and starting is refused while an earlier boundary is unsent.
     */
    private fun changeShift(start: Boolean) {
        val current = shift ?: return
        if (!signedIn || shiftBusy || serviceBusy || current.working == start) return
        if (!start && ServiceJobOutbox.active(this) != null) {
            notice("Masz aktywne zlecenie. Najpierw zakończ zlecenie, a następnie zakończ zmianę", true); return
        }
        if (start && ShiftBoundaryOutbox.pending(this) > 0) {
            notice("Najpierw zsynchronizuj poprzednią zmianę. Odśwież dane.", true); return
        }
        // The press time is taken now and used as occurredAt, even when the fix arrives seconds
        // later.
        val pressed = Instant.ofEpochMilli(System.currentTimeMillis()); shiftBusy = true
        // A fix is tried when the boundary policy is not off or the shift's tracking mode is not
        // off.
        val gpsBoundary = gpsPolicyMode(start); val checkGps = gpsBoundary != "off" || current.mode != "off"
        // Block mode on start: the shift begins only after the phone's fix is inside a zone and
        // the server accepts it, so there is no offline path.
        if (start && gpsBoundary == "block") {
            if (!hasLocation() || !locationEnabled()) {
                shiftBusy = false; if (!hasLocation()) requestLocation()
                notice("Nie można rozpocząć pracy: włącz dokładną lokalizację GPS i spróbuj ponownie.", true)
                render(); return
            }
            val epoch = accountEpoch; var responded = false
            notice("Weryfikacja dozwolonej lokalizacji przez serwer…"); render()
            // Gives up after 13.5 seconds without a capture response, leaving the shift not
            // started.
            handler.postDelayed({
                if (epoch == accountEpoch && !responded && shiftBusy && shift?.working != true) {
                    shiftBusy = false
                    notice("Nie uzyskano dokładnej lokalizacji GPS. Praca nie została rozpoczęta.", true)
                    render()
                }
            }, 13_500L)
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
        // Either the fix or the 13.5 second timeout saves the event. The later one finds shiftBusy
        // false or the shift already changed, and does nothing.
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

    /**
     * Sends the start with its fix straight to the server instead of the outbox, so the shift
     * begins only on an accepted reply.
     */
    private fun startStrictShift(pressed: Instant, fix: Location, epoch: Int) {
        val current = shift ?: run { shiftBusy = false; return }
        val request = JSONObject().put("eventId", UUID.randomUUID().toString())
            .put("kind", "start").put("occurredAt", pressed.toString())
            .put("timeMode", selectedTimeMode)
            .put("fix", JSONObject().put("latitude", fix.latitude)
                .put("longitude", fix.longitude).put("accuracyM", fix.accuracy.toDouble())
                .put("recordedAt", Instant.ofEpochMilli(fix.time).toString()))
        background {
            val response = api.request("POST", "/api/v2/time/boundary", request)
            onUi {
                // Drops the reply if the account changed, the shift object was replaced, the wait
                // timed out, or a shift is already running.
                if (epoch != accountEpoch || shift !== current || !shiftBusy || shift?.working != false) return@onUi
                shiftBusy = false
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
                shift = Shift(accepted.optBoolean("working"), accepted.string("started_at").instant(),
                    accepted.string("mode").ifBlank { "off" })
                ShiftBoundaryOutbox.saveState(this,
                    ShiftBoundaryOutbox.LocalState(shift!!.working, shift!!.started, shift!!.mode))
                notice("Zmiana rozpoczęta na podstawie zweryfikowanej lokalizacji"); render(false)
                updateTracking()
            }
        }
    }

    private fun onStrictShiftResponse(epoch: Int, response: ApiResponse, instant: Instant, pendingShift: Shift, fix: Location?) {
        if (epoch != accountEpoch) return
        shiftBusy = false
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
            sync(showLoading = true)
            return
        }
        val body = response.json()
        val eventId = body?.optString("id").orEmpty()
        WorkerNotifications.localBoundary(this)
        shift = Shift(true, instant, pendingShift.mode)
        activeTimeMode = selectedTimeMode
        activeTimeRules = timeRules
        ShiftBoundaryOutbox.saveState(this, ShiftBoundaryOutbox.LocalState(true, instant, pendingShift.mode))
        if (eventId.isNotBlank() && fix != null) ShiftLocationCapture.queue(this, eventId, "start", instant, fix)
        updateTracking()
        notice("Praca rozpoczęta. Serwer potwierdził dozwoloną strefę GPS.")
        render()
        readQueues()
    }

    /**
     * Stores the boundary in ShiftBoundaryOutbox first, and only after that succeeds does the
     * local shift change, so a failed write leaves the shift as it was.
     */
    private fun saveShiftEvent(
        start: Boolean,
        occurredAt: Instant,
        verifiedFix: Location?
    ) {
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
        if (!ShiftBoundaryOutbox.enqueue(this, event)) {
            shiftBusy = false
            notice("Nie można zapisać godziny na telefonie. Zwolnij miejsce i spróbuj ponownie.", true)
            render()
            return
        }
        WorkerNotifications.localBoundary(this)
        // A stop clears started_at but keeps the tracking mode.
        shift = if (start) Shift(true, occurredAt, before.mode) else Shift(false, null, before.mode)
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
            pendingGpsBoundaryEventId = eventId
            requestLocation()
        }
        // A start refreshes tracking; a stop ends the tracking service and schedules
        // PendingGpsWorker.
        if (start) updateTracking() else {
            stopService(Intent(this, TrackingService::class.java))
            PendingGpsWorker.schedule(this)
        }
        notice("Godzina zapisana na telefonie. Zostanie potwierdzona przez serwer.")
        render()
        readQueues()

        val epoch = accountEpoch
        // An immediate upload attempt; on failure the event stays queued for a later sync.
        background {
            val uploaded = ShiftBoundaryOutbox.uploadWith(this, api)
            onUi {
                if (epoch != accountEpoch) return@onUi
                if (uploaded) {
                    notice(if (start) "Praca rozpoczęta." else "Zakończenie pracy zostało zapisane.")
                    sync(showLoading = true)
                } else {
                    notice("Godzina jest bezpiecznie zapisana w kolejce. Synchronizacja nastąpi po odzyskaniu połączenia.")
                    readQueues()
                }
            }
        }
    }

    /**
     * Skipped while signed out or while a load is running. It fetches this worker's jobs on io,
     * keeps the previous list on failure, and then applies a pending notification accept.
     */
    private fun loadJobs() {
        if (!signedIn || jobsLoading) return
        jobsLoading = true; jobsError = null
        val epoch = accountEpoch
        if ((tab == Tab.PLAN || tab == Tab.TASKS) && detail == null) render()
        background {
            val response = api.request("GET", "/api/v2/tracking/my-jobs")
            val apiKept = api.hasSession()
            val body = response.json()
            // A body without a jobs array, or a code other than 200, gives null and sets an error;
            // entries that are not objects are skipped.
            val loaded = body?.optJSONArray("jobs")?.let { array ->
                if (response.code == 200) (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::WorkerJob) } else null
            }
            onUi {
                if (epoch != accountEpoch) return@onUi
                jobsLoading = false
                if (response.code == 401 && !apiKept) return@onUi closeAccount("Sesja wygasła. Zaloguj się ponownie.")
                if (loaded != null) {
                    jobs = loaded
                    if (loaded.none { it.assignmentId == detail }) detail = null
                    // Drop a local status once the server reports a newer version of the job.
                    loaded.forEach { job ->
                        val local = localStatuses[job.jobId] ?: return@forEach
                        if (local.version < job.version) localStatuses.remove(job.jobId)
                    }
                } else jobsError = when (response.code) { -1 -> "Sprawdź połączenie z internetem."; 403 -> "Konto nie ma uprawnień do zleceń pracownika."; else -> "Spróbuj ponownie za chwilę." }
                // The More tab shows no jobs, so it is not redrawn.
                if (tab != Tab.MORE) render()
                if (loaded != null) applyPendingAcceptance() else if (pendingAcceptance != null) notice("Odśwież zadania, aby dokończyć akceptację.", true)
            }
        }
    }

    /**
     * Waits while a status is saving, since queueStatus calls this again when it finishes. The
     * request is consumed whether or not it can be applied.
     */
    private fun applyPendingAcceptance() {
        if (statusBusy) return
        val pending = pendingAcceptance ?: return
        pendingAcceptance = null
        val target = jobs?.firstOrNull { it.assignmentId == pending }?.let(::withLocalStatus)
        if (target == null || target.status == "paused" || target.status == "completed") {
            notice("Zlecenie nie jest już dostępne do akceptacji.", true); return
        }
        tab = Tab.TASKS; reportDraft = null; detail = pending
        if (canAccept(target)) queueStatus(target, "in_progress", accept = true) else { notice("Zlecenie ma już zapisany status."); render(keepScroll = false) }
    }

    /**
     * Builds one confirmation event with expectedVersion and stores it on io. It then records a
     * local status so the screen updates before the server confirms.
     */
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
                    // The local version is one above the job's, except for an accept that keeps
                    // the same status. With job version 4, accepting while in progress stays at 4,
                    // while a change to completed gives 5.
                    localStatuses[job.jobId] = LocalStatus(
                        if (undoOf != null || accept) null else eventId,
                        job.workerStatus,
                        status,
                        job.version + if (accept && job.workerStatus == status) 0 else 1,
                        job.assignmentId
                    )
                    // Closes the report form only if it is the one that was submitted.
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
                // Retries a notification accept that arrived while this save was busy.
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

    /**
     * Logout is refused while a save is running, while a service job is active or unsent, or while
     * shift boundaries are unsent; the dialog warns when a shift is still open.
     */
    private fun confirmLogout() {
        if (statusBusy || shiftBusy) return
        if (ServiceJobOutbox.active(this) != null || ServiceJobOutbox.pending(this) > 0) {
            notice("Zakończ samodzielne zlecenie i zsynchronizuj je przed wylogowaniem.", true)
            return
        }
        if (ShiftBoundaryOutbox.pending(this) > 0) {
            notice("Nie wylogowuj się przed wysłaniem zapisanych godzin. Połącz się z internetem i uruchom synchronizację.", true)
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Wylogować się z Evrevio?")
            .setMessage(
                if (shift?.working == true)
                    "Zmiana na serwerze pozostanie otwarta. Zapis GPS na tym telefonie zostanie zatrzymany."
                else "Przy następnym logowaniu podasz login i hasło."
            )
            .setNegativeButton("Anuluj", null)
            .setPositiveButton("Wyloguj się") { _, _ ->
                closeAccount("Wylogowano z aplikacji.")
                background { api.logout() }
            }
            .showStyled()
    }

    /**
     * Shows the dialog, then restyles its window background and button colours; the buttons exist
     * only after show.
     */
    private fun AlertDialog.Builder.showStyled(): AlertDialog {
        val dialog = show()
        dialog.window?.setBackgroundDrawable(InsetDrawable(ui.shape(ui.surface, 18, ui.border), ui.dp(10)))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
            isAllCaps = false; setTextColor(ui.blue)
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            isAllCaps = false; setTextColor(ui.coral)
        }
        return dialog
    }

    /**
     * Resets all account state and stops tracking. accountEpoch is bumped first, so callbacks
     * still in flight drop their results.
     */
    private fun closeAccount(reason: String) {
        accountEpoch += 1
        signedIn = false
        serviceForm = false
        serviceBusy = false
        servicePhoto = null
        servicePhotoPicking = false
        handler.removeCallbacks(notificationTick)
        WorkerNotifications.clear(this)
        restoring = false
        canRetryRestore = false
        shift = null
        timeRules = JSONObject()
        activeTimeRules = JSONObject()
        activeTimeMode = "standard"
        selectedTimeMode = "standard"
        pendingGpsBoundaryEventId = null
        // Only an explicit logout clears the saved shift state; an expired session keeps it, and
        // openAccount restores it later.
        if (reason.startsWith("Wylogowano")) ShiftBoundaryOutbox.clearState(this)
        busyReason = ""
        availabilitySaving = false
        pendingAcceptance = null
        reportDraft = null
        shiftBusy = false
        statusBusy = false
        syncing = false
        jobsLoading = false
        jobs = null
        jobsError = null
        syncError = null
        lastContact = null
        pendingGps = null
        pendingShifts = null
        pendingJobs = null
        localStatuses.clear()
        // Invalidates an hours request that is still running.
        hoursRequest += 1
        hoursCache.clear()
        hoursLoading = false
        hoursError = null
        accessForTracking = null
        updates.reset()
        tab = Tab.HOME
        detail = null
        taskFilter = JobFilter.TODAY
        stopService(Intent(this, TrackingService::class.java))
        notice(reason)
        render(false)
    }

    /**
     * Label for the manager's tracking mode; an unknown or missing mode reads as still checking.
     */
    private fun modeLabel() =
        when (shift?.mode) {
            "off" -> "Wyłączony"
            "start_end" -> "Początek i koniec zmiany"
            "every_1_min", "continuous" -> "Co minutę"
            "every_5_min" -> "Co 5 minut"
            else -> "Sprawdzanie ustawień"
        }

    /**
     * An active service job takes precedence over the shift. Otherwise the manager modes off and
     * start_end are reported before permissions are checked.
     */
    private fun gpsStatus(): String =
        if (ServiceJobOutbox.active(this) != null) {
            when {
                !hasLocation() -> "Brak uprawnień lokalizacji"
                !locationEnabled() -> "Lokalizacja wyłączona w telefonie"
                TrackingService.isRecording() -> "Zapis trasy aktywnego zlecenia"
                else -> "Oczekiwanie na lokalizację zlecenia"
            }
        } else {
            val current = shift ?: return "Oczekiwanie na stan zmiany"
            when {
                current.mode == "off" -> "Wyłączona przez menedżera"
                current.mode == "start_end" -> "Tryb początku i końca zmiany"
                !hasLocation() -> "Brak uprawnień lokalizacji"
                !locationEnabled() -> "Lokalizacja wyłączona w telefonie"
                !current.working -> "Gotowa do rozpoczęcia zmiany"
                TrackingService.isRecording() -> "Zapis aktywny  ·  ${modeLabel()}"
                else -> "Zapis lokalizacji nieaktywny"
            }
        }

    /**
     * Until all three counts are known, it shows the sync error or a checking text. Any queued
     * item shows the counts, for example 1 boundary, 12 GPS points and 0 jobs; an empty queue
     * shows the error or the last contact time.
     */
    private fun syncStatus(): String {
        val gps = pendingGps
        val jobsQueue = pendingJobs
        val shiftsQueue = pendingShifts
        if (gps == null || jobsQueue == null || shiftsQueue == null) {
            return syncError ?: "Sprawdzanie kolejki…"
        }
        val total = gps + jobsQueue + shiftsQueue
        if (total > 0) {
            return "W kolejce  ·  godziny: $shiftsQueue  ·  GPS: $gps  ·  zadania: $jobsQueue"
        }
        syncError?.let { return it }
        return lastContact?.let { "Kolejka pusta  ·  Połączenie o ${shortTime.format(it)}" }
            ?: "Kolejka pusta"
    }

    /**
     * Counts the three queues on queueIo. A second call made while one is running is skipped.
     */
    private fun readQueues() {
        if (checkingQueues) return
        checkingQueues = true
        val epoch = accountEpoch
        queueIo.execute {
            val gps = runCatching { GpsQueue.pending(this) }.getOrNull()
            val jobsQueue = runCatching { ConfirmationOutbox.pending(this) }.getOrNull()
            val shiftsQueue = runCatching { ShiftBoundaryOutbox.pending(this) }.getOrNull()
            onUi {
                checkingQueues = false
                // Ignore counts read for an account session that has since been closed.
                if (epoch != accountEpoch) return@onUi
                // Detects the moment a queue empties: a previous count above zero and a new count
                // of zero.
                val confirmationsDrained = (pendingJobs ?: 0) > 0 && jobsQueue == 0
                val hadShiftItems = (pendingShifts ?: 0) > 0
                val shiftQueueDrained = shiftsQueue == 0 && hadShiftItems
                val shiftQueueChanged = pendingShifts != shiftsQueue
                pendingGps = gps
                pendingShifts = shiftsQueue
                pendingJobs = jobsQueue
                // An emptied boundary queue means the server now has the shift, so a sync fetches
                // its state.
                if (shiftQueueDrained && signedIn) sync(false)
                if (tab == Tab.HOURS && shiftQueueChanged) {
                    if (shiftQueueDrained) loadHours(false) else render(false)
                }
                syncLine?.text = syncStatus()
                if (confirmationsDrained) loadJobs()
            }
        }
    }

    /**
     * Modes that record continuously; start_end and off do not count.
     */
    private fun continuous(mode: String) =
        mode == "continuous" || mode == "every_1_min" || mode == "every_5_min"

    private fun fineLocation() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun hasLocation() =
        fineLocation() ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * The GPS provider counts only with fine permission, while the network provider counts with
     * either permission.
     */
    private fun locationEnabled(): Boolean {
        val manager = getSystemService(LocationManager::class.java)
        return (fineLocation() && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Requests both location permissions with code 100, which the result handler uses to attach a
     * waiting boundary fix.
     */
    private fun requestLocation() {
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
            100,
        )
    }

    /**
     * Stops the service when no shift is running and no service job is active. Otherwise it starts
     * or updates the foreground service, but only while resumed and, for a shift alone, with a
     * token.
     */
    private fun updateTracking() {
        val current = shift
        val active = ServiceJobOutbox.active(this) != null
        if ((current == null || !current.working) && !active) {
            stopService(Intent(this, TrackingService::class.java))
            return
        }
        if (!resumed) return
        val token = accessForTracking
        if (token == null && !active) return
        // The mode sent is the shift's minute-based mode only with permission and location
        // enabled; a service job alone, or start_end mode, sends off.
        val mode =
            when {
                current != null &&
                    current.working &&
                    continuous(current.mode) &&
                    hasLocation() &&
                    locationEnabled() -> current.mode
                else -> "off"
            }
        // 60 seconds, except 300 seconds for every_5_min when no service job is active.
        val interval =
            if (active || current?.mode != "every_5_min") 60L * 1000 else 300L * 1000
        val service =
            Intent(this, TrackingService::class.java)
                .putExtra(TrackingService.EXTRA_INTERVAL_MS, interval)
                .putExtra(TrackingService.EXTRA_ACCESS_TOKEN, token)
                .putExtra(TrackingService.EXTRA_MODE, mode)
        if (runCatching { startForegroundService(service) }.isFailure) {
            notice("Nie udało się uruchomić zapisu lokalizacji.", true)
        }
    }

    /**
     * Code 110 starts notification checks once that permission is granted. Code 100 attaches a fix
     * to a boundary saved while the permission question was open, then refreshes tracking and the
     * GPS line.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 110 && signedIn && WorkerNotifications.permissionGranted(this)) {
            startNotificationChecks()
            WorkerNotifications.checkNow(this)
        }
        if (requestCode != 100) return
        val pendingId = pendingGpsBoundaryEventId
        pendingGpsBoundaryEventId = null
        if (pendingId != null && hasLocation() && locationEnabled()) {
            ShiftLocationCapture.capture(this) { fix ->
                ShiftBoundaryOutbox.attachFix(this, pendingId, fix)
            }
        }
        updateTracking()
        gpsLine?.text = gpsStatus()
    }

    /**
     * Runs the action on io, one task at a time in submission order.
     */
    private fun background(action: () -> Unit) {
        io.execute(action)
    }

    /**
     * Posts to the main thread and drops the action once the activity is destroyed or finishing.
     */
    private fun onUi(action: () -> Unit) {
        runOnUiThread {
            if (!isDestroyed && !isFinishing) action()
        }
    }

    /**
     * Shift as shown on screen: whether it is running, its start, and the manager's tracking mode.
     */
    private data class Shift(val working: Boolean, val started: Instant?, val mode: String)

    /**
     * Status picked for the report, with a note and an optional prepared photo; the note and photo
     * are mutable so the watcher and the photo result can fill them.
     */
    internal data class ReportDraft(
        val status: String,
        var note: String = "",
        var photo: String? = null,
    )

    /**
     * event is the event id that undo refers to (null for accepts and undos), previous is the
     * status to restore, value is the new status, and version is the server version expected after
     * the change.
     */
    private data class LocalStatus(
        val event: String?,
        val previous: String,
        val value: String,
        val version: Long,
        val assignmentId: String,
    )
}
