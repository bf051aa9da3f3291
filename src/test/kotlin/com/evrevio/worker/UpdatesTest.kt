/*
 * Tests the update flow end to end under Robolectric. The stub server offers a version 16 release
 * made from a short byte string; the app downloads it, checks it and opens the system installer.
 * ReleaseArchiveShadow replaces the package manager's archive reading, so the release's package
 * name, version and signer appear only for those exact bytes. setUp makes the installed app
 * version 15 with the same certificate and allows package installs.
 */
package com.evrevio.worker

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import stubs.WorkerApiServer

/** The phone's reading of a downloaded package: the release's manifest and signer for its bytes. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ReleaseArchiveShadow : ShadowApplicationPackageManager() {
    /**
     * The bytes and the package info reported for them. While this is null, every path yields
     * null.
     */
    companion object { var archive: Pair<ByteArray, PackageInfo>? = null }

    /**
     * Returns the info only when the file at path holds exactly the stored bytes.
     */
    @Implementation
    override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? =
        archive?.takeIf { File(path).readBytes().contentEquals(it.first) }?.second
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReleaseArchiveShadow::class])
class UpdatesTest {
    private lateinit var server: WorkerApiServer
    /**
     * The same certificate signs both the installed app and the release.
     */
    private val certificate = Signature("3082010a0282010100c4f1".repeat(8))
    /**
     * Lower-case hex SHA-256 of the certificate's bytes, the form the release's signerSha256
     * takes.
     */
    private val signer = MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray()).joinToString("") { "%02x".format(it) }
    private val apk = "PK\u0003\u0004 Evrevio 0.16".toByteArray()

    private fun signed(version: Long) = PackageInfo().apply {
        packageName = "com.evrevio.worker"; longVersionCode = version
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(certificate)) }
    }

    @Before fun setUp() {
        setUpPhone()
        val packages = shadowOf(app.packageManager)
        // The installed app is version 15.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signed(15).signingInfo
        packages.setCanRequestPackageInstalls(true)
        ReleaseArchiveShadow.archive = apk to signed(16)
        // The seed writes the bytes to a temp file and describes that file to the server as a
        // production release.
        server = startServer { seed ->
            File(System.getProperty("java.io.tmpdir"), "evrevio-0.16.apk").writeBytes(apk)
            seed.put("update", JSONObject().put("file", File(System.getProperty("java.io.tmpdir"), "evrevio-0.16.apk").absolutePath)
                .put("channel", "production").put("packageName", "com.evrevio.worker").put("versionCode", 16).put("versionName", "0.16")
                .put("minSupportedVersion", 1).put("mandatory", false).put("signerSha256", signer))
        }
    }
    @After fun tearDown() { closeActivities(); server.stop() }

    @Test fun updateIsDownloadedVerifiedAndOffered() {
        val activity = logIn()
        val looper = shadowOf(Looper.getMainLooper())
        var installer: Intent? = null
        // Each poll idles the main looper for a second and takes the next started activity, until
        // one has the package-archive type.
        waitUntil("the installer") {
            looper.idleFor(Duration.ofSeconds(1))
            installer = shadowOf(activity).nextStartedActivity
            installer?.type == "application/vnd.android.package-archive"
        }
        // The installer gets a content URI from the app's worker-update authority.
        assertEquals("content", installer!!.data!!.scheme)
        assertEquals("com.evrevio.worker.worker-update", installer!!.data!!.authority)
        // Exactly one file is staged under cache/worker-update, and it holds the release bytes.
        val staged = File(app.cacheDir, "worker-update").listFiles()!!.single()
        assertTrue(staged.readBytes().contentEquals(apk))
        // The installer is dismissed without installing: the same staged release opens it again after 15 minutes.
        looper.idleFor(Duration.ofMinutes(15))
        // Another installer intent appears for the same staged release.
        waitUntil("the installer once more") {
            looper.idleFor(Duration.ofSeconds(1))
            shadowOf(activity).nextStartedActivity?.type == "application/vnd.android.package-archive"
        }
    }
}
