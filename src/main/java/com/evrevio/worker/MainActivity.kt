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
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max

class MainActivity : Activity() {
    private enum class Tab(val label: String, val icon: Symbol) {
        HOME("Pulpit", Symbol.HOME),
        PLAN("Plan", Symbol.PLAN),
        TASKS("Zadania", Symbol.TASKS),
        MORE("Więcej", Symbol.MORE),
        HOURS("Moje godziny", Symbol.CLOCK)
    }

    private val pickPhoto = 112
    private val takePhoto = 113

    private val updates by lazy {
        // Updates are checked only while the screen is in front and signed in. Installing also
        // needs a known shift that is not running (a null shift blocks it), no shift, status or
        // sync work in flight, no pending GPS boundary event and no open report draft.
        WorkerUpdates(this, { resumed && signedIn }, {
            (shift?.working == false) && !shiftBusy && !statusBusy && !syncing &&
                pendingGpsBoundaryEventId == null && reportDraft == null
        })
    }

    private val appVersion by lazy {
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty().removeSuffix("-test")
    }

    private val ui by lazy { WorkerUi(this) }
    private val session by lazy { SecureSession(this) }
    private val api by lazy { WorkerApi(session) }
    private val prefs by lazy { getSharedPreferences("evrevio_account", Context.MODE_PRIVATE) }
    /**
     * Each executor runs one task at a time in submission order, and queue reads get their own so
     * they do not wait behind io work.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val queueIo = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val locale = Locale.forLanguageTag("pl-PL")
    private val zone = ZoneId.systemDefault()
    /**
     * An Instant can only be formatted with a zone, so both time formatters carry the device zone.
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
    private var hoursMonth = java.time.YearMonth.now(workerHoursZone)
    private val hoursCache = mutableMapOf<java.time.YearMonth, WorkerHoursMonth>()
    private var hoursLoading = false
    private var hoursError: String? = null
    @Volatile
    private var hoursRequest = 0
    private var jobs: List<WorkerJob>? = null
    private var jobsLoading = false
    private var jobsError: String? = null
    private var restoring = false
    private var canRetryRestore = false
    private var shift: Shift? = null
    private var lastContact: Instant? = null
    private var timer: TextView? = null
    private var serviceTimer: TextView? = null
    private var gpsLine: TextView? = null
    private var updateLine: TextView? = null
    private var syncLine: TextView? = null
    private var messageLine: TextView? = null
    private var message: String? = null
    private var messageError = false
    private var detail: String? = null
    private var reportDraft: ReportDraft? = null
    private var cameraFile: File? = null
    private var readingPhoto = false
    private var serviceForm = false
    private var serviceBusy = false
    private var servicePhoto: String? = null
    private var servicePhotoPicking = false

    private var pendingJobs: Int? = null
    private var pendingShifts: Int? = null
    private var pendingGps: Int? = null
    private var pendingGpsBoundaryEventId: String? = null
    private var pendingAcceptance: String? = null
    private var accessForTracking: String? = null
    private var syncing = false
    private var syncError: String? = null
    private var shiftBusy = false
    private var statusBusy = false
    private var availabilitySaving = false
    private var checkingQueues = false
    private var accountEpoch = 0
    private var taskFilter = JobFilter.TODAY
    private var timeRules = JSONObject()
    private var activeTimeRules = JSONObject()
    private var selectedTimeMode = "standard"
    private var activeTimeMode = "standard"
    private var busyReason = ""
    private var serviceTypeDraft = "Odśnieżanie"
    private var serviceObjectDraft = ""
    private var serviceAddressDraft = ""
    private var serviceDescriptionDraft = ""
    private var serviceNoteDraft = ""
    private var serviceMissingDraft = ""
    private val localStatuses = mutableMapOf<String, LocalStatus>()
    /**
     * The runnable re-posts itself every second until onPause removes it.
     */
    private val ticker = object : Runnable {
        private var ticks = 0

        override fun run() {
            timer?.text = elapsed()
            serviceTimer?.text = serviceElapsed()
            gpsLine?.text = gpsStatus()
            showUpdateProgress()
            if (signedIn) {
                // ticks advances only while signed in. Queue reads and update polls run every 5
                // ticks, and a sync retry every 15, but only when no server contact has happened
                // yet and the last sync failed.
                if (ticks % 5 == 0) {
                    readQueues()
                    updates.poll(accessForTracking)
                }
                if (ticks++ % 15 == 0 && lastContact == null && syncError != null) sync()
            }
            handler.postDelayed(this, 1_000)
        }
    }
    private val notificationTick = object : Runnable {
        override fun run() {
            // This stops re-posting once the screen leaves the front or the user signs out, so the
            // loop ends by itself.
            if (resumed && signedIn) {
                WorkerNotifications.checkWhileActive(this@MainActivity, accessForTracking)
                handler.postDelayed(this, 10_000)
            }
        }
    }

    private fun startNotificationChecks() {
        // Removing first keeps a second loop from starting when this is called again while one is
        // running.
        handler.removeCallbacks(notificationTick)
        if (resumed && signedIn) handler.post(notificationTick)
    }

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
        val width = if (resources.configuration.screenWidthDp > 560) ui.dp(540) else -1
        frame.addView(content, FrameLayout.LayoutParams(width, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        scroll.addView(frame, FrameLayout.LayoutParams(-1, -2))
        // Height 0 with weight 1 makes the scroll area fill whatever space the nav column leaves.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        nav = ui.column().apply { setBackgroundColor(ui.surface) }
        root.addView(nav)
        // On API 30+ the app draws edge to edge and pads for the system bars itself. The bottom
        // padding uses the larger of the bars and the keyboard, so content stays above the IME.
        if (Build.VERSION.SDK_INT >= 30) {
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
        pendingAcceptance = WorkerNotifications.consumeAcceptance(this, intent)
        if (api.hasSession()) restore() else render(keepScroll = false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This handles an acceptance intent delivered while the activity already exists. A null
        // result leaves any earlier pending acceptance in place.
        val assignmentId = WorkerNotifications.consumeAcceptance(this, intent) ?: return
        pendingAcceptance = assignmentId
        if (signedIn) loadJobs()
    }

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

    override fun onDestroy() {
        updates.close()
        io.shutdown()
        queueIo.shutdown()
        super.onDestroy()
    }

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

    private fun render(keepScroll: Boolean = true) {
        // Scrolling to the top first makes the saved position 0 when keepScroll is false.
        if (!keepScroll) scroll.scrollTo(0, 0)
        val position = scroll.scrollY
        content.removeAllViews()
        // Views from the old screen are dropped, so the ticker must not update them. Each screen
        // sets again the lines it shows.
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
            // If no loaded job matches detail, the tab screen is rendered instead.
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
        // Restoring is posted so it runs after the new content is laid out. Before that, the
        // scroll range does not yet reflect the new content.
        scroll.post { scroll.scrollTo(0, position) }
    }
}
