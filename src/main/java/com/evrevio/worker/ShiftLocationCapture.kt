/*
 * Captures one location fix for a shift event and queues it for later upload. capture registers
 * listeners on the main looper, takes the first fix that has an accuracy of 200 m or better and a
 * timestamp within 3 minutes of the request, and then unregisters everything. If no fix has been
 * accepted after 12 s, it falls back to last-known fixes. queue checks the fix again against an
 * expected instant and appends a shift_location event. On the shared single-thread executor it
 * then reverse-geocodes the fix and appends a shift_address event.
 */
package com.evrevio.worker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONObject

object ShiftLocationCapture {
    /**
     * A single thread means geocoding tasks from separate queue calls run one at a time, in the
     * order they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The callback is never called when neither permission is granted, when no provider is
     * enabled, or when no fix passes before the timeout. When it is called, it runs at most once,
     * on the main thread.
     */
    fun capture(activity: Activity, callback: (Location) -> Unit) {
        val hasFine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) return
        val manager = activity.getSystemService(LocationManager::class.java)
        val providers = buildList {
            // GPS is used only with fine permission, while network is added with either
            // permission, so the list is empty, [GPS], [NETWORK] or [GPS, NETWORK].
            if (hasFine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
        }
        if (providers.isEmpty()) return
        val handler = Handler(Looper.getMainLooper())
        val listeners = mutableListOf<LocationListener>()
        val requestedAt = System.currentTimeMillis()
        // All callbacks below run on the main thread, so this flag and the listeners list are
        // touched from that one thread.
        var delivered = false
        fun removeAll() = listeners.forEach { listener -> runCatching { manager.removeUpdates(listener) } }
        fun accept(location: Location?) {
            // For example, a 250 m fix is rejected and a 150 m fix passes. Because abs is used,
            // fixes stamped in the future are filtered too.
            if (delivered || location == null || !location.hasAccuracy() || location.accuracy > 200f) return
            // Ignore fixes recorded too far from the request time.
            if (abs(location.time - requestedAt) > MAX_AGE_MS) return
            // The flag is set before removeAll and the callback, so any later fix from another
            // provider or from getCurrentLocation returns early.
            delivered = true
            removeAll()
            callback(location)
        }
        try {
            providers.forEach { provider ->
                // Keep listening for updates until the timeout fires.
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) = accept(location)
                    @Deprecated("Required by LocationListener on Android 8–10")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                    override fun onProviderEnabled(provider: String) = Unit
                    override fun onProviderDisabled(provider: String) = Unit
                }
                listeners += listener
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // This one-shot result, which may be null, goes through the same accept filter
                    // as the streamed updates.
                    manager.getCurrentLocation(provider, null, activity.mainExecutor) { location -> accept(location) }
                }
            }
            // Providers are checked in list order, with GPS first. A last-known fix must be within
            // 45 s and still pass accept's accuracy and age checks.
            handler.postDelayed({
                if (!delivered) {
                    for (provider in providers) {
                        val lastKnown = runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
                        if (lastKnown != null && abs(lastKnown.time - requestedAt) <= LAST_KNOWN_MAX_AGE_MS) {
                            accept(lastKnown)
                            if (delivered) break
                        }
                    }
                }
                // This runs even if a fix was already delivered, so removeUpdates is called again
                // for every listener.
                removeAll()
            }, TIMEOUT_MS)
        } catch (e: SecurityException) {
            removeAll()
        } catch (e: IllegalArgumentException) {
            removeAll()
        }
    }

    /**
     * Returns false only when the first append reports failure, and true otherwise, including when
     * the fix is skipped.
     */
    fun queue(context: Context, sessionId: String, kind: String, expected: Instant, location: Location): Boolean {
        // Inaccurate or stale fixes are skipped without queueing anything.
        if (!location.hasAccuracy() || location.accuracy > 200f || abs(location.time - expected.toEpochMilli()) > MAX_AGE_MS) return true
        val event = JSONObject().put("eventType", "shift_location").put("sessionId", sessionId).put("kind", kind).put("latitude", location.latitude).put("longitude", location.longitude).put("accuracyM", location.accuracy).put("recordedAt", Instant.ofEpochMilli(location.time).toString())
        val appContext = context.applicationContext
        if (!GpsQueue.append(appContext, event)) return false
        // Any failure while scheduling is ignored, and the event stays appended.
        runCatching { PendingGpsWorker.schedule(appContext) }
        io.execute {
            try {
                if (!Geocoder.isPresent()) return@execute
                // This blocking lookup runs on the io thread and asks for at most one result.
                val pickedAddress = Geocoder(appContext, Locale.forLanguageTag("pl-PL")).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
                val road = pickedAddress?.thoroughfare?.trim().orEmpty()
                val number = pickedAddress?.subThoroughfare?.trim().orEmpty()
                val city = pickedAddress?.locality?.trim().orEmpty()
                if (pickedAddress == null || (road.isBlank() && city.isBlank()) || !pickedAddress.hasLatitude() || !pickedAddress.hasLongitude()) return@execute
                val returned = Location("reverse-geocoder").apply { latitude = pickedAddress.latitude; longitude = pickedAddress.longitude }
                // Persist only addresses that lie close to the recorded coordinates.
                if (location.distanceTo(returned) > 75f) return@execute
                // For example, road Main, number 5 and city X give "Main 5, X", and a blank number
                // gives "Main (bez numeru), X". With a city and no road, the result is the city
                // plus the approximate suffix, with no trailing city.
                val address = (if (road.isNotBlank() && number.isNotBlank()) "$road $number"
                    else if (road.isNotBlank()) "$road (bez numeru)"
                    else "$city (lokalizacja przybliżona)") +
                    (if (city.isNotBlank() && road.isBlank()) "" else if (city.isNotBlank()) ", $city" else "")
                // The address is cut to 240 characters, and worker scheduling happens only when
                // this append succeeds.
                GpsQueue.append(appContext, JSONObject().put("eventType", "shift_address").put("sessionId", sessionId).put("kind", kind).put("address", address.take(240))).let { if (it) PendingGpsWorker.schedule(appContext) }
            } catch (e: Exception) {
                // Reverse geocoding is optional context.
            }
        }
        return true
    }

    /**
     * 3 × 60,000 = 180,000 ms.
     */
    private const val MAX_AGE_MS = 3 * 60_000L
    private const val LAST_KNOWN_MAX_AGE_MS = 45_000L
    private const val TIMEOUT_MS = 12_000L
}
