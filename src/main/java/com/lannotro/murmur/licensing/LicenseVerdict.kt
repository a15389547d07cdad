package com.lannotro.murmur.licensing

/**
 * The outcome of validating a license key.
 */
sealed interface LicenseVerdict {

    /** The key was accepted. */
    data class Accepted(val license: License) : LicenseVerdict

    /**
     * The key was refused. [problem] says why; [detail] is an optional
     * secondary reason, shown only for [LicenseKeyError.STORE_ERROR].
     */
    data class Refused(val problem: LicenseKeyError, val detail: String? = null) : LicenseVerdict {
        /** The problem's message, with a non-blank [detail] appended for store errors. */
        val userMessage: String
            get() = if (problem == LicenseKeyError.STORE_ERROR && !detail.isNullOrBlank()) {
                "${problem.message} ($detail)"
            } else {
                // Other problems, and store errors with a null or blank detail, show only the
                // problem's message, so no empty parentheses appear.
                problem.message
            }
    }
}
