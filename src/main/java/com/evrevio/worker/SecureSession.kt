/*
 * Stores the session in private SharedPreferences under the keys refresh, identity and refreshId.
 * The writes in save and refreshId go through commit and throw when it fails. clear drops the
 * cookie and identity but keeps refreshId, so a later login reuses it.
 */
package com.evrevio.worker

import android.content.Context
import java.util.UUID

/**
 * The signed-in session kept in the app's private storage: the refresh cookie, the "org:sub"
 * identity of its token and the stable refresh id sent with every refresh.
 */
class SecureSession(context: Context) {
    private val prefs = context.getSharedPreferences("evrevio-session", Context.MODE_PRIVATE)

    fun hasStoredSession(): Boolean = prefs.contains("refresh")

    fun load(): String? = prefs.getString("refresh", null)

    fun identity(): String? = prefs.getString("identity", null)

    /**
     * Without a stableId the stored identity is kept, so a refresh of the same session never
     * loses it. A failed write throws.
     */
    fun save(refresh: String, stableId: String? = identity()) {
        check(prefs.edit().putString("refresh", refresh).putString("identity", stableId).commit())
    }

    // The id is kept across logins, so the server sees one device for every refresh.
    fun refreshId(): String = synchronized(refreshLock) {
        // refreshLock sits in the companion, so every instance shares it and two concurrent first
        // calls cannot store two different ids.
        pendingRefreshId() ?: UUID.randomUUID().toString().also { check(prefs.edit().putString("refreshId", it).commit()) }
    }

    fun pendingRefreshId(): String? = prefs.getString("refreshId", null)

    fun clear() {
        prefs.edit().remove("refresh").remove("identity").commit()
    }

    companion object {
        val refreshLock = Any()
    }
}
