package com.lannotro.murmur.updates

/**
 * Contract for downloading a release file with progress, checking a downloaded version, and
 * installing it.
 */
interface UpdateService {
    val latestVersion: String?
    val installState: InstallResult?
    suspend fun downloadRelease(
        version: String,
        file: ReleaseFile,
        onProgress: (Float) -> Unit
    )

    fun isReleaseValid(version: String): Boolean
    /**
     * Restarts by default unless restart is false.
     */
    fun installAndRestart(version: String, restart: Boolean = true)
}
