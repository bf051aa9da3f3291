package com.evrevio.worker

import org.json.JSONObject

/**
 * Null rather than an exception when the body doesn't parse as a JSON object.
 */
data class ApiResponse(val code: Int, val body: String = "") { fun json(): JSONObject? = try { JSONObject(body) } catch (_: Throwable) { null } }

/**
 * The server's "error" text, or a plain fallback when the body has none.
 */
fun ApiResponse.message(): String = json()?.string("error")?.takeIf { it.isNotBlank() } ?: "Serwer nie potwierdził rozpoczęcia pracy."
