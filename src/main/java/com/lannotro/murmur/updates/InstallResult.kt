/*
 * Serializable outcome of installing a version: a success flag plus an optional reason that
 * defaults to null.
 */
package com.lannotro.murmur.updates

import kotlinx.serialization.Serializable

@Serializable
data class InstallResult(val version: String, val ok: Boolean, val reason: String? = null)
