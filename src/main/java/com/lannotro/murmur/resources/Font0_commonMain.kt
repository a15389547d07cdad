/*
 * Declares two font resources, each built lazily on first access. Each resource has one
 * unqualified ResourceItem that points to a .ttf file under MD. A collector then registers both
 * fonts under their short names for Res.allFontResources.
 */
package com.lannotro.murmur.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri put before relative paths.
 */
private const val MD = "composeResources/com.lannotro.murmur.resources/"

@delegate:ResourceContentHash(905953228)
@OptIn(InternalResourceApi::class)
private val instrumentSansDelegate: FontResource by lazy {
    FontResource("font:instrument_sans", setOf(
    ResourceItem(setOf(), "${MD}font/instrument_sans.ttf", -1, -1)
    ))
}

val Res.font.instrument_sans: FontResource
    get() = instrumentSansDelegate

@delegate:ResourceContentHash(333248694)
@OptIn(InternalResourceApi::class)
private val jetbrainsMonoDelegate: FontResource by lazy {
    FontResource("font:jetbrains_mono", setOf(
    ResourceItem(setOf(), "${MD}font/jetbrains_mono.ttf", -1, -1)
    ))
}

val Res.font.jetbrains_mono: FontResource
    get() = jetbrainsMonoDelegate

/**
 * The map keys match the text after "font:" in each resource id, so a lookup by short name finds
 * the same instance as the property.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
    map.put("instrument_sans", Res.font.instrument_sans)
    map.put("jetbrains_mono", Res.font.jetbrains_mono)
}
