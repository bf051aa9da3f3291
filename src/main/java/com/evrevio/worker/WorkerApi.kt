/*
 * Calls a worker HTTP API with a bearer access token held only in memory, renewing it through a
 * stored refresh cookie. request refreshes first when no token is held, sends once, and on a 401
 * refreshes and retries a single time. login and refresh both go through authenticate, which posts
 * via exchange, checks the returned access token and Set-Cookie, then saves the cookie before
 * adopting the token. login, logout and refresh serialize on SecureSession.refreshLock.
 */
package com.evrevio.worker

import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

import org.json.JSONObject

val API_ORIGIN: String get() = "https://www.shiftdesk.example"

/** Worker API client that keeps an access token in memory and renews it from the stored session. */
class WorkerApi(
    private val session: SecureSession,
) {
    /**
     * Null until a login or refresh succeeds; set back to null on logout and on a 401 from
     * refresh.
     */
    private var access: String? = null

    fun hasSession(): Boolean = session.hasStoredSession()

    fun request(method: String, path: String, payload: JSONObject? = null): ApiResponse {
        if (access == null) {
            val refresh = refresh()
            if (refresh.code != 200) return refresh
        }
        val first = exchange(method, path, payload, access)
        if (first.code != 401) return first
        val refresh = refresh()
        // Only one retry is made, so a second 401 goes back to the caller unchanged.
        return if (refresh.code == 200) exchange(method, path, payload, access) else refresh
    }

    fun login(login: String, password: String): ApiResponse = synchronized(SecureSession.refreshLock) {
        val body = JSONObject().put("loginName", login).put("password", password)
        return authenticate("/auth/login", body)
    }

    fun logout() = synchronized(SecureSession.refreshLock) {
        // The logout call's result is ignored, and local state is cleared whether it fails or no
        // cookie is stored.
        session.load()?.let { exchange("POST", "/auth/logout", JSONObject(), cookie = it, workerRefreshId = session.pendingRefreshId()) }
        access = null
        session.clear()
    }

    fun trackingToken(): String? = access

    fun refresh(): ApiResponse = synchronized(SecureSession.refreshLock) {
        // No stored cookie: 401 when there is no session at all, -1 when one exists but could not be loaded.
        val cookie = session.load() ?: return ApiResponse(if (!hasSession()) 401 else -1)
        // A failure reading the refresh id is reported as -1, like a network error, and leaves the
        // session in place.
        val refreshId = runCatching { session.refreshId() }.getOrElse { return ApiResponse(-1) }
        return authenticate("/auth/refresh", JSONObject(), cookie, refreshId).also {
            // Only a 401 discards the session, so other failures keep it for a later retry.
            if (it.code == 401) {
                access = null
                session.clear()
            }
        }
    }

    private fun authenticate(path: String, payload: JSONObject, cookie: String? = null, workerRefreshId: String? = null): ApiResponse {
        var nextRefresh: String? = null
        // exchange passes back the Set-Cookie header, cut at its first ';', through this callback.
        val response = exchange("POST", path, payload, null, cookie, workerRefreshId) { nextRefresh = it }
        if (response.code != 200) return response
        val json = response.json() ?: return ApiResponse(502)
        val nextAccess = json.string("accessToken").takeIf { it.isNotBlank() }
            ?: return ApiResponse(502)
        // The cookie must be named evrevio_refresh with a non-empty value. Otherwise this returns
        // 502.
        val refresh = nextRefresh?.takeIf { it.startsWith("evrevio_refresh=") && it != "evrevio_refresh=" }
            ?: return ApiResponse(502)
        // Stable id "org:sub" read from the JWT payload; null when the token cannot be parsed.
        val stableId = runCatching {
            // A JWT has three dot-separated parts and the middle one is the base64url payload, so
            // "a.b.c" yields "b".
            val claims = nextAccess.split(".").also { require(it.size == 3) }[1]
            val decoded = JSONObject(String(Base64.getUrlDecoder().decode(claims), Charsets.UTF_8))
            val orgId = decoded.getString("org")
            val userId = decoded.getString("sub")
            // A missing or blank claim makes the id null instead of failing the login.
            require(orgId.isNotBlank() && userId.isNotBlank())
            "$orgId:$userId"
        }.getOrNull()
        return try {
            // The access token is only kept once the new refresh cookie has been stored.
            session.save(refresh, stableId)
            access = nextAccess
            response
        } catch (_: Exception) {
            // A failed save leaves access unchanged and reports 502.
            ApiResponse(502)
        }
    }

    /**
     * Any exception, including a bad URL, a timeout or a connection error, becomes code -1 with an
     * empty body.
     */
    private fun exchange(method: String, path: String, payload: JSONObject?, token: String? = null, cookie: String? = null, workerRefreshId: String? = null, nextRefresh: (String?) -> Unit = {}): ApiResponse =
        try {
            (URL(API_ORIGIN + path).openConnection() as HttpURLConnection).run {
                try {
                    // A redirect comes back as its 3xx code instead of being followed.
                    instanceFollowRedirects = false
                    requestMethod = method
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Origin", API_ORIGIN)
                    token?.let { setRequestProperty("Authorization", "Bearer $it") }
                    cookie?.let { setRequestProperty("Cookie", it) }
                    workerRefreshId?.let { setRequestProperty("X-Evrevio-Worker-Refresh", it) }
                    if (payload != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use { it.write(payload.toString().toByteArray()) }
                    }
                    val code = responseCode
                    // When errorStream is null, the body becomes the empty string.
                    val stream = if (code in 200..299) inputStream else errorStream
                    nextRefresh(getHeaderField("Set-Cookie")?.substringBefore(";"))
                    ApiResponse(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
                } finally {
                    disconnect()
                }
            }
        } catch (_: Exception) {
            ApiResponse(-1)
        }
}
