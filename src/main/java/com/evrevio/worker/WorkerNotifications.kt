/*
 * Polls the tracking API for job events, posts them as Android notifications, and reports
 * acknowledgements and displayed events back to the server. Work starts from WorkManager jobs
 * (`schedule`, `checkNow`) or from a single-thread executor (`checkWhileActive`); `sync` is the
 * core of the flow. `sync` takes a token, reads the event snapshot, flushes queued
 * acknowledgements, re-reads the snapshot if there are events, shows them under `lock`, then posts
 * the displayed ids. SharedPreferences keys (device, visible, workSession, pendingAcks, accept:*)
 * and the two generation counters are changed under `lock`. `clear` and `localBoundary` bump those
 * counters so that any sync already in flight discards its result.
 */
package com.evrevio.worker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object WorkerNotifications {
    private const val PERIODIC_NAME = "evrevio-job-notifications"
    private const val NOW_NAME = "evrevio-job-notifications-once"
    private const val PREFS = "evrevio-notification-state"
    /**
     * Only the v5 ids are created here; the v2, v3 and v4 ids are only looked up by `channel` to
     * carry a legacy channel's settings over.
     */
    private const val NORMAL_CHANNEL = "evrevio_job_updates_doorbell_v5"
    private const val URGENT_CHANNEL = "evrevio_urgent_changes_doorbell_v5"
    private const val OLD_NORMAL_CHANNEL = "evrevio_job_updates_doorbell_v2"
    private const val OLD_URGENT_CHANNEL = "evrevio_urgent_changes_doorbell_v2"
    private const val PREVIOUS_NORMAL_CHANNEL = "evrevio_job_updates_doorbell_v3"
    private const val PREVIOUS_URGENT_CHANNEL = "evrevio_urgent_changes_doorbell_v3"
    private const val LOUD_NORMAL_CHANNEL = "evrevio_job_updates_doorbell_v4"
    private const val LOUD_URGENT_CHANNEL = "evrevio_urgent_changes_doorbell_v4"
    private const val ACTION_ACK = "com.evrevio.worker.ACTION_ACK_NOTIFICATION"
    private const val EVENT_TAG = "evrevio-event"
    const val EXTRA_NOTIFICATION_ID = "notificationId"
    const val EXTRA_ACCEPTANCE_TOKEN = "acceptanceToken"
    /**
     * Guards read-modify-write of the shared preferences and the generation bumps, so display,
     * clearing and acknowledgement updates never interleave.
     */
    private val lock = Any()
    /**
     * The stored value has the form "token|assignmentId" and is written by `show` for
     * assignment_new events.
     */
    private fun acceptanceKey(id: Long) = "accept:$id"

    /**
     * One-shot check of an Accept tap. It returns the assignment id only when the intent's token
     * equals the stored token. It then deletes the entry and cancels the notification, so a second
     * tap with the same intent gets null. A missing id extra becomes 0, and `show` never stores
     * "accept:0".
     */
    fun consumeAcceptance(context: Context, intent: Intent): String? = synchronized(lock) {
        val id = intent.getLongExtra(EXTRA_NOTIFICATION_ID, 0L)
        val claimed = intent.getStringExtra(EXTRA_ACCEPTANCE_TOKEN) ?: return@synchronized null
        val stored = prefs(context).getString(acceptanceKey(id), null) ?: return@synchronized null
        // With "abc|42" this gives ["abc", "42"] and returns "42". If there is no separator, or
        // the assignment id itself contains '|', the size is not 2 and the result is null.
        val parts = stored.split('|')
        if (parts.size != 2 || parts[0] != claimed) return@synchronized null
        prefs(context).edit().remove(acceptanceKey(id)).apply()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(EVENT_TAG, id.toInt())
        parts[1]
    }
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Below API 33 there is no runtime notification permission, so the check is true without
     * asking.
     */
    fun permissionGranted(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns the id of the channel to post on. An existing v5 channel is used directly. Otherwise
     * the legacy channels are checked in the order v4, v3, v2, and the first one found decides
     * whether it is kept or a new v5 channel is created from it.
     */
    private fun channel(context: Context, urgent: Boolean): String {
        val manager = context.getSystemService(NotificationManager::class.java)
        val id = if (urgent) URGENT_CHANNEL else NORMAL_CHANNEL
        val legacyId = if (urgent) LOUD_URGENT_CHANNEL else LOUD_NORMAL_CHANNEL
        val olderId = if (urgent) PREVIOUS_URGENT_CHANNEL else PREVIOUS_NORMAL_CHANNEL
        val oldId = if (urgent) OLD_URGENT_CHANNEL else OLD_NORMAL_CHANNEL
        manager.getNotificationChannel(id)?.let { return id }
        val loud = manager.getNotificationChannel(legacyId)
        val previous = manager.getNotificationChannel(olderId)
        val existing = loud ?: previous ?: manager.getNotificationChannel(oldId)
        // Each legacy version shipped its own raw sound. For example, if only a v3 channel exists,
        // `existing` is v3 and the expected path is "/raw/evrevio_work_alert".
        val rawId = if (loud != null) "evrevio_work_alert_loud"
        else if (previous != null) "evrevio_work_alert" else "evrevio_ding_dong"
        val currentSound = existing?.sound
        // This is true only when the channel's sound is this package's bundled raw resource for
        // that version. A null sound counts as not current.
        val soundIsCurrent = currentSound?.scheme == "android.resource" &&
            currentSound.authority == context.packageName && currentSound.path == "/raw/$rawId"
        // A quiet, user-tuned or foreign-sound legacy channel is kept as is; otherwise it is replaced by the boosted one.
        if (existing != null && (existing.importance < NotificationManager.IMPORTANCE_DEFAULT ||
            !soundIsCurrent || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && existing.hasUserSetSound())
        ) return existing.id
        // Android fixes a channel's sound once the channel is created, so the boosted sound needs
        // the new v5 id rather than an edit of the old channel.
        val sound = Uri.parse("android.resource://${context.packageName}/raw/evrevio_work_alert_boosted")
        val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // At this point there is either no legacy channel or one at default importance or higher.
        // An importance the user chose (API 29+) is carried over; otherwise HIGH is used.
        val importance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && existing?.hasUserSetImportance() == true) existing.importance
            else NotificationManager.IMPORTANCE_HIGH
        val name = if (urgent) "Evrevio – pilne zmiany" else "Evrevio – nowe zadania"
        val recovered = NotificationChannel(id, name, importance)
        // The legacy channel's vibration choice is inherited; vibration is on when there was no
        // legacy channel.
        recovered.enableVibration(existing?.shouldVibrate() ?: true)
        recovered.setSound(sound, attributes)
        manager.createNotificationChannel(recovered)
        return id
    }

    /**
     * Generated once and then reused. `commit` is synchronous, and `check` throws if the write
     * fails. Inside `sync` that exception is caught and the run is reported for retry, so an id is
     * never sent unless it has been stored.
     */
    private fun deviceId(context: Context) = synchronized(lock) {
        val storage = prefs(context)
        storage.getString("device", null) ?: UUID.randomUUID().toString().also {
            check(storage.edit().putString("device", it).commit())
        }
    }

    /**
     * Cancels only notifications tagged EVENT_TAG. It also forgets the visible set, the work
     * session and every acceptance token, so Accept intents from earlier notifications stop
     * resolving in `consumeAcceptance`.
     */
    private fun cancelVisible(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications
            .filter { it.tag == EVENT_TAG }
            .forEach { manager.cancel(it.tag, it.id) }
        prefs(context).edit().remove("visible").remove("workSession").apply {
            // The inner `apply()` commits the editor asynchronously. The accept: keys are read
            // from the stored preferences, not from the pending edit.
            prefs(context).all.keys.filter { it.startsWith("accept:") }.forEach(::remove)
            apply()
        }
    }

    /**
     * Bumping only `workGeneration` makes a sync already running skip display, while
     * `sessionGeneration` and the cached token stay valid.
     */
    fun localBoundary(context: Context) = synchronized(lock) {
        workGeneration += 1
        cancelVisible(context)
    }

    /**
     * Without a stored session nothing is scheduled. Scheduling re-enables the object after
     * `clear`. KEEP leaves an existing periodic job untouched, and 15 minutes is the shortest
     * period WorkManager accepts. An immediate one-shot check follows.
     */
    fun schedule(context: Context) {
        if (SecureSession(context).load() == null) return
        enabled = true
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(NotificationSyncWorker::class.java, 15, TimeUnit.MINUTES).setConstraints(constraints).build())
        checkNow(context)
    }

    /**
     * With KEEP, a one-shot request is dropped while another one under the same name is still
     * pending or running.
     */
    fun checkNow(context: Context) {
        if (!enabled) return
        if (SecureSession(context).load() == null) return
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW_NAME, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(NotificationSyncWorker::class.java).setConstraints(constraints).build())
    }

    /**
     * Serializes whole `sync` runs, so the worker and the foreground executor never poll at the
     * same time.
     */
    private val syncLock = Any()
    /**
     * Changed only by `clear`. A sync or refresh started under an older value treats its session
     * as gone.
     */
    @Volatile private var sessionGeneration = 0L
    @Volatile private var workGeneration = 0L
    /**
     * A token obtained by `refresh`. It is reused by `sync` only while `refreshedGeneration` still
     * matches the caller's generation.
     */
    private var refreshedToken: String? = null
    private var refreshedGeneration = -1L
    private val activeExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set while a foreground check is queued or running, so repeated calls collapse into one.
     */
    private val activePending = AtomicBoolean(false)
    @Volatile private var enabled = true

    /**
     * The generation is captured now: if `clear` runs before the task starts, `sync` returns at
     * once without network calls. The application context is kept so the executor task holds no
     * activity.
     */
    fun checkWhileActive(context: Context, accessToken: String?) {
        if (!enabled || !activePending.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        val generation = sessionGeneration
        activeExecutor.execute {
            try {
                sync(appContext, accessToken, generation)
            } finally {
                activePending.set(false)
            }
        }
    }

    /**
     * True means this run needs no retry (done, or the session was cleared or replaced); false
     * means retry later. `current()` is checked again after every network call because `clear` can
     * run at any time.
     */
    fun sync(context: Context, accessToken: String? = null, generation: Long = sessionGeneration): Boolean = synchronized(syncLock) {
        val session = SecureSession(context)
        val startedWorkGeneration = workGeneration
        fun current() = enabled && generation == sessionGeneration && session.load() != null
        if (!current()) return true
        try {
            // The token is taken from the cached refresh for this generation, then the caller's
            // token, then a new refresh. If refresh fails, `!current()` gives false (retry) while
            // the session still exists, and true once it was cleared.
            var token = refreshedToken?.takeIf { refreshedGeneration == generation } ?: accessToken
                ?: refresh(context, generation) ?: return !current()
            val deviceId = deviceId(context)
            val path = "/api/v2/tracking/my-notifications?deviceId=$deviceId"
            var readStartedAt = SystemClock.elapsedRealtime()
            var response = call("GET", path, token)
            // A 401 triggers one refresh and one repeat of the read; a second 401 falls through to
            // the non-200 retry below.
            if (response.first == 401) {
                if (!current()) return true
                token = refresh(context, generation) ?: return !current()
                response = call("GET", path, token)
            }
            // 403 and 404 count as final, so periodic work does not retry them.
            if (!current() || response.first == 403 || response.first == 404) return true
            if (response.first != 200) return false
            // Acknowledgements are sent only after a successful read, at most 50 per run. They are
            // removed only if the session is still current, and otherwise remain for the next run.
            val acknowledgements = pendingAcks(context)
            if (acknowledgements.isNotEmpty() && current()) {
                val acknowledgement = JSONObject().put("eventIds", JSONArray(acknowledgements)).toString()
                val acknowledged = call("POST", "/api/v2/tracking/my-notifications/acknowledge", token, acknowledgement).first
                if (acknowledged !in 200..299) return false
                synchronized(lock) {
                    if (current()) removeAcks(context, acknowledgements)
                }
            }
            var body = JSONObject(response.second)
            if (!body.has("workSessionId")) return true
            // The first read only tells whether there are events. Display uses a second read taken
            // after the boundary checks, and `readStartedAt` is reset for the timing check below.
            if ((body.optJSONArray("events")?.length() ?: 0) > 0) {
                if (!current() || startedWorkGeneration != workGeneration || ShiftBoundaryOutbox.pending(context) > 0) return true
                // Events are shown only from a fresh snapshot taken right before display.
                readStartedAt = SystemClock.elapsedRealtime()
                response = call("GET", path, token)
                if (response.first != 200) return false
                val freshBody = JSONObject(response.second)
                if (!freshBody.has("workSessionId")) return true
                body = freshBody
            }
            val sessionId = body.string("workSessionId")
            val displayedIds = JSONArray()
            synchronized(lock) {
                // Under `lock` a `localBoundary` or `clear` cannot slip in between this check and
                // the notify calls.
                val boundaryHasCleared = startedWorkGeneration != workGeneration
                // Example: a read that started at 1_000 ms and reaches this point at 11_500 ms is
                // 10_500 ms old, which is above 10_000, so nothing is shown and the run counts as
                // done.
                val slowSnapshot = SystemClock.elapsedRealtime() - readStartedAt > 10_000
                if (!current() || boundaryHasCleared || slowSnapshot || ShiftBoundaryOutbox.pending(context) > 0) return true
                val stored = prefs(context)
                val previousSession = stored.getString("workSession", null)
                // A blank id is mapped to null before comparing. Going from "A" to "B" clears
                // notifications and stores "B". Going from nothing to "" clears only if a visible
                // set exists.
                if (previousSession != sessionId.ifBlank { null } || sessionId.isBlank() && stored.contains("visible")) {
                    cancelVisible(context)
                    if (sessionId.isNotBlank()) stored.edit().putString("workSession", sessionId).apply()
                }
                if (sessionId.isBlank()) {
                    // With no work session the tracking service is stopped, unless
                    // `ServiceJobOutbox.active` reports a non-null value.
                    if (ServiceJobOutbox.active(context) == null) context.stopService(Intent(context, TrackingService::class.java))
                } else if (permissionGranted(context)) {
                    val events = body.getJSONArray("events")
                    for (index in 0 until events.length()) {
                        val event = events.getJSONObject(index)
                        // `show` also returns true for ids already visible, so those are reported
                        // as displayed again.
                        if (show(context, event)) displayedIds.put(event.getLong("id").toString())
                    }
                }
            }
            // The displayed report is sent outside `lock`. If it fails the run is retried, and the
            // visible set keeps those ids from being posted twice.
            if (displayedIds.length() > 0) {
                if (!current()) return true
                val displayed = JSONObject().put("eventIds", displayedIds).put("deviceId", deviceId).toString()
                if (call("POST", "/api/v2/tracking/my-notifications/displayed", token, displayed).first !in 200..299) return false
            }
            true
        } catch (error: Exception) {
            Log.w("EvrevioNotify", "Notification sync will retry", error)
            false
        }
    }

    /**
     * Runs under the session's shared refresh lock. The result is dropped (null) if `clear` ran
     * before or during the refresh. A failed refresh also empties the cached token.
     */
    private fun refresh(context: Context, generation: Long): String? = synchronized(SecureSession.refreshLock) {
        if (!enabled || generation != sessionGeneration) null else WorkerApi(SecureSession(context)).run {
            if (refresh().code == 200 && enabled && generation == sessionGeneration) trackingToken().also {
                refreshedToken = it
                refreshedGeneration = generation
            } else null.also { refreshedToken = null }
        }
    }

    /**
     * Returns the status code and body text. Redirects are not followed, so a 3xx comes back as
     * its own code. Error bodies come from `errorStream`, and a missing stream gives "".
     * Connection failures and timeouts (12 s each) throw to the caller.
     */
    private fun call(method: String, path: String, token: String, body: String? = null): Pair<Int, String> {
        val connection = URL(API_ORIGIN + path).openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Origin", API_ORIGIN)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Ids of 0 or below, and calls made with no stored session, are ignored. `commit` writes the
     * queue before the notification is cancelled, and `checkNow` asks for a sync that will send
     * it.
     */
    fun enqueueAcknowledgement(context: Context, id: Long) {
        if (id <= 0 || SecureSession(context).load() == null) return
        synchronized(lock) {
            val stored = prefs(context)
            val items = stored.getStringSet("pendingAcks", emptySet()).orEmpty().toMutableSet()
            items.add(id.toString())
            stored.edit().putStringSet("pendingAcks", items).commit()
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(EVENT_TAG, id.toInt())
        checkNow(context)
    }
    /**
     * Keeps only 1 to 16 digit decimal strings without a leading zero (so "0012" is skipped) and
     * takes at most 50. Which 50 are taken follows the set's iteration order.
     */
    fun pendingAcks(context: Context) = synchronized(lock) {
        prefs(context).getStringSet("pendingAcks", emptySet()).orEmpty()
            .filter { it.matches(Regex("[1-9][0-9]{0,15}")) }.take(50)
    }
    /**
     * Removes only the ids that were sent, so ids queued while the POST was running survive.
     */
    fun removeAcks(context: Context, processed: List<String>) {
        synchronized(lock) {
            val stored = prefs(context)
            val updated = stored.getStringSet("pendingAcks", emptySet()).orEmpty().toMutableSet().apply { removeAll(processed.toSet()) }
            stored.edit().putStringSet("pendingAcks", updated).commit()
        }
    }

    /**
     * Returns true when the event is posted now or was already visible. It returns false for a
     * missing id, or when notifications or the chosen channel are turned off. The channel is
     * created before that check.
     */
    private fun show(context: Context, event: JSONObject): Boolean {
        val id = event.optLong("id", 0)
        if (id <= 0) return false
        val shown = prefs(context).getStringSet("visible", emptySet()).orEmpty()
        if (id.toString() in shown) return true
        val urgent = event.optString("urgency") == "urgent"
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = channel(context, urgent)
        if (!manager.areNotificationsEnabled() || manager.getNotificationChannel(channelId)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        val open = Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        // Using the event id as the request code gives each notification its own PendingIntent.
        // The Accept intent below uses the same code but a different action, so the two do not
        // overwrite each other.
        val pending = PendingIntent.getActivity(context, id.toInt(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(event.optString("title", "Zmiana w Evrevio"))
            .setContentText(event.optString("message", "Sprawdź swoje zlecenia.")).setStyle(Notification.BigTextStyle().bigText(event.optString("message", "Sprawdź swój plan.")))
            .setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).setTimeoutAfter(5 * 60_000L)
            .setCategory(Notification.CATEGORY_MESSAGE)
        val assignmentId = event.string("assignment_id")
        if (event.string("kind") == "assignment_new" && assignmentId.isNotBlank()) {
            // Reusing an existing token keeps Accept intents from an earlier post of this event
            // valid.
            val existing = prefs(context).getString(acceptanceKey(id), null)
            val acceptanceToken = existing?.substringBefore('|') ?: UUID.randomUUID().toString()
            prefs(context).edit().putString(acceptanceKey(id), "$acceptanceToken|$assignmentId").apply()
            val acceptIntent = Intent(open).apply {
                action = "com.evrevio.worker.ACCEPT_ASSIGNMENT"
                putExtra(EXTRA_NOTIFICATION_ID, id)
                putExtra(EXTRA_ACCEPTANCE_TOKEN, acceptanceToken)
            }
            val acceptPending = PendingIntent.getActivity(
                context, id.toInt(), acceptIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(android.R.drawable.ic_menu_send, "Akceptuję", acceptPending)
        }
        // Urgent events get a separate notification with a confirm action sent to
        // `NotificationAckReceiver`. For an urgent assignment_new event the token is still stored,
        // but no Accept action is shown.
        if (urgent) {
            val acknowledge = PendingIntent.getBroadcast(context, id.toInt(), Intent(context, NotificationAckReceiver::class.java).apply { action = ACTION_ACK; putExtra(EXTRA_NOTIFICATION_ID, id) }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val urgentNotification = Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(event.optString("title", "Pilna zmiana"))
                .setContentText(event.optString("message", "Sprawdź plan.")).setStyle(Notification.BigTextStyle().bigText(event.optString("message", "Sprawdź plan.")))
                .setCategory(Notification.CATEGORY_MESSAGE).setAutoCancel(true).setOnlyAlertOnce(true).setTimeoutAfter(5 * 60_000L).setContentIntent(pending)
                .addAction(android.R.drawable.ic_menu_send, "Potwierdzam", acknowledge).build()
            manager.notify(EVENT_TAG, id.toInt(), urgentNotification)
        } else manager.notify(EVENT_TAG, id.toInt(), builder.build())
        // The id is recorded only after `notify`, under `lock`, so `cancelVisible` cannot lose an
        // entry in the middle of an update.
        synchronized(lock) { prefs(context).getStringSet("visible", emptySet()).orEmpty().toMutableSet().also { it.add(id.toString()) }.let { prefs(context).edit().putStringSet("visible", it).apply() } }
        return true
    }

    /**
     * Stops all polling. It disables new checks, cancels both unique jobs and bumps both
     * generations so in-flight syncs and refreshes discard their results. It then drops visible
     * state and queued acknowledgements; the device id is kept.
     */
    fun clear(context: Context) {
        enabled = false
        WorkManager.getInstance(context).run {
            cancelUniqueWork(PERIODIC_NAME)
            cancelUniqueWork(NOW_NAME)
        }
        synchronized(lock) {
            sessionGeneration += 1
            workGeneration += 1
            cancelVisible(context)
            prefs(context).edit().remove("pendingAcks").commit()
        }
    }
}
