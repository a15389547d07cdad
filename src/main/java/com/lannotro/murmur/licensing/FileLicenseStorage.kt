package com.lannotro.murmur.licensing

import java.security.MessageDigest
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.serialization.json.Json

/**
 * The [LicenseStorage] on disk: the trial marks in [file], a store of their own apart from the
 * settings, so clearing one of the two does not restart the trial.
 */
class FileLicenseStorage(private val file: Path) : LicenseStorage {

    /**
     * The check line under a stored activation: the SHA-256 of its text, in hex. It catches an
     * edited or cut licence file; it is no secret.
     */
    override fun loadLicenseText(keychainService: String): String =
        MessageDigest.getInstance("SHA-256").digest(keychainService.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Null when the file is missing or unreadable, as if nothing were stored. */
    override fun getCachedLicense(): TrialMarks? = try {
        SystemFileSystem.source(file).buffered().use { Json.decodeFromString(TrialMarks.serializer(), it.readString()) }
    } catch (_: Exception) {
        null
    }

    override fun saveCachedLicense(trialMarks: TrialMarks) {
        file.parent?.let { SystemFileSystem.createDirectories(it) }
        SystemFileSystem.sink(file).buffered().use { it.writeString(Json.encodeToString(TrialMarks.serializer(), trialMarks)) }
    }
}
