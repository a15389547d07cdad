/*
 * Pairs a language code with the label shown for it.
 */
package com.lannotro.murmur.settings

data class Language(
    val code: String,
    val name: String,
)
