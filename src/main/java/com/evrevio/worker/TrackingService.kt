/*
 * A foreground service that records device locations while a job is active in ServiceJobOutbox or
 * a work tracking mode is set. onStartCommand reads the token, interval and mode from the intent,
 * picks a location provider and promotes the service to the foreground. It re-registers the
 * listener only when the provider or interval has changed. onLocationChanged throttles fixes,
 * drops inaccurate ones and passes each accepted sample to a single-thread writer, which stores it
 * in ServiceJobOutbox and, on the work cadence, in GpsQueue. A main-looper tick polls
 * WorkerNotifications every 15 seconds while a token is held.
 */
package com.evrevio.worker

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

class TrackingService : Service(), LocationListener {
  override fun onBind(intent: Intent?): IBinder? = null
  private var manager: LocationManager? = null
  private var intervalMs = 300_000L
  /**
   * Null means no work cadence, so accepted samples go only to ServiceJobOutbox and never to
   * GpsQueue.
   */
  @Volatile private var workIntervalMs: Long? = null
  private var lastSavedAt = 0L
  private var lastWorkSavedAt = 0L
  private var currentProvider: String? = null
  @Volatile private var accessToken: String? = null
  /**
   * One thread keeps disk writes in arrival order and off the main looper, where the location
   * callbacks run.
   */
  private val writer = Executors.newSingleThreadExecutor()
  private val notificationHandler = Handler(Looper.getMainLooper())
  /**
   * Reposts itself every 15 s. Once the token is null it returns without reposting, which ends the
   * chain until the next start posts it again.
   */
  private val notificationTick = object : Runnable {
    override fun run() {
      if (accessToken == null) return
      WorkerNotifications.checkWhileActive(this@TrackingService, accessToken)
      notificationHandler.postDelayed(this, 15_000L)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Replaced on every start, so a start without the extra clears the token and stops the
    // notification tick.
    accessToken = intent?.getStringExtra(EXTRA_ACCESS_TOKEN)
    // With no token, the service keeps running only while a job is active.
    if (accessToken.isNullOrBlank() && ServiceJobOutbox.active(applicationContext) == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // A requested 30_000 becomes 60_000. A missing extra gives 300_000.
    val interval = (intent?.getLongExtra(EXTRA_INTERVAL_MS, 300_000L) ?: 300_000L).coerceAtLeast(MIN_INTERVAL_MS)
    // "continuous" uses the same 60 s work cadence as "every_1_min". Any other mode disables the
    // work queue.
    workIntervalMs = when (intent?.getStringExtra(EXTRA_MODE)) {
      "every_1_min" -> 60_000L
      "every_5_min" -> 300_000L
      "continuous" -> 60_000L
      else -> null
    }

    val activeJob = ServiceJobOutbox.active(applicationContext) != null
    val shouldTrack = activeJob || workIntervalMs != null
    val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    manager = getSystemService(LocationManager::class.java)
    // Prefer GPS, fall back to the network provider.
    val provider = when {
      !shouldTrack -> null
      fine && manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true -> LocationManager.GPS_PROVIDER
      (fine || coarse) && manager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true -> LocationManager.NETWORK_PROVIDER
      else -> null
    }
    val locationAccessAllowed = provider != null
    try {
      foreground(locationAccessAllowed, activeJob)
      // Skips re-registering on repeated starts with the same settings. removeUpdates runs first
      // so the listener is never registered twice.
      if (provider != currentProvider || interval != intervalMs) {
        manager?.removeUpdates(this)
        intervalMs = interval
        if (provider != null) {
          manager?.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper())
        }
        currentProvider = provider
      }
      isRecording = provider != null

      // Removing before posting keeps a single tick chain when starts repeat.
      notificationHandler.removeCallbacks(notificationTick)
      notificationHandler.post(notificationTick)
      if (isRecording) PendingGpsWorker.schedule(applicationContext)
    } catch (_: SecurityException) {
      stopSelf()
      return START_NOT_STICKY
    }
    return START_NOT_STICKY
  }

  override fun onLocationChanged(location: Location) {
    val now = System.currentTimeMillis()
    // lastSavedAt moves only when a fix is accepted. With a 60_000 interval, a fix 40 s after the
    // last saved one is dropped, and a rejected inaccurate fix does not restart the window.
    if (now - lastSavedAt < intervalMs) return
    // Skip samples without accuracy or coarser than 150 m.
    if (!location.hasAccuracy() || location.accuracy > 150f) return

    val sample = JSONObject()
      .put("eventId", UUID.randomUUID().toString())
      .put("latitude", location.latitude)
      .put("longitude", location.longitude)
      .put("accuracyM", location.accuracy)
      .put("recordedAt", Instant.ofEpochMilli(location.time).toString())

    val workInterval = workIntervalMs
    // Checked independently of intervalMs. With intervalMs 300_000 and a work cadence of 60_000,
    // every accepted sample also qualifies for GpsQueue.
    val saveForWork = workInterval != null && now - lastWorkSavedAt >= workInterval
    // Set on the main thread before the write runs, so a failed GpsQueue append still uses up this
    // slot.
    if (saveForWork) lastWorkSavedAt = now

    writer.execute {
      if (!ServiceJobOutbox.point(applicationContext, sample)) {
        Log.e("EvrevioService", "Could not persist a service location sample")
      }
      if (saveForWork) {
        if (GpsQueue.append(applicationContext, sample)) {
          PendingGpsWorker.schedule(applicationContext)
        } else {
          Log.e("EvrevioGps", "Could not persist a location sample")
        }
      }
    }
    lastSavedAt = now
  }

  override fun onDestroy() {
    // Make sure queued samples still get uploaded.
    runCatching { PendingGpsWorker.schedule(applicationContext) }

    isRecording = false
    notificationHandler.removeCallbacks(notificationTick)
    manager?.removeUpdates(this)
    // Already queued writes still run, but no new ones are accepted.
    writer.shutdown()
    super.onDestroy()
  }

  private fun foreground(gpsAccessAllowed: Boolean, activeJob: Boolean) {
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(
      NotificationChannel(
        CHANNEL,
        "Evrevio — aktywna zmiana",
        NotificationManager.IMPORTANCE_LOW,
      ),
    )
    val n =
      Notification.Builder(this, CHANNEL)
        .setContentTitle(
          if (gpsAccessAllowed) "Evrevio · zapis lokalizacji"
          else "Evrevio · aktywna zmiana",
        )
        .setContentText(
          if (gpsAccessAllowed && activeJob) "GPS aktywny dla rozpoczętego zlecenia."
          else if (gpsAccessAllowed) "GPS aktywny podczas pracy."
          else "Evrevio sprawdza zmiany w zleceniach.",
        )
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setOngoing(true)
        .build()
    val notificationId = 701
    // The location type is used only when a provider was chosen. The API level check is needed
    // because the type argument exists from Q.
    if (gpsAccessAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(notificationId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Without location access, fall back to the special-use type.
      startForeground(notificationId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Type 0 passes no specific foreground type.
      startForeground(notificationId, n, 0)
    } else {
      startForeground(notificationId, n)
    }
  }

  companion object {
    private const val CHANNEL = "evrevio_worker_test"
    private const val MIN_INTERVAL_MS = 60_000L
    /**
     * Kept in the companion so other code can ask whether a provider is registered without
     * binding. It is cleared in onDestroy.
     */
    @Volatile private var isRecording = false
    const val EXTRA_INTERVAL_MS = "interval_ms"
    const val EXTRA_ACCESS_TOKEN = "access_token"
    const val EXTRA_MODE = "tracking_mode"
    const val ACTION_STOP = "com.evrevio.worker.STOP"
    fun isRecording() = isRecording
  }

  override fun onProviderDisabled(provider: String) = Unit
  override fun onProviderEnabled(provider: String) = Unit
  @Deprecated("Required by LocationListener on Android 8–10")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
}
