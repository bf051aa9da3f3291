/*
 * Runs in WorkManager to drain the confirmation outbox. It returns at once when nothing is
 * pending. Otherwise it exchanges the stored refresh cookie for an access token, then flushes
 * events through its own POST helper using that bearer token. A missing cookie, a failed refresh,
 * any undelivered event or any exception returns retry, so WorkManager runs it again later.
 */
package com.evrevio.worker

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ConfirmationSyncWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    private fun post(path: String, body: String, cookie: String? = null, bearer: String? = null): Pair<Int, String> {
        val connection = URL(API_ORIGIN + path).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status is returned as the result code.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 12000
            connection.readTimeout = 12000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Origin", API_ORIGIN)
            if (cookie != null) connection.setRequestProperty("Cookie", cookie)
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null; text is then empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Only a non-empty evrevio_refresh value from a successful refresh is stored, without
            // its cookie attributes.
            if (path == "/auth/refresh" && code == 200) {
                // Cookie attributes are dropped, so "evrevio_refresh=x; Path=/" becomes
                // "evrevio_refresh=x".
                connection.getHeaderField("Set-Cookie")
                    ?.substringBefore(";")
                    ?.takeIf { it.startsWith("evrevio_refresh=") && it != "evrevio_refresh=" }
                    ?.let { SecureSession(applicationContext).save(it) }
            }
            return Pair(code, text)
        } finally {
            connection.disconnect()
        }
    }

    override fun doWork(): Result {
        if (ConfirmationOutbox.pending(applicationContext) == 0) return Result.success()
        return try {
            // Load, refresh and save of the session cookie run together under
            // SecureSession.refreshLock.
            val bearer = synchronized(SecureSession.refreshLock) {
                val cookie = SecureSession(applicationContext).load() ?: return@synchronized null
                val (status, body) = post("/auth/refresh", "{}", cookie = cookie)
                // A 200 body without accessToken throws, which the outer catch turns into retry.
                if (status == 200) JSONObject(body).getString("accessToken") else null
            } ?: return Result.retry()
            val delivered = ConfirmationOutbox.flush(applicationContext) { event ->
                val payload = ConfirmationOutbox.statusPayload(event)
                val status = post(ConfirmationOutbox.statusPath(event), payload.toString(), bearer = bearer).first
                // A conflict is only logged; it still counts as a failure, so the event stays at
                // the head of the queue.
                if (status == 409) {
                    Log.w("EvrevioSync", "Job status conflict; event retained for reconciliation")
                }
                status == 200 || status == 201
            }
            if (delivered) Result.success() else Result.retry()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
