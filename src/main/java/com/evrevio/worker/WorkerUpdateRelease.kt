package com.evrevio.worker

import org.json.JSONObject

data class WorkerUpdateRelease(
    val version: Long, val name: String, val minimum: Long, val mandatory: Boolean,
    val signer: String, val hash: String, val bytes: Long, val url: String
) {
    companion object {
        // Accepts only a newer release for this channel and package, signed like the installed app
        // and served from the API origin; anything else yields null.
        fun parse(
            json: JSONObject, installedVersion: Long, installedSigner: String,
            installedPackage: String
        ): WorkerUpdateRelease? {
            // A missing or mistyped field throws JSONException instead of returning null.
            val candidate = json.getLong("versionCode")
            // Android keeps versionCode as an Int, so larger candidates are refused.
            if (json.getString("channel") != updateChannel ||
                json.getString("packageName") != installedPackage ||
                candidate <= installedVersion || candidate > Int.MAX_VALUE
            ) return null
            val signer = json.getString("signerSha256")
            val hash = json.getString("sha256")
            val name = json.getString("versionName")
            val bytes = json.getLong("sizeBytes")
            val minimum = json.getLong("minSupportedVersion")
            val url = json.getString("downloadUrl")
            // The URL must match exactly, which ties the download path to the same hash. Size is
            // capped at 16 MiB (16,777,216 bytes).
            if (!sha256Format.matches(signer) || signer != installedSigner ||
                !sha256Format.matches(hash) || name.isBlank() || name.length > 80 ||
                bytes !in 1..APK_LIMIT.toLong() || minimum !in 1..candidate ||
                url != "$API_ORIGIN$UPDATE_ENDPOINT/apk/$installedPackage/$hash"
            ) return null
            return WorkerUpdateRelease(
                candidate, name, minimum, json.getBoolean("mandatory"),
                signer, hash, bytes, url
            )
        }
    }
}
