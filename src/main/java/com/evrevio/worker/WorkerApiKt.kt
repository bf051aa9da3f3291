@file:JvmName("WorkerApiKt")

package com.evrevio.worker

/**
 * Callers append paths directly, so each path supplies its own leading slash.
 */
val API_ORIGIN: String get() = "https://www.shiftdesk.example"
