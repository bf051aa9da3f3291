/*
 * Stand-in of the Evrevio worker API server, which can't be had. Not app code: a small working
 * replacement that serves exactly the endpoints the app calls, with real state kept in memory and
 * seeded from a JSON file (stubs/seed.json). JDK HttpsServer on 127.0.0.1:443; a run maps the app's
 * host name to 127.0.0.1 (-Djdk.net.hosts.file) and trusts the build's certificate
 * (-Djavax.net.ssl.trustStore); the key store comes from -Dtls.keystore.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class WorkerApiServer(seedFile: File) {
    private class Reply(val code: Int, val body: JSONObject? = null, val cookie: String? = null)

    private class Session(val id: String, val start: Instant, val timeMode: String, val rules: JSONObject) {
        var end: Instant? = null
        var startFix: JSONObject? = null
        val locations = JSONObject()
        val addresses = JSONObject()
    }

    private class Worker(val seed: JSONObject) {
        val id: String = seed.getString("id")
        val org: String = seed.getString("org")
        val rules: JSONObject = seed.optJSONObject("time_rules") ?: JSONObject()
        var busyReason = ""
        val sessions = mutableListOf<Session>()
        val jobs = LinkedHashMap<String, JSONObject>()
        val reports = mutableListOf<JSONObject>()
        val serviceJobs = mutableListOf<JSONObject>()
        val servicePoints = mutableListOf<JSONObject>()
        val points = mutableListOf<JSONObject>()
        val notifications = mutableListOf<JSONObject>()
        val replies = HashMap<String, Reply>()
        fun open() = sessions.lastOrNull { it.end == null }
    }

    private val zone = ZoneId.of("Europe/Warsaw")
    private val seed = JSONObject(seedFile.readText())
    private val workers = seed.getJSONArray("workers").let { rows -> (0 until rows.length()).map { Worker(rows.getJSONObject(it)) } }
    private val release = seed.optJSONObject("update")?.let { update ->
        update to File(update.getString("file")).let { if (it.isAbsolute) it else File(seedFile.parentFile, it.path) }.readBytes()
    }
    private val refreshCookies = HashMap<String, Worker>()
    private val accessTokens = HashMap<String, Pair<Worker, Instant>>()
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes)
    private val lock = Any()
    private var sequence = 0
    private val server: HttpsServer

    init {
        // Jobs are seeded with a day offset and local times, so a seed stays current on any day.
        val today = LocalDate.now(zone)
        workers.forEach { worker ->
            worker.seed.optJSONArray("jobs")?.let { rows ->
                for (i in 0 until rows.length()) {
                    val row = JSONObject(rows.getJSONObject(i).toString())
                    val day = today.plusDays(row.optLong("dayOffset"))
                    for (key in listOf("starts_at", "ends_at")) row.optString(key).takeIf { it.isNotBlank() }
                        ?.let { row.put(key, day.atTime(LocalTime.parse(it)).atZone(zone).toInstant().toString()) }
                    row.remove("dayOffset")
                    row.put("worker_status", row.optString("worker_status", "planned"))
                    row.put("worker_status_version", row.optLong("worker_status_version", 1))
                    row.put("worker_accepted", row.optBoolean("worker_accepted"))
                    worker.jobs[row.getString("assignment_id")] = row
                }
            }
            worker.seed.optJSONArray("notifications")?.let { rows ->
                for (i in 0 until rows.length()) worker.notifications += rows.getJSONObject(i).put("acknowledged", false).put("displayedOn", JSONArray())
            }
        }
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("tls.keystore")).inputStream().use { keys.load(it, "changeit".toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    /** While set, every connection is dropped unanswered, as when the phone is offline. */
    @Volatile var unavailable = false

    fun start() = apply { server.start() }

    fun stop() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    /** What reached the server for a worker, for a run or a test to read. */
    fun state(login: String): JSONObject = synchronized(lock) {
        val worker = workers.first { it.seed.getString("login").equals(login, true) }
        JSONObject().put("sessions", JSONArray(worker.sessions.map {
            JSONObject().put("id", it.id).put("start", it.start.toString()).put("end", it.end?.toString() ?: JSONObject.NULL)
                .put("timeMode", it.timeMode).put("startFix", it.startFix ?: JSONObject.NULL).put("locations", it.locations).put("addresses", it.addresses)
        })).put("jobs", JSONArray(worker.jobs.values)).put("reports", JSONArray(worker.reports)).put("busy_reason", worker.busyReason)
            .put("serviceJobs", JSONArray(worker.serviceJobs)).put("servicePoints", JSONArray(worker.servicePoints))
            .put("points", JSONArray(worker.points)).put("notifications", JSONArray(worker.notifications))
            .put("signedIn", refreshCookies.containsValue(worker))
    }

    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (unavailable) return
        val reply = try {
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            synchronized(lock) { route(exchange, body) }
        } catch (e: org.json.JSONException) {
            error(400, "Nieprawidłowe dane: ${e.message}")
        }
        if (reply is Reply) {
            reply.cookie?.let { exchange.responseHeaders.add("Set-Cookie", "evrevio_refresh=$it; Path=/auth; HttpOnly; Secure; SameSite=Strict") }
            val bytes = reply.body?.toString()?.toByteArray() ?: ByteArray(0)
            if (reply.body != null) exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        }
    }

    private fun error(code: Int, message: String, retryable: Boolean? = null) =
        Reply(code, JSONObject().put("error", message).apply { retryable?.let { put("retryable", it) } })

    private fun route(exchange: HttpExchange, body: JSONObject): Any? {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        when (path) {
            "/auth/login" -> {
                val worker = workers.firstOrNull {
                    it.seed.getString("login").equals(body.optString("loginName"), true) && it.seed.getString("password") == body.optString("password")
                } ?: return error(401, "Nieprawidłowy login lub hasło.")
                return signIn(worker)
            }
            "/auth/refresh" -> {
                val worker = refreshCookies.remove(cookie(exchange)) ?: return error(401, "Sesja wygasła.")
                return signIn(worker)
            }
            "/auth/logout" -> {
                refreshCookies.remove(cookie(exchange))?.let { worker -> accessTokens.values.removeIf { it.first == worker } }
                return Reply(200, JSONObject(), cookie = "")
            }
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (worker, expires) = accessTokens[token] ?: return error(401, "Brak ważnego tokenu.")
        if (Instant.now() > expires) return error(401, "Token wygasł.")
        val segments = path.removePrefix("/api/v2/").split('/')
        return when {
            path == "/api/v2/tracking/me" -> Reply(200, me(worker))
            path == "/api/v2/time/boundary" && method == "POST" -> once(worker, body) { boundary(worker, body) }
            path == "/api/v2/time/mine" -> hours(worker, query["month"].orEmpty())
            path == "/api/v2/tracking/my-jobs" -> Reply(200, JSONObject().put("jobs", JSONArray(worker.jobs.values)))
            segments.size == 4 && segments[1] == "my-jobs" && segments[3] == "status" && method == "POST" ->
                once(worker, body) { jobStatus(worker, segments[2], body) }
            path == "/api/v2/tracking/my-availability" && method == "POST" -> {
                worker.busyReason = if (body.isNull("reason")) "" else body.optString("reason").trim()
                Reply(200, JSONObject().put("busy_reason", worker.busyReason.ifBlank { null } ?: JSONObject.NULL))
            }
            path == "/api/v2/service-jobs/mine" ->
                Reply(200, JSONObject().put("items", JSONArray(worker.serviceJobs.sortedByDescending { it.getString("started_at") })))
            path == "/api/v2/service-jobs/events" && method == "POST" -> once(worker, body) { serviceEvent(worker, body) }
            segments.size == 3 && segments[0] == "service-jobs" && segments[2] == "points" && method == "POST" -> {
                val job = worker.serviceJobs.firstOrNull { it.getString("id") == segments[1] } ?: return error(404, "Nie ma takiego zlecenia.")
                val points = body.getJSONArray("points")
                for (i in 0 until points.length()) worker.servicePoints += points.getJSONObject(i).put("jobId", job.getString("id"))
                Reply(200, JSONObject().put("accepted", points.length()))
            }
            path == "/api/v2/tracking/points" && method == "POST" -> {
                val eventId = body.optString("eventId")
                if (eventId.isBlank()) return error(400, "Brak eventId.")
                if (worker.points.any { it.getString("eventId") == eventId }) return error(409, "Punkt już zapisany.", retryable = false)
                worker.points += body
                Reply(201, JSONObject().put("accepted", true))
            }
            path == "/api/v2/tracking/shift-location" || path == "/api/v2/tracking/shift-address" -> {
                val session = worker.sessions.firstOrNull { it.id == body.optString("sessionId") } ?: return error(400, "Nieznana zmiana.")
                val kind = body.optString("kind").takeIf { it == "start" || it == "end" } ?: return error(400, "Nieznany rodzaj punktu.")
                val target = if (path.endsWith("location")) session.locations else session.addresses
                if (target.has(kind)) return error(409, "Lokalizacja już zapisana.", retryable = false)
                target.put(kind, body)
                Reply(201, JSONObject().put("accepted", true))
            }
            path == "/api/v2/tracking/my-notifications" -> {
                val device = query["deviceId"].orEmpty()
                Reply(200, JSONObject().put("workSessionId", worker.open()?.id ?: "").put("events", JSONArray(worker.notifications.filter {
                    !it.getBoolean("acknowledged") && device !in it.getJSONArray("displayedOn").let { on -> (0 until on.length()).map(on::getString) }
                }.map { JSONObject(it.toString()).apply { remove("acknowledged"); remove("displayedOn") } })))
            }
            path == "/api/v2/tracking/my-notifications/displayed" || path == "/api/v2/tracking/my-notifications/acknowledge" -> {
                val ids = body.getJSONArray("eventIds").let { rows -> (0 until rows.length()).map { rows.getString(it).toLong() } }
                worker.notifications.filter { it.getLong("id") in ids }.forEach {
                    if (path.endsWith("acknowledge")) it.put("acknowledged", true) else it.getJSONArray("displayedOn").put(body.getString("deviceId"))
                }
                Reply(200, JSONObject())
            }
            path == "/api/v2/worker-updates/manifest" -> {
                val (info, bytes) = release?.takeIf { it.first.getString("packageName") == query["package"] } ?: return Reply(204)
                val hash = sha256(bytes)
                Reply(200, JSONObject(info.toString()).apply { remove("file") }.put("sha256", hash).put("sizeBytes", bytes.size)
                    .put("downloadUrl", "https://${exchange.requestHeaders.getFirst("Host")}/api/v2/worker-updates/apk/${info.getString("packageName")}/$hash"))
            }
            segments.size == 4 && segments[0] == "worker-updates" && segments[1] == "apk" -> {
                val bytes = release?.takeIf { it.first.getString("packageName") == segments[2] && sha256(it.second) == segments[3] }?.second
                    ?: return error(404, "Nie ma takiego pakietu.")
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
                null
            }
            else -> error(404, "Nie ma takiego adresu.")
        }
    }

    private fun cookie(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
        .map { it.trim() }.firstOrNull { it.startsWith("evrevio_refresh=") }?.substringAfter('=')

    // A new refresh cookie and access token on every sign-in and refresh: the old cookie is spent.
    private fun signIn(worker: Worker): Reply {
        val refresh = randomId()
        refreshCookies[refresh] = worker
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val head = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val expires = Instant.now().plusSeconds(seed.optLong("accessTokenSeconds", 900))
        val claims = encoder.encodeToString(JSONObject().put("org", worker.org).put("sub", worker.id).put("jti", randomId())
            .put("exp", expires.epochSecond).toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val token = "$head.$claims.${encoder.encodeToString(mac.doFinal("$head.$claims".toByteArray()))}"
        accessTokens[token] = worker to expires
        return Reply(200, JSONObject().put("accessToken", token), cookie = refresh)
    }

    private fun randomId() = ByteArray(18).also(SecureRandom()::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    // A repeated eventId gets the answer its first delivery got.
    private fun once(worker: Worker, body: JSONObject, action: () -> Reply): Reply {
        val eventId = body.optString("eventId").takeIf { it.isNotBlank() } ?: return error(400, "Brak eventId.")
        return worker.replies[eventId] ?: action().also { if (it.code in 200..299) worker.replies[eventId] = it }
    }

    private fun summary(worker: Worker) = JSONObject().put("working", worker.open() != null)
        .put("started_at", worker.open()?.start?.toString() ?: JSONObject.NULL).put("mode", worker.seed.optString("mode", "off"))

    private fun me(worker: Worker): JSONObject = summary(worker).put("worker_id", worker.id)
        .put("busy_reason", worker.busyReason.ifBlank { null } ?: JSONObject.NULL).put("time_rules", worker.rules)
        .put("shift_rules", worker.open()?.rules ?: JSONObject.NULL).put("time_mode", worker.open()?.timeMode ?: "standard")

    private fun boundary(worker: Worker, body: JSONObject): Reply {
        val occurred = Instant.parse(body.getString("occurredAt"))
        val open = worker.open()
        if (body.getString("kind") == "stop") {
            open ?: return error(409, "Brak otwartej zmiany.")
            open.end = maxOf(occurred, open.start)
            return Reply(200, JSONObject().put("id", open.id).put("accepted", true).put("summary", summary(worker)))
        }
        if (body.getString("kind") != "start") return error(400, "Nieznany rodzaj zdarzenia.")
        if (open != null) return error(409, "Zmiana już trwa.")
        val intervention = body.optString("timeMode", "standard") == "intervention"
        if (intervention && !worker.rules.optBoolean("intervention")) return error(403, "Brak uprawnienia do pracy interwencyjnej.")
        if (worker.rules.optString(if (intervention) "interventionGps" else "gps", "off") == "block") {
            val fix = body.optJSONObject("fix") ?: return error(422, "Brak dokładnej lokalizacji GPS.")
            val zones = worker.rules.optJSONArray(if (intervention) "interventionLocations" else "locations") ?: JSONArray()
            val inside = (0 until zones.length()).map(zones::getJSONObject).any {
                distance(fix.getDouble("latitude"), fix.getDouble("longitude"), it.getDouble("latitude"), it.getDouble("longitude")) <=
                    it.getDouble("radiusM") + fix.optDouble("accuracyM", 0.0)
            }
            if (!inside) return error(409, "Lokalizacja poza dozwoloną strefą.")
        }
        val session = Session("s-${++sequence}", occurred, if (intervention) "intervention" else "standard", JSONObject(worker.rules.toString()))
        session.startFix = body.optJSONObject("fix")
        worker.sessions += session
        return Reply(200, JSONObject().put("id", session.id).put("accepted", true).put("summary", summary(worker)))
    }

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }

    // Billed time follows the session's rules: from the scheduled start and, with overtime
    // approval, up to the scheduled end plus grace minutes; intervention work counts whole.
    private fun credited(session: Session, now: Instant): Long {
        val end = session.end ?: now
        val rules = session.rules
        val date = session.start.atZone(zone).toLocalDate()
        val days = rules.optJSONArray("workDays")
        val dayAllowed = days == null || (0 until days.length()).any { days.optInt(it) == date.dayOfWeek.value }
        if (session.timeMode == "intervention" || !dayAllowed) return Duration.between(session.start, end).toMinutes()
        val scheduledStart = rules.optString("start").takeIf { it.isNotBlank() }?.let(LocalTime::parse)
        val from = scheduledStart?.let { maxOf(session.start, date.atTime(it).atZone(zone).toInstant()) } ?: session.start
        val until = rules.optString("end").takeIf { rules.optString("overtime") == "approval" && it.isNotBlank() }?.let(LocalTime::parse)?.let {
            val endDate = if (scheduledStart != null && it < scheduledStart) date.plusDays(1) else date
            minOf(end, endDate.atTime(it).atZone(zone).plusMinutes(rules.optLong("graceMinutes")).toInstant())
        } ?: end
        return Duration.between(from, until).toMinutes().coerceAtLeast(0)
    }

    private fun hours(worker: Worker, monthText: String): Reply {
        val month = runCatching { YearMonth.parse(monthText) }.getOrNull() ?: return error(400, "Nieprawidłowy miesiąc.")
        val now = Instant.now()
        val days = worker.sessions.filter { YearMonth.from(it.start.atZone(zone)) == month }
            .groupBy { it.start.atZone(zone).toLocalDate() }.map { (date, sessions) ->
                val ordered = sessions.sortedBy { it.start }
                val pause = ordered.zipWithNext { a, b -> Duration.between(a.end ?: now, b.start).toMinutes().coerceAtLeast(0) }.sum()
                JSONObject().put("date", date.toString()).put("from", ordered.first().start.toString())
                    .put("to", if (ordered.any { it.end == null }) JSONObject.NULL else ordered.mapNotNull { it.end }.max().toString())
                    .put("recordedMinutes", ordered.sumOf { Duration.between(it.start, it.end ?: now).toMinutes() })
                    .put("creditedMinutes", ordered.sumOf { credited(it, now) }).put("pauseMinutes", pause)
                    .put("open", ordered.any { it.end == null })
            }
        return Reply(200, JSONObject().put("month", month.toString()).put("asOf", now.toString())
            .put("activeStartedAt", worker.open()?.start?.toString() ?: JSONObject.NULL)
            .put("recordedMinutes", days.sumOf { it.getInt("recordedMinutes") }).put("creditedMinutes", days.sumOf { it.getInt("creditedMinutes") })
            .put("days", JSONArray(days)))
    }

    private fun jobStatus(worker: Worker, assignmentId: String, body: JSONObject): Reply {
        val job = worker.jobs[assignmentId] ?: return error(404, "Nie ma takiego przydziału.")
        val status = body.getString("status")
        if (status !in listOf("planned", "in_progress", "completed", "partial", "not_done")) return error(400, "Nieznany status.")
        if (body.getLong("expectedVersion") != job.getLong("worker_status_version")) return error(409, "Status zmienił się w międzyczasie.")
        if (body.has("undoOf") && worker.reports.none { it.getString("eventId") == body.getString("undoOf") && it.getString("assignmentId") == assignmentId }) {
            return error(409, "Nie można cofnąć tej zmiany.")
        }
        if (status != job.getString("worker_status")) {
            job.put("worker_status", status).put("worker_status_version", job.getLong("worker_status_version") + 1)
        }
        if (body.optBoolean("accept")) job.put("worker_accepted", true)
        worker.reports += JSONObject(body.toString()).put("assignmentId", assignmentId)
        return Reply(200, JSONObject(job.toString()))
    }

    private fun serviceEvent(worker: Worker, body: JSONObject): Reply {
        val occurred = Instant.parse(body.getString("occurredAt")).toString()
        if (body.optString("photoBase64").isBlank() && body.optString("missingPhotoReason").isBlank()) return error(400, "Dodaj zdjęcie lub podaj przyczynę jego braku.")
        val open = worker.serviceJobs.firstOrNull { it.isNull("ended_at") }
        return when (body.getString("kind")) {
            "start" -> {
                if (open != null) return error(409, "Masz już aktywne zlecenie.")
                if (body.optString("objectName").isBlank() || body.optString("serviceType").isBlank()) return error(400, "Podaj rodzaj usługi i nazwę obiektu.")
                val row = JSONObject().put("id", body.getString("jobId")).put("object_name", body.getString("objectName"))
                    .put("service_type", body.getString("serviceType")).put("address", body.optString("address"))
                    .put("description", body.optString("description")).put("started_at", occurred).put("ended_at", JSONObject.NULL)
                    .put("start", JSONObject(body.toString()))
                worker.serviceJobs += row
                Reply(200, JSONObject(row.toString()))
            }
            "finish" -> {
                if (open?.getString("id") != body.getString("jobId")) return error(409, "To zlecenie nie jest aktywne.")
                open.put("ended_at", occurred).put("finish", JSONObject(body.toString()))
                Reply(200, JSONObject(open.toString()))
            }
            else -> error(400, "Nieznany rodzaj zdarzenia.")
        }
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
