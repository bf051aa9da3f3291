/*
 * Checks a server for a newer signed build of this app, downloads and verifies its APK on a single
 * background thread, and asks the user through dialogs to install it. poll schedules at most one
 * check every 15 minutes. The check's outcome is posted back to the UI thread and stored in result
 * only if no reset or close happened meanwhile, which the generation counter tracks. present turns
 * result into a dialog or hands the file to install, and install deals with Android's
 * unknown-sources permission. check fetches a size-capped manifest, then either reuses a cached
 * APK under cacheDir/worker-update that still verifies, or downloads one to a temporary file and
 * checks its length, SHA-256, package name, version code and signer before renaming it into place.
 */
package com.evrevio.worker

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * visible gates both polling and dialogs, and safeToInstall gates presenting and installing, so an
 * update is never offered while either returns false.
 */
class WorkerUpdates(
    private val activity: Activity,
    private val visible: () -> Boolean,
    private val safeToInstall: () -> Boolean,
) {
    /**
     * Holds 0 to 100 while an APK is downloading and null otherwise. It is written on the network
     * thread, and Volatile makes those writes visible to other threads.
     */
    @Volatile var downloadPercent: Int? = null
        private set
    private val directory = File(activity.cacheDir, "worker-update")
    private val network = Executors.newSingleThreadExecutor()
    /**
     * lazy defers this read until after signingFlag, declared below, has been initialised. A plain
     * initialiser here would run first and pass 0.
     */
    private val installed by lazy {
        activity.packageManager.getPackageInfo(activity.packageName, signingFlag)
    }
    private val signingFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
    private var task: Future<*>? = null
    private var dialog: AlertDialog? = null
    /**
     * Holds the outcome of the last check. Null means nothing to offer, and an Available whose
     * file is null records a failed or rejected download.
     */
    private var result: Available? = null
    private var nextCheck = 0L
    private var nextOffer = 0L
    /**
     * reset increments this, so a check still running from before the reset drops its result.
     */
    private var generation = 0
    /**
     * Stays true once the current result has been offered, blocking another dialog until something
     * clears it.
     */
    private var offered = false
    private var settingsOpened = false
    private var closed = false

    fun poll(token: String?) {
        if (closed || token == null || !visible() || activity.packageName !in updatePackages) return
        // task?.isDone != false is true when no task exists or the previous one finished, so
        // checks never overlap.
        if (SystemClock.elapsedRealtime() >= nextCheck && task?.isDone != false) {
            // Check again after 15 minutes at the earliest.
            nextCheck = SystemClock.elapsedRealtime() + 900_000L
            val current = generation
            task = network.submit {
                // runCatching keeps failures away from the executor. For example, a 500 manifest
                // response throws outside check's own catch blocks, and the previous result is
                // kept.
                val next = runCatching { check(token) }
                activity.runOnUiThread {
                    if (closed || generation != current) return@runOnUiThread
                    next.onSuccess {
                        // Available is a data class, so equality compares release, file and
                        // rejected. A changed outcome closes the old dialog and allows a new
                        // offer, while an identical one is not offered twice.
                        if (result != it) {
                            offered = false
                            dialog?.dismiss()
                        }
                        result = it
                    }
                    present()
                }
            }
        }
        // present also runs on every poll, so an offer held back while the screen was hidden or
        // unsafe appears once both callbacks allow it.
        present()
    }

    fun reset() {
        // cancel(true) interrupts the network thread, and copyVerifiedApk stops at its next chunk
        // when that happens.
        generation++
        task?.cancel(true)
        result = null
        offered = false
        settingsOpened = false
        nextCheck = 0L
        nextOffer = 0L
        dialog?.dismiss()
    }

    fun close() {
        closed = true
        reset()
        // After this call poll returns at once because closed is set, so the stopped executor is
        // never used again.
        network.shutdownNow()
    }

    private fun present() {
        val available = result ?: return
        if (closed || !visible() || !safeToInstall()) return
        if (dialog?.isShowing == true) return
        // When the user comes back from the permission screen with installs now allowed, offered
        // is cleared so the installer opens on this pass.
        if (settingsOpened && activity.packageManager.canRequestPackageInstalls()) {
            settingsOpened = false
            offered = false
        }
        if (offered || SystemClock.elapsedRealtime() < nextOffer) return
        offered = true
        val builder = AlertDialog.Builder(activity).setTitle(
            if (available.file == null) "Aktualizacja Evrevio" else "Zainstaluj aktualizację",
        )
        if (available.file == null) {
            // A rejected package only gets an OK button, and it is not retried until the result
            // changes or reset runs.
            if (available.rejected) builder.setMessage("Pakiet nie przeszedł weryfikacji. Aktualizacja została wstrzymana.").setPositiveButton("OK", null)
            else builder.setMessage("Pobieranie zostało przerwane. Możesz spróbować ponownie.")
                .setNegativeButton("Później", null)
                .setPositiveButton("Ponów") { _, _ ->
                    nextCheck = 0L
                    // Retry clears the deadline and the result, so the next poll starts a fresh
                    // check immediately.
                    result = null
                    offered = false
                }
        } else builder.setMessage(
            (if (available.release.mandatory || version(installed) < available.release.minimum) {
                "Wymagana wersja "
            } else {
                "Wersja "
            }) + available.release.name + " jest pobrana. Potwierdź instalację w Androidzie.",
        )
            .setNegativeButton("Później", null)
        // With install permission, a downloaded file goes straight to the system installer and no
        // dialog is shown. Without it, the user is asked to open the settings page.
        if (available.file == null || activity.packageManager.canRequestPackageInstalls()) {
            if (available.file != null) install(available.file)
            else dialog = builder.show()
        } else {
            builder.setMessage("Android wymaga jednorazowego zezwolenia na instalację aktualizacji Evrevio.")
                .setPositiveButton("Otwórz ustawienia") { _, _ -> install(available.file) }
            dialog = builder.show()
        }
    }

    private fun install(file: File) {
        if (!safeToInstall() || !file.isFile) {
            offered = false
            // A vanished file also clears result and nextCheck, forcing a new download on the next
            // poll. If only safeToInstall failed, the file is simply offered again later.
            if (!file.isFile) {
                nextCheck = 0L
                result = null
            }
            return
        }
        try {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                // Records the detour so present can offer the installer again once the permission
                // is granted.
                settingsOpened = true
                return
            }
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.worker-update", file)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, APK_TYPE)
                    // The clip data together with the read-grant flag lets the installer read the
                    // content URI.
                    clipData = ClipData.newRawUri("Aktualizacja Evrevio", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
            offered = false
            // The installer may be dismissed: 900_000 ms is 15 minutes before this release is offered again.
            nextOffer = SystemClock.elapsedRealtime() + 900_000L
        } catch (e: Exception) {
            // offered stays true here, so this release is not offered again until the result
            // changes or reset runs.
            AlertDialog.Builder(activity).setTitle("Aktualizacja Evrevio")
                .setMessage("Android nie otworzył instalatora. Spróbuj ponownie po ponownym uruchomieniu Evrevio.")
                .setPositiveButton("OK", null).show()
        }
    }

    private fun check(token: String): Available? {
        // An installed app with no signer, or more than one, cannot be matched against a release,
        // so no update is checked for.
        val signer = signer(installed) ?: return null
        val manifest = connect("$API_ORIGIN$UPDATE_ENDPOINT/manifest?package=${activity.packageName}", token)
        val release = try {
            when (manifest.responseCode) {
                204 -> return null
                200 -> {
                    // A manifest that fills the whole 4096-byte buffer is treated as too large and ignored.
                    val text = manifest.inputStream.use { stream ->
                        val buffer = ByteArray(4096)
                        var length = 0
                        // read may return fewer bytes than asked, so the loop continues until end
                        // of stream or a full buffer.
                        while (length < buffer.size) {
                            val read = stream.read(buffer, length, buffer.size - length)
                            if (read == -1) break
                            length += read
                        }
                        if (length == buffer.size) null else String(buffer, 0, length, Charsets.UTF_8)
                    } ?: return null
                    WorkerUpdateRelease.parse(
                        JSONObject(text),
                        version(installed), signer, activity.packageName,
                    ) ?: return null
                }
                else -> throw IOException("Update manifest unavailable")
            }
        } finally { manifest.disconnect() }
        // The file is named after the release hash, so a cached file belongs to exactly one
        // release.
        val file = File(directory, "${release.hash}.apk")
        try {
            if (file.isFile) {
                // A cached file is re-hashed into the discard sink and its archive is checked
                // again. If it fails, it is deleted and downloaded anew.
                if (runCatching {
                        FileInputStream(file).use { copyVerifiedApk(it, discard, release.bytes, release.hash) }
                        verifyArchive(file, release)
                    }.isSuccess) return Available(release, file)
                file.delete()
            }
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Update cache unavailable")
            val temporary = File.createTempFile("worker-", ".part.apk", directory)
            try {
                val connection = connect(release.url, token)
                try {
                    when (connection.responseCode) {
                        200 -> Unit
                        else -> throw IOException("APK unavailable")
                    }
                    // -1 means the length is unknown. A known length that differs from the
                    // manifest is rejected before any bytes are read.
                    if (connection.contentLengthLong >= 0 && connection.contentLengthLong != release.bytes) {
                        throw InvalidWorkerApk()
                    }
                    // For example, 4,000,000 copied of 16,000,000 bytes reports 25.
                    downloadPercent = 0
                    connection.inputStream.use { input ->
                        temporary.outputStream().use { output ->
                            copyVerifiedApk(input, output, release.bytes, release.hash) { copied ->
                                downloadPercent = (copied * 100 / release.bytes).toInt()
                            }
                        }
                    }
                } finally {
                    downloadPercent = null
                    connection.disconnect()
                }
                verifyArchive(temporary, release)
                // The archive is verified before the rename, so the cache only ever holds an APK
                // that passed every check.
                if (!temporary.renameTo(file)) throw IOException("APK could not be staged")
                // This removes older cached APKs but leaves in-progress .part.apk files alone.
                directory.listFiles()
                    ?.filter { it != file && !it.name.endsWith(".part.apk") }
                    ?.forEach(File::delete)
                return Available(release, file)
            } finally {
                // After a successful rename this path no longer exists, so the delete only removes
                // leftovers from a failed attempt.
                temporary.delete()
            }
        } catch (e: InvalidWorkerApk) {
            // A hash, length or signature mismatch is marked as rejected. Network or storage
            // errors, including cancellation, return an unmarked Available that the user may
            // retry.
            return Available(release, null, rejected = true)
        } catch (e: IOException) {
            return Available(release, null)
        }
    }

    private fun verifyArchive(file: File, release: WorkerUpdateRelease) {
        // The archive is parsed with the same signing flag as the installed package, so signer()
        // compares like with like. An unparseable file yields null and is rejected.
        val archive = activity.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlag)
            ?: throw InvalidWorkerApk()
        if (archive.packageName != activity.packageName || version(archive) != release.version || signer(archive) != release.signer) {
            throw InvalidWorkerApk()
        }
    }

    private fun connect(url: String, token: String) = (URL(url).openConnection() as HttpsURLConnection).apply {
        // Redirects are refused, and identity encoding keeps Content-Length equal to the raw APK
        // size that is compared against release.bytes.
        instanceFollowRedirects = false
        useCaches = false
        connectTimeout = 12000
        readTimeout = 18000
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Accept-Encoding", "identity")
    }

    private fun signer(info: PackageInfo): String? {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        // The signer is the lowercase hex SHA-256 of the single certificate's bytes, 64
        // characters, the form sha256Format matches.
        return signatures?.singleOrNull()
            ?.let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }
    }

    private fun version(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    /**
     * Pairs a release with its verified file. A null file means the download failed, and rejected
     * marks a verification failure.
     */
    private data class Available(val release: WorkerUpdateRelease, val file: File?, val rejected: Boolean = false)
}

const val UPDATE_ENDPOINT = "/api/v2/worker-updates"

private const val APK_TYPE = "application/vnd.android.package-archive"

const val APK_LIMIT = 16 * 1024 * 1024

private const val workerPackage = "com.evrevio.worker"
private val updatePackages = setOf(workerPackage)
val updateChannel = "production"
val sha256Format = Regex("[0-9a-f]{64}")

/**
 * This sink drops all bytes, so copyVerifiedApk can hash a cached file without writing it
 * anywhere.
 */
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
    // Checking the interrupt flag on each 32 KiB chunk lets reset and close stop a download
    // between reads.
    while (!Thread.currentThread().isInterrupted) {
        val read = input.read(buffer)
        if (read == -1) {
            // A stream that ends short of bytes, or with a different digest, is rejected only at
            // end of stream, after everything has been hashed.
            if (copied != bytes || digest.digest().hex() != expectedHash) throw InvalidWorkerApk()
            return
        }
        copied += read
        // Overflow is detected before the chunk is written, so a longer stream never writes beyond
        // bytes plus one chunk.
        if (copied > bytes) throw InvalidWorkerApk()
        digest.update(buffer, 0, read)
        output.write(buffer, 0, read)
        progress(copied)
    }
    // Cancellation is reported as IOException, so check returns a retryable Available rather than
    // a rejected one.
    throw IOException("Cancelled")
}

/**
 * Each byte becomes two lowercase hex digits, and negative bytes format unsigned, so -1 becomes
 * "ff".
 */
private fun ByteArray.hex() = joinToString("") { byte -> "%02x".format(byte) }
