package com.evrevio.worker

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

const val UPDATE_ENDPOINT = "/api/v2/worker-updates"

private const val APK_TYPE = "application/vnd.android.package-archive"

const val APK_LIMIT = 16 * 1024 * 1024

private const val workerPackage = "com.evrevio.worker"
private val updatePackages = setOf(workerPackage)
private val updateChannel = "production"
private val sha256Format = Regex("[0-9a-f]{64}")

private val discard = object : OutputStream() {
    override fun write(value: Int) = Unit

    override fun write(bytes: ByteArray, offset: Int, length: Int) = Unit
}

/**
 * Copies exactly [bytes] bytes from [input] to [output], failing with [InvalidWorkerApk]
 * when the stream is longer or shorter than announced or its SHA-256 differs from [expectedHash].
 */
fun copyVerifiedApk(
    input: InputStream,
    output: OutputStream,
    bytes: Long,
    expectedHash: String,
    progress: (Long) -> Unit = {},
) {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(32 * 1024)
    var copied = 0L
    while (!Thread.currentThread().isInterrupted) {
        val read = input.read(buffer)
        if (read == -1) {
            // Length and hash are known only at end of stream, and by then output already holds
            // every byte, so callers must discard it on failure.
            if (copied != bytes || digest.digest().hex() != expectedHash) throw InvalidWorkerApk()
            return
        }
        copied += read
        // This is checked before writing, so a stream longer than announced fails without its
        // extra chunk reaching output.
        if (copied > bytes) throw InvalidWorkerApk()
        digest.update(buffer, 0, read)
        output.write(buffer, 0, read)
        progress(copied)
    }
    throw IOException("Cancelled")
}

/**
 * This gives lowercase two-digit hex, the form expectedHash is compared against.
 */
private fun ByteArray.hex() = joinToString("") { byte -> "%02x".format(byte) }
