package com.evrevio.worker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.widget.TextView
import java.time.Instant
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import org.json.JSONObject

class MainActivity : Activity() {
    private enum class Tab(val label: String, val icon: Symbol) {
        HOME("Pulpit", Symbol.HOME),
        PLAN("Plan", Symbol.PLAN),
        TASKS("Zadania", Symbol.TASKS),
        MORE("Więcej", Symbol.MORE),
        HOURS("Moje godziny", Symbol.CLOCK),
    }

    private lateinit var io: ExecutorService
    private lateinit var queueIo: ExecutorService
    private lateinit var handler: Handler
    private lateinit var timeRules: JSONObject
    private lateinit var activeTimeRules: JSONObject
    private lateinit var selectedTimeMode: String
    private lateinit var activeTimeMode: String
    private lateinit var busyReason: String
    private lateinit var localStatuses: MutableMap<String, LocalStatus>
    private lateinit var notificationTick: Runnable
    private lateinit var hoursCache: LinkedHashMap<YearMonth, WorkerHoursMonth>

    private var signedIn = false
    private var restoring = false
    private var canRetryRestore = false

    private var shift: Shift? = null
    private var shiftBusy = false
    private var statusBusy = false

    private var availabilitySaving = false
    private var pendingAcceptance: String? = null
    private var pendingGpsBoundaryEventId: String? = null

    private var reportDraft: ReportDraft? = null

    private var syncing = false
    private var jobsLoading = false
    private var jobs: List<WorkerJob>? = null
    private var jobsError: String? = null
    private var syncError: String? = null
    private var lastContact: Instant? = null
    private var pendingGps: Int? = null
    private var pendingShifts: Int? = null
    private var pendingJobs: Int? = null
    private var checkingQueues = false
    private var serviceForm = false
    private var serviceBusy = false
    private var servicePhoto: String? = null
    private var servicePhotoPicking = false
    private var accountEpoch = 0
    private var resumed = false
    private var accessForTracking: String? = null
    private var hoursLoading = false
    private var hoursError: String? = null
    @Volatile private var hoursRequest = 0
    private var gpsLine: TextView? = null
    private var syncLine: TextView? = null
    private lateinit var tab: Tab
    private var detail: String? = null
    private lateinit var taskFilter: JobFilter
    private lateinit var shortTime: DateTimeFormatter

    private fun closeAccount(reason: String) {
        // Bumping the epoch makes results from reads started before this call get discarded when
        // they arrive.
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
        // Queued shift boundaries are wiped only on sign-out. Other close reasons keep them for
        // the next session.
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
        // Bumped so the current hours request number no longer matches one started before the
        // account closed.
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

    private fun modeLabel() =
        when (shift?.mode) {
            "off" -> "Wyłączony"
            "start_end" -> "Początek i koniec zmiany"
            "every_1_min", "continuous" -> "Co minutę"
            "every_5_min" -> "Co 5 minut"
            else -> "Sprawdzanie ustawień"
        }

    private fun gpsStatus(): String =
        if (ServiceJobOutbox.active(this) != null) {
            // An active job's state takes precedence over any shift state.
            when {
                !hasLocation() -> "Brak uprawnień lokalizacji"
                !locationEnabled() -> "Lokalizacja wyłączona w telefonie"
                TrackingService.isRecording() -> "Zapis trasy aktywnego zlecenia"
                else -> "Oczekiwanie na lokalizację zlecenia"
            }
        } else {
            val current = shift ?: return "Oczekiwanie na stan zmiany"
            when {
                // Manager-set modes are reported before permission checks, so these modes never
                // show a permission warning.
                current.mode == "off" -> "Wyłączona przez menedżera"
                current.mode == "start_end" -> "Tryb początku i końca zmiany"
                !hasLocation() -> "Brak uprawnień lokalizacji"
                !locationEnabled() -> "Lokalizacja wyłączona w telefonie"
                !current.working -> "Gotowa do rozpoczęcia zmiany"
                TrackingService.isRecording() -> "Zapis aktywny  ·  ${modeLabel()}"
                else -> "Zapis lokalizacji nieaktywny"
            }
        }

    private fun syncStatus(): String {
        val gps = pendingGps
        val jobsQueue = pendingJobs
        val shiftsQueue = pendingShifts
        if (gps == null || jobsQueue == null || shiftsQueue == null) {
            return syncError ?: "Sprawdzanie kolejki…"
        }
        // Example: GPS 2, jobs 0, shifts 1 gives a total of 3, so the queue line is shown instead
        // of any sync error.
        val total = gps + jobsQueue + shiftsQueue
        if (total > 0) {
            return "W kolejce  ·  godziny: $shiftsQueue  ·  GPS: $gps  ·  zadania: $jobsQueue"
        }
        syncError?.let { return it }
        return lastContact?.let { "Kolejka pusta  ·  Połączenie o ${shortTime.format(it)}" }
            ?: "Kolejka pusta"
    }

    private fun readQueues() {
        // At most one queue read runs at a time. Calls made meanwhile are dropped, not queued.
        if (checkingQueues) return
        checkingQueues = true
        val epoch = accountEpoch
        queueIo.execute {
            // A failing read yields null, which keeps syncStatus on its error or "checking" text
            // instead of showing a wrong count.
            val gps = runCatching { GpsQueue.pending(this) }.getOrNull()
            val jobsQueue = runCatching { ConfirmationOutbox.pending(this) }.getOrNull()
            val shiftsQueue = runCatching { ShiftBoundaryOutbox.pending(this) }.getOrNull()
            onUi {
                checkingQueues = false
                // Ignore counts read for an account session that has since been closed.
                if (epoch != accountEpoch) return@onUi
                // Jobs count falling from above zero to exactly zero means queued confirmations
                // were sent, so the job list is reloaded. An unknown previous count (null) counts
                // as zero and never triggers it.
                val safeReadFinished = (pendingJobs ?: 0) > 0 && jobsQueue == 0
                val hadShiftItems = (pendingShifts ?: 0) > 0
                // Only a drop to zero from a known non-zero count triggers a sync. A failed read
                // gives null, which is neither zero nor a drain.
                val shiftQueueDrained = shiftsQueue == 0 && hadShiftItems
                val shiftQueueChanged = pendingShifts != shiftsQueue
                pendingGps = gps
                pendingShifts = shiftsQueue
                pendingJobs = jobsQueue
                if (shiftQueueDrained && signedIn) sync(false)
                if (tab == Tab.HOURS && shiftQueueChanged) {
                    if (shiftQueueDrained) loadHours(false) else render(false)
                }
                syncLine?.text = syncStatus()
                if (safeReadFinished) loadJobs()
            }
        }
    }

    private fun continuous(mode: String) =
        mode == "continuous" || mode == "every_1_min" || mode == "every_5_min"

    private fun fineLocation() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun hasLocation() =
        fineLocation() ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun locationEnabled(): Boolean {
        val manager = getSystemService(LocationManager::class.java)
        // GPS counts only with fine permission. The network provider counts with either
        // permission.
        return (fineLocation() && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun requestLocation() {
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
            100,
        )
    }

    private fun updateTracking() {
        val current = shift
        val active = ServiceJobOutbox.active(this) != null
        // With no working shift and no active job, the service is always stopped, even while not
        // resumed.
        if ((current == null || !current.working) && !active) {
            stopService(Intent(this, TrackingService::class.java))
            return
        }
        // Starting the service happens only while the activity is resumed. Stopping above does not
        // wait for that.
        if (!resumed) return
        val token = accessForTracking
        // Without a token, only active-job tracking may start.
        if (token == null && !active) return
        // The service still starts with "off" when the mode is not continuous or location is
        // unavailable.
        val mode =
            when {
                current != null &&
                    current.working &&
                    continuous(current.mode) &&
                    hasLocation() &&
                    locationEnabled() -> current.mode
                else -> "off"
            }
        // An active job always uses 60 000 ms. Only "every_5_min" without an active job uses 300
        // 000 ms.
        val interval =
            if (active || current?.mode != "every_5_min") 60L * 1000 else 300L * 1000
        val service =
            Intent(this, TrackingService::class.java)
                .putExtra("interval_ms", interval)
                .putExtra("access_token", token)
                .putExtra("tracking_mode", mode)
        // A failed foreground start is reported to the user instead of crashing.
        if (runCatching { startForegroundService(service) }.isFailure) {
            notice("Nie udało się uruchomić zapisu lokalizacji.", true)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 110 is the notification permission request. Checks start only if it was granted
        // while signed in.
        if (requestCode == 110 && signedIn && WorkerNotifications.permissionGranted(this)) {
            startNotificationChecks()
            WorkerNotifications.checkNow(this)
        }
        if (requestCode != 100) return
        val pendingId = pendingGpsBoundaryEventId
        // The pending id is cleared first, so a fix is attached at most once. If location was
        // denied or is off, no fix is attached.
        pendingGpsBoundaryEventId = null
        if (pendingId != null && hasLocation() && locationEnabled()) {
            ShiftLocationCapture.capture(this) { fix ->
                ShiftBoundaryOutbox.attachFix(this, pendingId, fix)
            }
        }
        updateTracking()
        gpsLine?.text = gpsStatus()
    }

    private fun background(action: () -> Unit) {
        io.execute(action)
    }

    private fun onUi(action: () -> Unit) {
        runOnUiThread {
            // Actions arriving after the activity is finishing or destroyed are dropped.
            if (!isDestroyed && !isFinishing) action()
        }
    }

    private data class Shift(val working: Boolean, val started: Instant?, val mode: String)

    internal data class ReportDraft(
        val status: String,
        var note: String = "",
        var photo: String? = null,
    )

    private data class LocalStatus(
        val event: String?,
        val previous: String,
        val value: String,
        val version: Long,
        val assignmentId: String,
    )
}
