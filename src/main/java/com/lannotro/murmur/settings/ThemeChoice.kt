/*
 * Serializable theme options, stored in JSON by constant name.
 */
package com.lannotro.murmur.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ThemeChoice {
    SYSTEM,
    LIGHT,
    DARK,
}
