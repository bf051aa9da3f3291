package com.evrevio.worker

import org.json.JSONObject

/**
 * Null rather than an exception when the body doesn't parse as a JSON object.
 */
data class ApiResponse(val code: Int, val body: String = "") { fun json(): JSONObject? = try { JSONObject(body) } catch (_: Throwable) { null } }
